/*
 * Holds a secret as its own copy of bytes, built from a byte array or from a string encoded as
 * UTF-8. Getters hand out fresh copies, and toString decodes the bytes back as UTF-8.
 */
package xyz.lanlevio.wallet.core.proof;

import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.Secret;

/**
 * String-based implementation of the Secret interface.
 */
public class StringSecret implements Secret {
    private final byte[] data;

    public StringSecret(@NonNull byte[] data) {
        // Cloning keeps later writes to the caller's array from changing the secret.
        this.data = data.clone();
    }

    public StringSecret(@NonNull String secretString) {
        this.data = secretString.getBytes(StandardCharsets.UTF_8);
    }

    public static StringSecret fromBytes(byte[] bytes) {
        return new StringSecret(bytes);
    }

    public static StringSecret fromString(String secretString) {
        return new StringSecret(secretString);
    }

    @Override
    public byte[] getData() {
        // A copy again, so callers cannot alter the stored bytes.
        return data.clone();
    }

    @Override
    public void setData(@NonNull byte[] data) {
        // Secret is immutable after construction
    }

    @Override
    public byte[] toBytes() {
        return data.clone();
    }

    /**
     * Jackson writes this decoded string as the JSON form.
     */
    @JsonValue
    @Override
    public String toString() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
