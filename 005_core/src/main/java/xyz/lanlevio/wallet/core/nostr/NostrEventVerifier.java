package xyz.lanlevio.wallet.core.nostr;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Verifies received Nostr events as NIP-01 requires: the event id must be the SHA-256 of the
 * event's canonical serialization, and the signature must be a valid BIP-340 Schnorr signature of
 * that id under the event's x-only public key.
 * <p>
 * Instances hold no mutable state and may be shared between threads.
 * </p>
 */
public class NostrEventVerifier {

    private static final X9ECParameters SECP256K1 = CustomNamedCurves.getByName("secp256k1");
    private static final BigInteger P = SECP256K1.getCurve().getField().getCharacteristic();
    private static final BigInteger N = SECP256K1.getN();
    private static final byte[] CHALLENGE_TAG_HASH = sha256("BIP0340/challenge".getBytes(StandardCharsets.UTF_8));

    /**
     * Why an event failed verification.
     */
    public enum FailureReason {
        /** The pubkey is not 32 bytes of hex or not the x coordinate of a curve point. */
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
        private static final VerificationResult VALID = new VerificationResult(null, null);

        private final FailureReason failureReason;
        private final String failureMessage;

        private VerificationResult(FailureReason failureReason, String failureMessage) {
            this.failureReason = failureReason;
            this.failureMessage = failureMessage;
        }

        public boolean isValid() {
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
        if (event.id() == null || !expectedId.equalsIgnoreCase(event.id())) {
            return VerificationResult.failure(FailureReason.ID_MISMATCH,
                    "event id does not match its serialized content (expected " + expectedId + ")");
        }

        ECPoint point;
        try {
            point = liftX(publicKey);
        } catch (IllegalArgumentException e) {
            return VerificationResult.failure(FailureReason.INVALID_PUBLIC_KEY,
                    "pubkey is not a valid secp256k1 x coordinate");
        }
        if (!verifySchnorr(HexFormat.of().parseHex(expectedId), publicKey, point, signature)) {
            return VerificationResult.failure(FailureReason.INVALID_SIGNATURE,
                    "BIP-340 signature verification failed");
        }
        return VerificationResult.VALID;
    }

    /**
     * BIP-340 verification of a 32-byte message.
     */
    private static boolean verifySchnorr(byte[] message, byte[] publicKey, ECPoint point, byte[] signature) {
        byte[] rBytes = Arrays.copyOfRange(signature, 0, 32);
        BigInteger r = new BigInteger(1, rBytes);
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.compareTo(P) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger e = new BigInteger(1, taggedChallenge(rBytes, publicKey, message)).mod(N);
        // R = s*G - e*P
        ECPoint result = ECAlgorithms.sumOfTwoMultiplies(SECP256K1.getG(), s, point, N.subtract(e)).normalize();
        if (result.isInfinity()) {
            return false;
        }
        return !result.getAffineYCoord().toBigInteger().testBit(0)
                && result.getAffineXCoord().toBigInteger().equals(r);
    }

    /**
     * The point with the given x coordinate and an even y coordinate (BIP-340 lift_x).
     */
    private static ECPoint liftX(byte[] x) {
        if (new BigInteger(1, x).compareTo(P) >= 0) {
            throw new IllegalArgumentException("x not below field size");
        }
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(x, 0, compressed, 1, 32);
        return SECP256K1.getCurve().decodePoint(compressed);
    }

    private static byte[] taggedChallenge(byte[] r, byte[] publicKey, byte[] message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(CHALLENGE_TAG_HASH);
            digest.update(CHALLENGE_TAG_HASH);
            digest.update(r);
            digest.update(publicKey);
            digest.update(message);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static byte[] decodeHex(String hex, int length) {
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
