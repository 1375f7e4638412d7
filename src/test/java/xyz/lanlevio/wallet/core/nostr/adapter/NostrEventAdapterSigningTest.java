/*
 * Checks that NostrEventAdapter converts wallet events to nostr-java GenericEvent and back without
 * loss. An event built with a null id and signature is signed by nostr-java, and its id must equal
 * SHA-256 of the NIP-01 serialization written out by hand. A second test shows that altering
 * content after signing makes GenericEvent.validate throw.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import nostr.base.PrivateKey;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

class NostrEventAdapterSigningTest {

    /** BIP-340 test key 3 and its x-only public key. */
    private static final String SECRET = "0000000000000000000000000000000000000000000000000000000000000003";
    private static final String PUBKEY = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9";

    @Test
    void idIsTheHashOfTheNip01SerializationAndTheSignatureVerifies() throws Exception {
        // The content holds a quote and a newline, so the serializer must escape both.
        NostrEvent unsigned = new NostrEvent(null, PUBKEY, 1, "say \"hi\"\nbye", Instant.ofEpochSecond(1700000000L),
                List.of(List.of("p", PUBKEY, "wss://relay.example")), null);
        // NIP-01 order [0, pubkey, created_at, kind, tags, content] with no spaces; the quote and
        // the newline appear as JSON escapes.
        String serialized = "[0,\"" + PUBKEY + "\",1700000000,1,[[\"p\",\"" + PUBKEY
                + "\",\"wss://relay.example\"]],\"say \\\"hi\\\"\\nbye\"]";
        String expectedId = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(serialized.getBytes(StandardCharsets.UTF_8)));

        GenericEvent event = NostrEventAdapter.toNostrJavaEvent(unsigned);
        // Identity.sign sets the id and signature on the event in place; toWalletEvent then
        // carries them back into a NostrEvent.
        Identity.create(new PrivateKey(HexFormat.of().parseHex(SECRET))).sign(event);
        event.validate();
        NostrEvent signed = NostrEventAdapter.toWalletEvent(event);

        assertThat(signed.id()).isEqualTo(expectedId);
        // 128 hex characters encode a 64-byte Schnorr signature.
        assertThat(signed.sig()).hasSize(128);
        // Tags and creation time must come through both conversions unchanged.
        assertThat(signed.tags()).isEqualTo(unsigned.tags());
        assertThat(signed.createdAt()).isEqualTo(unsigned.createdAt());
    }

    @Test
    void changedContentNoLongerValidates() {
        GenericEvent event = NostrEventAdapter.toNostrJavaEvent(new NostrEvent(null, PUBKEY, 1, "original",
                Instant.ofEpochSecond(1700000000L), List.of(), null));
        Identity.create(new PrivateKey(HexFormat.of().parseHex(SECRET))).sign(event);
        NostrEvent signed = NostrEventAdapter.toWalletEvent(event);

        // Keeps the signed id and signature but swaps in new content.
        GenericEvent altered = NostrEventAdapter.toNostrJavaEvent(new NostrEvent(signed.id(), PUBKEY, 1, "altered",
                signed.createdAt(), List.of(), signed.sig()));

        // The mismatch surfaces from validate as IllegalStateException.
        assertThatThrownBy(altered::validate).isInstanceOf(IllegalStateException.class);
    }
}
