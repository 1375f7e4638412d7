package xyz.lanlevio.wallet.core.proof;

import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.Secret;

/**
 * A simple implementation of the Secret interface for string-based secrets.
 * <p>
 * This class provides methods for creating and working with secrets as strings.
 * When serialized to JSON, the secret will be represented as a plain string
 * using the {@link JsonValue} annotation.
 */
public class StringSecret implements Secret {

    /**
     * Holds its own copy of the bytes; every getter hands back a clone, so callers cannot change
     * it.
     */
    private final byte[] data;

    /**
     * Creates a new StringSecret from the given byte array.
     *
     * @param data The byte array to use as the secret data
     */
    public StringSecret(@NonNull byte[] data) {
        // Lombok's @NonNull throws NullPointerException on a null argument before this runs.
        this.data = data.clone(); // Make a defensive copy
    }

    /**
     * Creates a new StringSecret from the given string.
     *
     * @param secretString The string to use as the secret data
     */
    public StringSecret(@NonNull String secretString) {
        // Round trip: toString decodes with the same UTF-8 charset, so a string input comes back
        // unchanged.
        this.data = secretString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Creates a new StringSecret from the given byte array.
     *
     * @param data The byte array to use as the secret data
     * @return A new StringSecret instance
     */
    public static StringSecret fromBytes(byte[] data) {
        return new StringSecret(data);
    }

    /**
     * Creates a new StringSecret from the given string.
     *
     * @param secretString The string to use as the secret data
     * @return A new StringSecret instance
     */
    public static StringSecret fromString(String secretString) {
        return new StringSecret(secretString);
    }

    public byte[] getData() {
        return data.clone(); // Return a defensive copy
    }

    /**
     * Does nothing besides the null check; the stored data never changes.
     */
    public void setData(@NonNull byte[] data) {
        // The secret data is immutable; the argument is only null-checked
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toBytes() {
        return data.clone(); // Return a defensive copy
    }

    /**
     * Returns the string representation of this secret.
     */
    @JsonValue
    @Override
    public String toString() {
        // Used as the JSON value; byte input that is not valid UTF-8 is replaced with substitute
        // characters here.
        return new String(data, StandardCharsets.UTF_8);
    }
}
