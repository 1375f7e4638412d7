package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.BDHKEUtils;

/**
 * A secret in the form the mint knows it by: Y = hash_to_curve(secret), compressed. NUT-07 state
 * checks send these Ys instead of the secrets.
 */
public class HashToCurveSecret implements Secret {

    private byte[] data;

    /** Hashes {@code secret} to the curve. */
    public HashToCurveSecret(Secret secret) {
        // Only the 33-byte compressed Y is kept, not the secret it was hashed from.
        this.data = BDHKEUtils.hashToCurve(secret.toBytes()).getEncoded(true);
    }

    /** The compressed point Y. */
    @Override
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public void setData(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public byte[] toBytes() {
        return data.clone();
    }

    /** Y as hex, the form listed in a check-state request. */
    @JsonValue
    @Override
    public String toString() {
        return Hex.toHexString(data);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another HashToCurveSecret, never to the secret it came from.
        return other instanceof HashToCurveSecret that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
