package xyz.lanlevio.cashu.crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * NUT-00 blind Diffie-Hellman key exchange on secp256k1, wallet side: hash_to_curve, blinding
 * and unblinding.
 */
public final class BDHKEUtils {

    /**
     * Package-private so DLEQUtils and Schnorr work on the same curve parameters.
     */
    static final ECNamedCurveParameterSpec SECP256K1 = ECNamedCurveTable.getParameterSpec("secp256k1");

    /**
     * Prefixed to every message before hashing. Changing these bytes changes every Y, and so how
     * each secret maps to the curve.
     */
    private static final byte[] DOMAIN_SEPARATOR =
            "Secp256k1_HashToCurve_Cashu_".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    private BDHKEUtils() {
    }

    /**
     * Y = hash_to_curve(message): msg_hash = SHA256(DOMAIN_SEPARATOR || message), then the first
     * counter (32-bit little endian) for which 0x02 || SHA256(msg_hash || counter) is a valid
     * compressed point.
     */
    public static ECPoint hashToCurve(byte[] message) {
        byte[] msgHash = Utils.sha256(Arrays.concatenate(DOMAIN_SEPARATOR, message));
        // About half of all x values lie on the curve, so the 2^16 bound is practically never
        // reached before a point is found.
        for (long counter = 0; counter < (1L << 16); counter++) {
            // The counter is 4 little-endian bytes, so counter 1 is 01 00 00 00.
            byte[] counterBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) counter).array();
            byte[] x = Utils.sha256(Arrays.concatenate(msgHash, counterBytes));
            try {
                // The 0x02 prefix picks the even-y point. decodePoint throws when x has no point,
                // and the loop then moves to the next counter.
                return SECP256K1.getCurve().decodePoint(Arrays.prepend(x, (byte) 0x02)).normalize();
            } catch (IllegalArgumentException notOnCurve) {
                // x is not the abscissa of a curve point; try the next counter
            }
        }
        throw new IllegalStateException("No valid point found for hash_to_curve");
    }

    /**
     * Blinds a secret with a fresh random factor r: B_ = hash_to_curve(secret) + r·G.
     *
     * @return {B_ (33-byte compressed), r (32 bytes)}
     */
    public static byte[][] blindMessage(byte[] secret) {
        BigInteger r;
        // Draws until r is in [1, n-1]. With r = 0, B_ would equal Y and the secret would not be
        // blinded.
        do {
            r = new BigInteger(256, RANDOM);
        } while (r.signum() == 0 || r.compareTo(SECP256K1.getN()) >= 0);
        ECPoint blinded = hashToCurve(secret).add(SECP256K1.getG().multiply(r)).normalize();
        // Padding to 32 bytes keeps r's leading zero bytes.
        return new byte[][] {blinded.getEncoded(true), Utils.toFixedBytes(r, 32)};
    }

    /**
     * C = C_ - r·K, the signature on the secret itself.
     *
     * @param blindedSignature C_ as an encoded point
     * @param r the blinding factor used for this output
     * @param mintPublicKey K, the mint's key for the output's amount, as an encoded point
     * @return C, compressed
     */
    public static byte[] unblindSignature(byte[] blindedSignature, byte[] r, byte[] mintPublicKey) {
        ECPoint cBlind = SECP256K1.getCurve().decodePoint(blindedSignature);
        ECPoint k = SECP256K1.getCurve().decodePoint(mintPublicKey);
        // r is read as an unsigned big-endian number, so a high first byte does not make it
        // negative.
        return cBlind.subtract(k.multiply(new BigInteger(1, r))).normalize().getEncoded(true);
    }
}
