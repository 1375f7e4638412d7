package xyz.lanlevio.cashu.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * NUT-12 verification of a mint's DLEQ proof that C_ was signed with the private key behind the
 * mint key A.
 */
public final class DLEQUtils {

    private DLEQUtils() {
    }

    /**
     * Alice's check on a blind signature: with R1 = s·G - e·A and R2 = s·B_ - e·C_, the proof holds
     * when e == hash(R1, R2, A, C_).
     *
     * @param eHex challenge e, hex
     * @param sHex response s, hex
     * @param blindedMessage B_
     * @param blindedSignature C_
     * @param mintPublicKey A
     */
    public static boolean verifyProof(String eHex, String sHex, ECPoint blindedMessage,
                                      ECPoint blindedSignature, ECPoint mintPublicKey) {
        // Read as unsigned, so a leading byte of 0x80 or more still gives a positive scalar.
        BigInteger e = new BigInteger(1, Hex.decode(eHex));
        BigInteger s = new BigInteger(1, Hex.decode(sHex));
        ECPoint g = BDHKEUtils.SECP256K1.getG();
        ECPoint r1 = g.multiply(s).subtract(mintPublicKey.multiply(e)).normalize();
        ECPoint r2 = blindedMessage.multiply(s).subtract(blindedSignature.multiply(e)).normalize();
        // R1 or R2 at infinity fails the proof before the hash is reached.
        if (r1.isInfinity() || r2.isInfinity()) {
            return false;
        }
        // The hash order R1, R2, A, C_ must match the mint's. Comparing as integers ignores
        // leading zero bytes in eHex.
        return new BigInteger(1, hashE(r1, r2, mintPublicKey, blindedSignature)).equals(e);
    }

    /**
     * Carol's check on a received proof: with the blinding factor r she rebuilds
     * B_ = hash_to_curve(secret) + r·G and C_ = C + r·A, then runs Alice's check.
     *
     * @param secret the proof's secret bytes as hashed to the curve
     * @param unblindedSignature C
     * @param mintPublicKey A
     */
    public static boolean verifyProofWithBlindingFactor(String eHex, String sHex, String rHex,
                                                        byte[] secret, ECPoint unblindedSignature,
                                                        ECPoint mintPublicKey) {
        BigInteger r = new BigInteger(1, Hex.decode(rHex));
        // Same formula as BDHKEUtils.blindMessage, so this yields the B_ the wallet sent.
        ECPoint blindedMessage = BDHKEUtils.hashToCurve(secret)
                .add(BDHKEUtils.SECP256K1.getG().multiply(r)).normalize();
        // This undoes unblindSignature: C + r·A gives back C_.
        ECPoint blindedSignature = unblindedSignature.add(mintPublicKey.multiply(r)).normalize();
        return verifyProof(eHex, sHex, blindedMessage, blindedSignature, mintPublicKey);
    }

    /** SHA256 over the concatenated lowercase hex of each point's uncompressed encoding. */
    private static byte[] hashE(ECPoint... points) {
        StringBuilder concat = new StringBuilder();
        for (ECPoint point : points) {
            // Each point contributes its 65-byte uncompressed encoding as 130 lowercase hex
            // characters. The hash runs over that text, not over the raw bytes.
            concat.append(Hex.toHexString(point.normalize().getEncoded(false)));
        }
        return Utils.sha256(concat.toString().getBytes(StandardCharsets.UTF_8));
    }
}
