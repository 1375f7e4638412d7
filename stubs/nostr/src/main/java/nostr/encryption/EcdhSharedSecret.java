// Stand-in helper for the nostr-java library's message ciphers: the secp256k1 ECDH shared x
// coordinate between a secret key and an x-only (BIP-340) public key, as NIP-04 and NIP-44 use it.
package nostr.encryption;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

final class EcdhSharedSecret {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    private EcdhSharedSecret() {
    }

    /** The 32-byte x coordinate of priv * lift_x(pub). */
    static byte[] sharedX(byte[] privateKey, byte[] xOnlyPublicKey) {
        if (privateKey == null || privateKey.length != 32) {
            throw new IllegalArgumentException("private key must be 32 bytes");
        }
        if (xOnlyPublicKey == null || xOnlyPublicKey.length != 32) {
            throw new IllegalArgumentException("public key must be 32 bytes (x-only)");
        }
        BigInteger d = new BigInteger(1, privateKey);
        if (d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0) {
            throw new IllegalArgumentException("private key out of range");
        }
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(xOnlyPublicKey, 0, compressed, 1, 32);
        ECPoint point = CURVE.getCurve().decodePoint(compressed);
        ECPoint shared = point.multiply(d).normalize();
        if (shared.isInfinity()) {
            throw new IllegalArgumentException("invalid shared point");
        }
        return BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger());
    }
}
