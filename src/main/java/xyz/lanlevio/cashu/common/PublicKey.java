package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/**
 * A secp256k1 point in its SEC1 encoding (33-byte compressed as Cashu writes it), such as a mint
 * key, a blinded message B_ or Y = hash_to_curve(secret).
 */
public class PublicKey extends BaseKey {

    protected PublicKey(byte[] bytes) {
        super(bytes);
    }

    /**
     * Reads a hex-encoded point; the bytes must decode to a point on secp256k1.
     */
    @JsonCreator
    public static PublicKey fromString(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("public key hex must not be null");
        }
        try {
            // Surrounding whitespace is trimmed before decoding.
            return fromBytes(Hex.decode(hex.trim()));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("public key is not valid hex", e);
        }
    }

    /**
     * Wraps encoded point bytes, checking that they decode to a point on secp256k1.
     */
    public static PublicKey fromBytes(byte[] bytes) {
        return fromBytes(bytes, true);
    }

    /**
     * Wraps encoded point bytes as given.
     *
     * @param validate whether to check that the bytes decode to a point on secp256k1; pass false
     *                 for bytes this process just encoded itself
     */
    public static PublicKey fromBytes(byte[] bytes, boolean validate) {
        if (validate) {
            if (bytes == null) {
                throw new IllegalArgumentException("public key bytes must not be null");
            }
            // Called only for its exception on a malformed or off-curve encoding. The decoded
            // point is discarded and the bytes are kept as given, compressed or not.
            ECNamedCurveTable.getParameterSpec("secp256k1").getCurve().decodePoint(bytes);
        }
        // Without validation, null still fails in BaseKey with an IllegalArgumentException.
        return new PublicKey(bytes);
    }

    /** Encodes a point in compressed form. */
    public static PublicKey fromPoint(ECPoint point) {
        // Normalizing gives affine coordinates, so the encoding is the 33-byte compressed form.
        return new PublicKey(point.normalize().getEncoded(true));
    }
}
