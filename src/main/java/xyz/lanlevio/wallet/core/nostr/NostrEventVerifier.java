package xyz.lanlevio.wallet.core.nostr;

import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;

/**
 * Verifies received Nostr events as NIP-01 requires: the event id must be the SHA-256 of the
 * event's canonical serialization, and the signature must be a valid BIP-340 Schnorr signature of
 * that id under the event's x-only public key.
 * <p>
 * Instances hold no mutable state and may be shared between threads.
 * </p>
 */
public class NostrEventVerifier {

    /**
     * Why an event failed verification.
     */
    public enum FailureReason {
        /** The pubkey is not 32 bytes of hex. */
        INVALID_PUBLIC_KEY,
        /** The signature is not 64 bytes of hex. */
        MALFORMED_SIGNATURE,
        /** The id does not match the hash of the event's serialized fields. */
        ID_MISMATCH,
        /** The signature does not verify for the id and pubkey. */
        INVALID_SIGNATURE
    }

    /**
     * Outcome of one verification. A valid result carries no reason or message.
     */
    public static final class VerificationResult {
        /**
         * One shared instance stands for every valid result. Its fields are final, so sharing it
         * is harmless.
         */
        private static final VerificationResult VALID = new VerificationResult(null, null);

        private final FailureReason failureReason;
        private final String failureMessage;

        private VerificationResult(FailureReason failureReason, String failureMessage) {
            this.failureReason = failureReason;
            this.failureMessage = failureMessage;
        }

        public boolean isValid() {
            // Validity rests only on the reason being null, so failure() must always get a
            // non-null reason. Otherwise a failure would read as valid.
            return failureReason == null;
        }

        public FailureReason getFailureReason() {
            return failureReason;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        private static VerificationResult failure(FailureReason reason, String message) {
            return new VerificationResult(reason, message);
        }
    }

    /**
     * Checks the event id against the event's fields, then the BIP-340 signature over that id.
     *
     * @param event received event
     * @param signatureHex hex-encoded 64-byte Schnorr signature
     * @return verification outcome
     */
    public VerificationResult verify(NostrEvent event, String signatureHex) {
        // The checks run in a fixed order, and the first one that fails decides the reason. An
        // event with both a bad key and a bad signature reports INVALID_PUBLIC_KEY.
        byte[] publicKey = decodeHex(event.pubkey(), 32);
        if (publicKey == null) {
            return VerificationResult.failure(FailureReason.INVALID_PUBLIC_KEY,
                    "pubkey must be 64 hex characters (x-only key)");
        }
        byte[] signature = decodeHex(signatureHex, 64);
        if (signature == null) {
            return VerificationResult.failure(FailureReason.MALFORMED_SIGNATURE,
                    "signature must be 128 hex characters");
        }

        // The id is recomputed from the event's own fields, so a relay cannot pair a valid
        // signature with altered content, tags, kind or timestamp.
        String expectedId = NostrEvent.generateDeterministicId(
                event.pubkey(), event.kind(), event.content(), event.tags(), event.createdAt());
        // A null id counts as a mismatch instead of throwing. The comparison ignores case, so an
        // id in upper-case hex is accepted.
        if (event.id() == null || !expectedId.equalsIgnoreCase(event.id())) {
            return VerificationResult.failure(FailureReason.ID_MISMATCH,
                    "event id does not match its serialized content (expected " + expectedId + ")");
        }

        // The signature is checked over the 32 bytes of the recomputed id. After the check above,
        // that id equals the event's own id ignoring case.
        if (!Schnorr.verify(HexFormat.of().parseHex(expectedId), publicKey, signature)) {
            return VerificationResult.failure(FailureReason.INVALID_SIGNATURE,
                    "BIP-340 signature verification failed");
        }
        return VerificationResult.VALID;
    }

    private static byte[] decodeHex(String hex, int length) {
        // Length is checked before parsing. For example, a length of 32 needs exactly 64
        // characters. A null input or one with non-hex characters yields null, never an exception.
        if (hex == null || hex.length() != length * 2) {
            return null;
        }
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
