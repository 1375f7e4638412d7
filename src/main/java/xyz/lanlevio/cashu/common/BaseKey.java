package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Encoded secp256k1 material (a point or a signature) carried as raw bytes and written on the
 * wire as lowercase hex.
 */
public abstract class BaseKey {

    /** Held as a private copy; every getter hands out a clone. */
    private final byte[] bytes;

    protected BaseKey(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("key bytes must not be empty");
        }
        // Copied so a caller changing its array afterwards cannot alter this key, its hex or its
        // hash code.
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    /** The lowercase hex of the encoded bytes, which is also the JSON value. */
    @JsonValue
    @Override
    public String toString() {
        return Hex.toHexString(bytes);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Classes must match exactly, so a PublicKey and a Signature with the same bytes are never
        // equal.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return Arrays.equals(bytes, ((BaseKey) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
