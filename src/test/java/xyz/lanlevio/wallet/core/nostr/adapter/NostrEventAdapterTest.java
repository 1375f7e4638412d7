/*
 * Checks the two static conversions in NostrEventAdapter between the wallet's NostrEvent record
 * and nostr-java's GenericEvent, one direction at a time and as round trips. Wallet events hold
 * tags as string lists whose first element is the tag code, a java.time.Instant timestamp and a
 * nullable hex signature. The nostr-java side holds BaseTag objects, epoch seconds and PublicKey
 * and Signature objects instead. The shared constants feed most tests, so the round-trip cases can
 * compare every field of the original record against the result. Null input must map to null in
 * both directions, and an absent signature must stay absent.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.time.Instant;
import java.util.List;

import nostr.base.ElementAttribute;
import nostr.base.PublicKey;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;
import nostr.event.tag.IdentifierTag;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Unit tests for {@link NostrEventAdapter}.
 */
class NostrEventAdapterTest {

    /**
     * 64 hex characters, the length of a hex-encoded 32-byte Nostr event id or public key;
     * repeated letters keep the value valid hex without being a real id.
     */
    private static final String TEST_ID = "a".repeat(64);
    private static final String TEST_PUBKEY = "b".repeat(64);
    /**
     * 128 hex characters, matching a hex-encoded 64-byte signature.
     */
    private static final String TEST_SIG = "c".repeat(128);
    private static final int TEST_KIND = 1;
    private static final String TEST_CONTENT = "Hello Nostr!";
    /**
     * Whole seconds with no nanosecond part, so exact Instant equality after a round trip holds
     * even though the nostr-java event stores createdAt as epoch seconds.
     */
    private static final Instant TEST_CREATED_AT = Instant.ofEpochSecond(1234567890L);
    /**
     * Three tags of different lengths; the first has three elements so tests can check that code,
     * value and relay URL all survive in order.
     */
    private static final List<List<String>> TEST_TAGS = List.of(
            List.of("e", "event_id_hex", "wss://relay.example.com"),
            List.of("p", "pubkey_hex"),
            List.of("t", "nostr")
    );

    @Test
    void testToNostrJavaEvent_withFullEvent() {
        NostrEvent walletEvent = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                TEST_TAGS,
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(walletEvent);

        assertNotNull(nostrEvent);
        assertEquals(TEST_ID, nostrEvent.getId());
        // Pubkey and signature become nostr-java objects, so their toString must render the same
        // hex text that went in.
        assertEquals(TEST_PUBKEY, nostrEvent.getPubKey().toString());
        assertEquals(TEST_KIND, nostrEvent.getKind());
        assertEquals(TEST_CONTENT, nostrEvent.getContent());
        // createdAt turns into epoch seconds on the nostr-java side, 1234567890 for this constant.
        assertEquals(TEST_CREATED_AT.getEpochSecond(), nostrEvent.getCreatedAt());
        assertEquals(TEST_SIG, nostrEvent.getSignature().toString());
        assertNotNull(nostrEvent.getTags());
        // Each string list becomes one BaseTag in the same position, with the list's first string
        // as its code.
        assertEquals(3, nostrEvent.getTags().size());
        assertEquals("e", nostrEvent.getTags().get(0).getCode());
    }

    @Test
    void testToNostrJavaEvent_withUnsignedEvent() {
        NostrEvent walletEvent = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                TEST_TAGS,
                null  // unsigned
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(walletEvent);

        assertNotNull(nostrEvent);
        // A null sig must produce no signature object at all rather than an empty one.
        assertNull(nostrEvent.getSignature());
    }

    @Test
    void testToNostrJavaEvent_withEmptyTags() {
        NostrEvent walletEvent = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                List.of(),
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(walletEvent);

        assertNotNull(nostrEvent);
        // An empty tag list must yield an empty, non-null tag list, not null.
        assertNotNull(nostrEvent.getTags());
        assertTrue(nostrEvent.getTags().isEmpty());
    }

    @Test
    void testToNostrJavaEvent_withNull() {
        // Null input short-circuits to null instead of throwing.
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(null);
        assertNull(nostrEvent);
    }

    @Test
    void testToWalletEvent_withFullEvent() {
        // Use the forward adapter to create a valid event
        NostrEvent walletEvent = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                TEST_TAGS,
                TEST_SIG
        );
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(walletEvent);

        // The reverse conversion rebuilds each BaseTag as a string list and turns epoch seconds
        // back into an Instant.
        NostrEvent convertedEvent = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertNotNull(convertedEvent);
        assertEquals(TEST_ID, convertedEvent.id());
        assertEquals(TEST_PUBKEY, convertedEvent.pubkey());
        assertEquals(TEST_KIND, convertedEvent.kind());
        assertEquals(TEST_CONTENT, convertedEvent.content());
        // Full Instant equality passes only because TEST_CREATED_AT has no fraction of a second
        // that the seconds-based field could lose.
        assertEquals(TEST_CREATED_AT, convertedEvent.createdAt());
        assertEquals(TEST_SIG, convertedEvent.sig());
        assertNotNull(convertedEvent.tags());
        assertEquals(3, convertedEvent.tags().size());
        assertEquals(List.of("e", "event_id_hex", "wss://relay.example.com"), convertedEvent.tags().get(0));
    }

    @Test
    void testToWalletEvent_withNull() {
        NostrEvent walletEvent = NostrEventAdapter.toWalletEvent(null);
        assertNull(walletEvent);
    }

    @Test
    void testRoundtripConversion_preservesData() {
        NostrEvent original = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                TEST_TAGS,
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertNotNull(roundtrip);
        assertEquals(original.id(), roundtrip.id());
        assertEquals(original.pubkey(), roundtrip.pubkey());
        assertEquals(original.kind(), roundtrip.kind());
        assertEquals(original.content(), roundtrip.content());
        assertEquals(original.createdAt(), roundtrip.createdAt());
        // List equality is ordered and element-wise, so any reordered tag, dropped value or extra
        // element fails here.
        assertEquals(original.tags(), roundtrip.tags());
        assertEquals(original.sig(), roundtrip.sig());
    }

    @Test
    void testRoundtripConversion_withUnsignedEvent() {
        // unsigned takes no id or signature; the round trip must keep sig null and carry over
        // whatever id the factory set.
        NostrEvent original = NostrEvent.unsigned(
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                TEST_TAGS
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertNotNull(roundtrip);
        assertNull(roundtrip.sig());
        assertEquals(original.id(), roundtrip.id());
        assertEquals(original.pubkey(), roundtrip.pubkey());
        assertEquals(original.content(), roundtrip.content());
    }

    @Test
    void testTagConversion_withComplexTags() {
        // Two t tags and a four-element p tag check that duplicate codes stay separate tags and
        // that values after the first are not lost.
        List<List<String>> complexTags = List.of(
                List.of("e", "event1"),
                List.of("p", "pubkey1", "wss://relay1.com", "mention"),
                List.of("t", "bitcoin"),
                List.of("t", "nostr"),
                List.of("r", "https://example.com")
        );

        NostrEvent original = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                complexTags,
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertEquals(complexTags, roundtrip.tags());
    }

    @Test
    void testTagConversion_withSingleElementTags() {
        List<List<String>> singleElementTags = List.of(
                List.of("t"),  // Tag with only code
                List.of("r")
        );

        NostrEvent original = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                TEST_CREATED_AT,
                singleElementTags,
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);

        // Tags holding only a code must come back as one-element lists, neither dropped nor padded
        // with an empty value.
        assertEquals(singleElementTags, roundtrip.tags());
    }

    @Test
    void testIdentifierTagPreservedThroughConversion() {
        // Built with nostr-java setters instead of the forward adapter, so the reverse conversion
        // receives a typed IdentifierTag rather than the tag class the adapter itself creates; no
        // signature is set.
        GenericEvent nostrEvent = new GenericEvent();
        nostrEvent.setId(TEST_ID);
        nostrEvent.setPubKey(new PublicKey(TEST_PUBKEY));
        nostrEvent.setKind(TEST_KIND);
        nostrEvent.setContent(TEST_CONTENT);
        nostrEvent.setCreatedAt(TEST_CREATED_AT.getEpochSecond());
        nostrEvent.setTags(List.of(new IdentifierTag("default")));

        NostrEvent walletEvent = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertNotNull(walletEvent.tags());
        // The identifier tag must flatten to its d code followed by its value.
        assertEquals(List.of("d", "default"), walletEvent.tags().get(0));

        GenericEvent convertedBack = NostrEventAdapter.toNostrJavaEvent(walletEvent);
        assertNotNull(convertedBack.getTags());
        assertEquals(1, convertedBack.getTags().size());
        assertEquals("d", convertedBack.getTags().get(0).getCode());

        // Either IdentifierTag or GenericTag is accepted for the d tag, so the test fixes the
        // value but not which tag class the adapter builds.
        if (convertedBack.getTags().get(0) instanceof IdentifierTag identifierTag) {
            assertEquals("default", identifierTag.getUuid());
        } else if (convertedBack.getTags().get(0) instanceof GenericTag genericTag) {
            List<ElementAttribute> attrs = genericTag.getAttributes();
            assertNotNull(attrs);
            assertFalse(attrs.isEmpty());
            Object value = attrs.get(0).value();
            // Null-safe toString lets a missing value fail the assertion instead of throwing
            // NullPointerException.
            assertEquals("default", value != null ? value.toString() : null);
        } else {
            fail("Unexpected tag type: " + convertedBack.getTags().get(0).getClass());
        }
    }

    @Test
    void testCreatedAtConversion_preservesSecondPrecision() {
        // Test that Instant conversion preserves second precision
        Instant timestamp = Instant.now();
        NostrEvent original = new NostrEvent(
                TEST_ID,
                TEST_PUBKEY,
                TEST_KIND,
                TEST_CONTENT,
                timestamp,
                List.of(),
                TEST_SIG
        );

        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);

        assertEquals(timestamp.getEpochSecond(), roundtrip.createdAt().getEpochSecond());
    }
}
