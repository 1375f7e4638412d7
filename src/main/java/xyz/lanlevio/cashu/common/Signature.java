package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/**
 * A mint signature on a secret: the point C of a proof, or C_ of a blind signature, written as
 * hex.
 */
public class Signature extends BaseKey {

    protected Signature(byte[] bytes) {
        super(bytes);
    }

    @JsonCreator
    public static Signature fromString(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("signature hex must not be null");
        }
        try {
            // Unlike PublicKey, there is no curve check; any non-empty hex is accepted.
            return new Signature(Hex.decode(hex.trim()));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("signature is not valid hex", e);
        }
    }

    public static Signature fromBytes(byte[] bytes) {
        // No curve check either; null or empty bytes are rejected by BaseKey.
        return new Signature(bytes);
    }
}
