/*
 * Checks NostrEventVerifier on kind 7375 events signed with a fresh Schnorr key. A correctly
 * signed event passes. Changed content that keeps the old id fails as ID_MISMATCH, and changed
 * content with a recomputed id but the old signature fails as INVALID_SIGNATURE, so the id is
 * checked against the fields and the signature against the id.
 */
package xyz.lanlevio.wallet.core.nostr;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.Test;

class NostrEventVerifierTest {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * A new random key per test instance, so pubkey and signatures differ on every run.
     */
    private final byte[] secret = Schnorr.generatePrivateKey();
    private final String pubkey = HEX.formatHex(Schnorr.genPubKey(secret));
    private final NostrEventVerifier verifier = new NostrEventVerifier();

    @Test
    void acceptsSignedEventAndRejectsChangedContent() {
        NostrEvent signed = sign(NostrEvent.unsigned(pubkey, 7375, "proofs", Instant.ofEpochSecond(1_700_000_000),
                List.of(List.of("a", "17375:" + pubkey + ":wallet"))));
        // verify takes the signature as a separate argument from the event.
        assertThat(verifier.verify(signed, signed.sig()).isValid()).isTrue();

        // Content changed, id left as signed: the id no longer matches the event.
        NostrEvent tampered = new NostrEvent(signed.id(), pubkey, 7375, "other", signed.createdAt(), signed.tags(), signed.sig());
        assertThat(verifier.verify(tampered, tampered.sig()).getFailureReason())
                .isEqualTo(NostrEventVerifier.FailureReason.ID_MISMATCH);

        // Content changed and id recomputed: only the signature can catch it.
        NostrEvent reIded = NostrEvent.unsigned(pubkey, 7375, "other", signed.createdAt(), signed.tags());
        // The recomputed id matches the new content, but the reused signature was made over the
        // old id.
        NostrEvent forged = new NostrEvent(reIded.id(), pubkey, 7375, "other", signed.createdAt(), signed.tags(), signed.sig());
        assertThat(verifier.verify(forged, forged.sig()).getFailureReason())
                .isEqualTo(NostrEventVerifier.FailureReason.INVALID_SIGNATURE);
    }

    private NostrEvent sign(NostrEvent event) {
        // Signs the 32-byte id itself, not the serialized event; the fixed auxiliary bytes make
        // the signature deterministic for a given key and id.
        byte[] sig = Schnorr.sign(HEX.parseHex(event.id()), secret, new byte[32]);
        return new NostrEvent(event.id(), event.pubkey(), event.kind(), event.content(), event.createdAt(),
                event.tags(), HEX.formatHex(sig));
    }
}
