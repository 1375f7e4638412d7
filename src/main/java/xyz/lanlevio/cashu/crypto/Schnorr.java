/*
 * Makes and checks BIP-340 Schnorr signatures on secp256k1 with x-only keys. sign derives the
 * public key, builds a nonce from the key, fresh randomness and the message, and returns R.x || s.
 * verify rebuilds R as sG - eP and compares its x-coordinate with the signature's first half. Both
 * use the same tagged-hash challenge over rx, px and message, so the two only agree if that byte
 * order is kept.
 */
package xyz.lanlevio.cashu.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * BIP-340 Schnorr signatures on secp256k1 with x-only public keys.
 */
public final class Schnorr {

    private static final BigInteger N = BDHKEUtils.SECP256K1.getN();
    /**
     * P is the field prime. verify rejects any r at or above it because no x-coordinate can reach
     * it.
     */
    private static final BigInteger P = BDHKEUtils.SECP256K1.getCurve().getField().getCharacteristic();
    private static final ECPoint G = BDHKEUtils.SECP256K1.getG();

    private static final SecureRandom RANDOM = new SecureRandom();

    private Schnorr() {
    }

    /**
     * Signs {@code message} with fresh auxiliary randomness.
     *
     * @param message the message, normally a 32-byte digest
     * @param secretKey the 32-byte secret key
     * @return the 64-byte signature R.x || s
     */
    public static byte[] sign(byte[] message, byte[] secretKey) {
        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        BigInteger d0 = new BigInteger(1, secretKey);
        if (d0.signum() == 0 || d0.compareTo(N) >= 0) {
            throw new IllegalArgumentException("The secret key must be an integer in [1, n-1]");
        }
        ECPoint p = G.multiply(d0).normalize();
        // Negating d when dG has odd Y gives the point with even Y and the same x. verify lifts
        // keys with the 0x02 prefix, which also means even Y.
        BigInteger d = hasEvenY(p) ? d0 : N.subtract(d0);
        byte[] px = xBytes(p);

        byte[] t = Utils.toFixedBytes(d, 32);
        byte[] auxHash = taggedHash("BIP0340/aux", aux);
        // XORing the key bytes with the hashed randomness makes the nonce depend on key,
        // randomness and message together.
        for (int i = 0; i < 32; i++) {
            t[i] ^= auxHash[i];
        }
        BigInteger k0 = new BigInteger(1, taggedHash("BIP0340/nonce", Arrays.concatenate(t, px, message))).mod(N);
        // Zero only when the hash is a multiple of N. The caller must sign again.
        if (k0.signum() == 0) {
            throw new IllegalStateException("Nonce is zero; sign again");
        }
        ECPoint r = G.multiply(k0).normalize();
        // R gets the same even-Y rule, so the verifier's parity check can pass.
        BigInteger k = hasEvenY(r) ? k0 : N.subtract(k0);
        byte[] rx = xBytes(r);
        BigInteger e = challenge(rx, px, message);
        // s = k + e·d mod N, left-padded to 32 bytes.
        return Arrays.concatenate(rx, Utils.toFixedBytes(k.add(e.multiply(d)).mod(N), 32));
    }

    /**
     * @param message the signed message
     * @param publicKey the 32-byte x-only public key
     * @param signature the 64-byte signature
     * @return whether the signature is valid; malformed input gives false
     */
    public static boolean verify(byte[] message, byte[] publicKey, byte[] signature) {
        if (publicKey == null || publicKey.length != 32 || signature == null || signature.length != 64) {
            return false;
        }
        ECPoint p;
        try {
            // An x with no point on the curve makes decodePoint throw, which gives false.
            p = BDHKEUtils.SECP256K1.getCurve().decodePoint(Arrays.prepend(publicKey, (byte) 0x02)).normalize();
        } catch (IllegalArgumentException notOnCurve) {
            return false;
        }
        byte[] rx = Arrays.copyOfRange(signature, 0, 32);
        BigInteger r = new BigInteger(1, rx);
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.compareTo(P) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger e = challenge(rx, publicKey, message);
        // When s = k + e·d, sG - eP equals R. Infinity or an odd Y means the signature is invalid.
        ECPoint point = G.multiply(s).subtract(p.multiply(e)).normalize();
        return !point.isInfinity() && hasEvenY(point) && point.getAffineXCoord().toBigInteger().equals(r);
    }

    private static BigInteger challenge(byte[] rx, byte[] px, byte[] message) {
        return new BigInteger(1, taggedHash("BIP0340/challenge", Arrays.concatenate(rx, px, message))).mod(N);
    }

    private static byte[] taggedHash(String tag, byte[] data) {
        // The two copies of the tag's SHA-256 keep hashes under different tags apart.
        byte[] tagHash = Utils.sha256(tag.getBytes(StandardCharsets.UTF_8));
        return Utils.sha256(Arrays.concatenate(tagHash, tagHash, data));
    }

    private static boolean hasEvenY(ECPoint point) {
        return !point.getAffineYCoord().toBigInteger().testBit(0);
    }

    private static byte[] xBytes(ECPoint point) {
        return Utils.toFixedBytes(point.getAffineXCoord().toBigInteger(), 32);
    }
}
