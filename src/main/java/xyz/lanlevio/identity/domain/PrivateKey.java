package xyz.lanlevio.identity.domain;

import java.util.Objects;

/**
 * A Nostr private key (32-byte secp256k1 secret).
 * <p>
 * The key bytes are copied in and out, and never appear in {@link #toString()}.
 * </p>
 */
public final class PrivateKey {

    private final byte[] raw;

    private PrivateKey(byte[] raw) {
        // The length is checked before copying; a null array throws NullPointerException on the
        // length read.
        if (raw.length != 32) {
            throw new IllegalArgumentException("Private key must be 32 bytes");
        }
        // The bytes are copied so that the caller's array cannot change this key afterwards.
        this.raw = raw.clone();
    }

    /**
     * Converts a nostr-java private key to the domain type.
     */
    public static PrivateKey fromNostrJava(nostr.base.PrivateKey nostrPrivateKey) {
        Objects.requireNonNull(nostrPrivateKey, "Private key cannot be null");
        return new PrivateKey(nostrPrivateKey.getRawData());
    }

    /**
     * Converts this key to a nostr-java private key, for a crypto operation.
     */
    public nostr.base.PrivateKey toNostrJava() {
        // A fresh copy is made on each call, so the receiver cannot alter the bytes held here.
        return new nostr.base.PrivateKey(raw.clone());
    }

    @Override
    public String toString() {
        return "PrivateKey[redacted]";
    }
}
