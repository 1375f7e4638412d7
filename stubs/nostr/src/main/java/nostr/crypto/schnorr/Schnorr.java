// Stand-in for the nostr-java library type nostr.crypto.schnorr.Schnorr: BIP-340 Schnorr signatures
// over secp256k1 (x-only public keys, tagged hashes), computed with BouncyCastle.
package nostr.crypto.schnorr;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nostr.util.NostrUtil;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class Schnorr {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final BigInteger N = CURVE.getN();
    private static final BigInteger P = CURVE.getCurve().getField().getCharacteristic();
    private static final ECPoint G = CURVE.getG();

    private Schnorr() {
    }

    /**
     * BIP-340 signature of a 32-byte message.
     *
     * @param msg     32-byte message (a Nostr event id)
     * @param secKey  32-byte secret key
     * @param auxRand 32 bytes of auxiliary randomness
     * @return 64-byte signature R.x || s
     */
    public static byte[] sign(byte[] msg, byte[] secKey, byte[] auxRand) {
        if (msg == null || msg.length != 32) {
            throw new IllegalArgumentException("The message must be a 32-byte array.");
        }
        if (auxRand == null || auxRand.length != 32) {
            throw new IllegalArgumentException("auxRand must be 32 bytes");
        }
        BigInteger d0 = toScalar(secKey);
        ECPoint pub = G.multiply(d0).normalize();
        BigInteger d = hasEvenY(pub) ? d0 : N.subtract(d0);
        byte[] pubBytes = bytes32(pub.getAffineXCoord().toBigInteger());

        byte[] t = xor(bytes32(d), taggedHash("BIP0340/aux", auxRand));
        byte[] rand = taggedHash("BIP0340/nonce", concat(t, pubBytes, msg));
        BigInteger k0 = new BigInteger(1, rand).mod(N);
        if (k0.signum() == 0) {
            throw new IllegalStateException("Failure. This happens only with negligible probability.");
        }
        ECPoint r = G.multiply(k0).normalize();
        BigInteger k = hasEvenY(r) ? k0 : N.subtract(k0);
        byte[] rBytes = bytes32(r.getAffineXCoord().toBigInteger());
        BigInteger e = challenge(rBytes, pubBytes, msg);
        byte[] sig = concat(rBytes, bytes32(k.add(e.multiply(d)).mod(N)));
        if (!verify(msg, pubBytes, sig)) {
            throw new IllegalStateException("The created signature does not pass verification.");
        }
        return sig;
    }

    /**
     * BIP-340 verification.
     *
     * @return true when {@code sig} is a valid signature of {@code msg} by the x-only key {@code pubkey}
     */
    public static boolean verify(byte[] msg, byte[] pubkey, byte[] sig) {
        if (msg == null || msg.length != 32) {
            throw new IllegalArgumentException("The message must be a 32-byte array.");
        }
        if (pubkey == null || pubkey.length != 32) {
            throw new IllegalArgumentException("The public key must be a 32-byte array.");
        }
        if (sig == null || sig.length != 64) {
            throw new IllegalArgumentException("The signature must be a 64-byte array.");
        }
        ECPoint pub = liftX(pubkey);
        if (pub == null) {
            return false;
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
        if (r.compareTo(P) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger e = challenge(Arrays.copyOfRange(sig, 0, 32), pubkey, msg);
        ECPoint point = G.multiply(s).add(pub.multiply(N.subtract(e))).normalize();
        return !point.isInfinity() && hasEvenY(point) && point.getAffineXCoord().toBigInteger().equals(r);
    }

    /** x-only public key (32 bytes) of a secret key. */
    public static byte[] genPubKey(byte[] secKey) {
        return bytes32(G.multiply(toScalar(secKey)).normalize().getAffineXCoord().toBigInteger());
    }

    /** Fresh random secret key in [1, n-1]. */
    public static byte[] generatePrivateKey() {
        while (true) {
            byte[] candidate = NostrUtil.createRandomByteArray(32);
            BigInteger d = new BigInteger(1, candidate);
            if (d.signum() > 0 && d.compareTo(N) < 0) {
                return candidate;
            }
        }
    }

    private static BigInteger toScalar(byte[] secKey) {
        if (secKey == null || secKey.length != 32) {
            throw new IllegalArgumentException("The secret key must be a 32-byte array.");
        }
        BigInteger d = new BigInteger(1, secKey);
        if (d.signum() == 0 || d.compareTo(N) >= 0) {
            throw new IllegalArgumentException("The secret key must be an integer in the range 1..n-1.");
        }
        return d;
    }

    private static ECPoint liftX(byte[] x) {
        if (new BigInteger(1, x).compareTo(P) >= 0) {
            return null;
        }
        try {
            byte[] encoded = new byte[33];
            encoded[0] = 0x02;
            System.arraycopy(x, 0, encoded, 1, 32);
            return CURVE.getCurve().decodePoint(encoded).normalize();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BigInteger challenge(byte[] rx, byte[] px, byte[] msg) {
        return new BigInteger(1, taggedHash("BIP0340/challenge", concat(rx, px, msg))).mod(N);
    }

    private static boolean hasEvenY(ECPoint point) {
        return !point.getAffineYCoord().toBigInteger().testBit(0);
    }

    private static byte[] taggedHash(String tag, byte[] data) {
        byte[] tagHash = NostrUtil.sha256(tag.getBytes(StandardCharsets.UTF_8));
        return NostrUtil.sha256(concat(tagHash, tagHash, data));
    }

    private static byte[] bytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
