package xyz.lanlevio.wallet.core.nostr.adapter;

import java.time.Instant;
import java.util.List;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.Combinators;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.constraints.IntRange;

import nostr.event.impl.GenericEvent;

import org.junit.jupiter.api.Assertions;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Property-based tests for {@link NostrEventAdapter}.
 *
 * <p>These tests verify roundtrip conversion (Wallet → nostr-java → Wallet)
 * preserves all data across generated test cases.</p>
 */
class NostrEventAdapterPropertyTest {

    /**
     * Property test: Roundtrip conversion preserves all event data.
     * 
     * <p>This property verifies that converting a wallet NostrEvent to nostr-java
     * and back preserves all fields without data loss.</p>
     */
    @Property
    void roundtripConversionPreservesData(@ForAll("validNostrEvents") NostrEvent original) {
        // When: roundtrip conversion Wallet → nostr-java → Wallet
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        // Generated events always carry 64-character hex ids and pubkeys, so every field is
        // expected to come back unchanged, the signature included.
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);
        
        // Then: all fields are preserved
        Assertions.assertNotNull(roundtrip);
        // Fields are compared one by one so a failure names the field that changed.
        Assertions.assertEquals(original.id(), roundtrip.id());
        Assertions.assertEquals(original.pubkey(), roundtrip.pubkey());
        Assertions.assertEquals(original.kind(), roundtrip.kind());
        Assertions.assertEquals(original.content(), roundtrip.content());
        Assertions.assertEquals(original.createdAt(), roundtrip.createdAt());
        // Uses list equality, so both the order of tags and the order of elements inside each tag
        // must survive.
        Assertions.assertEquals(original.tags(), roundtrip.tags());
        Assertions.assertEquals(original.sig(), roundtrip.sig());
    }

    /**
     * Property test: Null inputs always return null.
     */
    @Property
    void nullInputReturnsNull() {
        // Then: null inputs always return null
        Assertions.assertNull(NostrEventAdapter.toNostrJavaEvent(null));
        // Both directions must treat null as absent rather than throw.
        Assertions.assertNull(NostrEventAdapter.toWalletEvent(null));
    }

    /**
     * Property test: Event conversion always produces non-null output.
     */
    @Property
    void toNostrJavaEventProducesNonNull(@ForAll("validNostrEvents") NostrEvent walletEvent) {
        // When: converting to nostr-java
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(walletEvent);
        
        // Then: output is not null
        Assertions.assertNotNull(nostrEvent);
    }

    /**
     * Property test: Number of tags is preserved through conversion.
     */
    @Property
    void tagCountIsPreserved(@ForAll("validNostrEvents") NostrEvent original) {
        // When: converting to nostr-java
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        
        // Then: number of tags is preserved
        Assertions.assertEquals(original.tags().size(), nostrEvent.getTags().size());
    }

    /**
     * Property test: Empty tags array is preserved.
     */
    @Property
    void emptyTagsRemainEmpty(
            @ForAll("hexString64") String id,
            @ForAll("hexString64") String pubkey,
            @ForAll @IntRange(min = 0, max = 40000) int kind,
            @ForAll String content,
            @ForAll("timestamps") Instant createdAt) {
        
        // Given: event with empty tags
        NostrEvent original = new NostrEvent(id, pubkey, kind, content, createdAt, List.of(), null);
        
        // When: roundtrip conversion
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        // List.of() is the input here; only emptiness is checked, not the concrete list type.
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);
        
        // Then: tags remain empty
        Assertions.assertTrue(roundtrip.tags().isEmpty());
    }

    /**
     * Property test: Timestamp precision is preserved at second level.
     * 
     * <p>Note: Nostr protocol uses second-level timestamp precision.</p>
     */
    @Property
    void timestampPrecisionTruncatedToSeconds(@ForAll("validNostrEvents") NostrEvent original) {
        // When: converting and back
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        // Generated timestamps are whole seconds, so this check is no stronger than the full
        // roundtrip equality.
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);
        
        // Then: timestamp is preserved at second level
        Assertions.assertEquals(original.createdAt().getEpochSecond(), roundtrip.createdAt().getEpochSecond());
    }

    /**
     * Property test: Signature presence is preserved.
     * 
     * <p>Events without signatures (unsigned events) remain unsigned.</p>
     */
    @Property
    void unsignedEventsRemainUnsigned(
            @ForAll("hexString64") String id,
            @ForAll("hexString64") String pubkey,
            @ForAll @IntRange(min = 0, max = 40000) int kind,
            @ForAll String content,
            @ForAll("timestamps") Instant createdAt,
            @ForAll("tags") List<List<String>> tags) {
        
        // Given: event without signature (null)
        NostrEvent original = new NostrEvent(id, pubkey, kind, content, createdAt, tags, null);
        
        // When: converting and back
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        // A null signature must not come back as an empty string or a made-up value.
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);
        
        // Then: unsigned event remains unsigned (signature is null)
        Assertions.assertNull(roundtrip.sig());
    }

    /**
     * Property test: Verify tag structure is preserved exactly.
     */
    @Property
    void tagStructureIsPreserved(
            @ForAll("hexString64") String id,
            @ForAll("hexString64") String pubkey,
            @ForAll @IntRange(min = 0, max = 40000) int kind,
            @ForAll String content,
            @ForAll("timestamps") Instant createdAt,
            @ForAll("tags") List<List<String>> tags,
            @ForAll("hexString128") String sig) {
        
        // Given: event with specific tag structure
        NostrEvent original = new NostrEvent(id, pubkey, kind, content, createdAt, tags, sig);
        
        // When: converting and back
        GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(original);
        NostrEvent roundtrip = NostrEventAdapter.toWalletEvent(nostrEvent);
        
        // Then: each tag and its elements are preserved
        for (int i = 0; i < tags.size(); i++) {
            // Indexing roundtrip.tags() by the input size also fails, with an exception, if tags
            // are dropped.
            Assertions.assertEquals(tags.get(i), roundtrip.tags().get(i));
        }
    }

    // ----- Providers (Arbitrary Generators) -----

    @Provide
    Arbitrary<NostrEvent> validNostrEvents() {
        // Signatures are null about half the time, so both signed and unsigned events are covered.
        return Combinators.combine(
                hexString(64),                                                                  // id
                hexString(64),                                                                  // pubkey
                Arbitraries.integers().between(0, 40000),                                      // kind
                Arbitraries.strings().alpha().ofMaxLength(1000),                               // content
                timestamps(),                                                                   // createdAt
                tags(),                                                                         // tags
                Arbitraries.oneOf(Arbitraries.just(null), hexString(128))                    // sig
        )
        .as((id, pubkey, kind, content, createdAt, tagList, sig) ->
                new NostrEvent(id, pubkey, kind, content, createdAt, tagList, sig)
        );
    }

    /**
     * Lowercase digits only, so a conversion that changes letter case would fail the equality
     * checks.
     */
    @Provide
    Arbitrary<String> hexString(int length) {
        return Arbitraries.strings()
                .withChars("0123456789abcdef")
                .ofLength(length);
    }

    @Provide
    Arbitrary<String> hexString64() {
        return hexString(64);
    }

    @Provide
    Arbitrary<String> hexString128() {
        return hexString(128);
    }

    @Provide
    Arbitrary<Instant> timestamps() {
        // Generate timestamps from Unix epoch to year 2033
        return Arbitraries.longs()
                .between(0L, 2000000000L)
                .map(Instant::ofEpochSecond);
    }

    @Provide
    Arbitrary<List<List<String>>> tags() {
        // Generate 0-10 tags, each with 1-5 elements
        var tag = Arbitraries.strings().alpha().ofMaxLength(100)
                .list().ofMinSize(1).ofMaxSize(5);
        return tag.list().ofMaxSize(10);
    }
}
