package xyz.lanlevio.wallet.core.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HexFormat;

/**
 * Represents a Nostr identity keypair.
 *
 * <p>This class supports two modes of operation:
 * <ul>
 *   <li><b>Legacy mode</b>: Uses Java standard cryptography keys</li>
 *   <li><b>nostr-java mode</b>: Uses nostr-java's secp256k1 keys</li>
 * </ul>
 *
 * <p>The nostr-java mode uses {@link nostr.base.PrivateKey} and {@link nostr.base.PublicKey}
 * for native secp256k1 support.
 *
 * @see IdentityKeyService
 */
public record IdentityKey(
    // Legacy fields
    PrivateKey privateKey,
    PublicKey publicKey,

    // nostr-java fields
    nostr.base.PrivateKey nostrPrivateKey,
    nostr.base.PublicKey nostrPublicKey
) {
    /**
     * Legacy constructor for backward compatibility.
     *
     * @deprecated Use {@link #fromNostrJava(nostr.base.PrivateKey, nostr.base.PublicKey)} instead
     */
    @Deprecated
    public IdentityKey(PrivateKey privateKey, PublicKey publicKey) {
        // Legacy keys only; the nostr-java fields stay null.
        this(privateKey, publicKey, null, null);
    }

    /**
     * Canonical constructor with validation.
     */
    public IdentityKey {
        // Validate that we have either legacy or new keys
        if (privateKey == null && nostrPrivateKey == null) {
            // At least one private and one public key must be set, from either the legacy or the
            // nostr-java fields.
            throw new IllegalArgumentException("Either privateKey or nostrPrivateKey must be provided");
        }
        if (publicKey == null && nostrPublicKey == null) {
            throw new IllegalArgumentException("Either publicKey or nostrPublicKey must be provided");
        }
    }

    /**
     * Creates an IdentityKey from nostr-java keypair (preferred method).
     *
     * @param nostrPrivateKey the nostr-java private key
     * @param nostrPublicKey the nostr-java public key
     * @return new IdentityKey instance
     */
    public static IdentityKey fromNostrJava(nostr.base.PrivateKey nostrPrivateKey, nostr.base.PublicKey nostrPublicKey) {
        return new IdentityKey(null, null, nostrPrivateKey, nostrPublicKey);
    }

    /**
     * Returns the encoded private key bytes (secret material).
     *
     * <p>Returns raw key bytes for nostr-java keys,
     * or encoded bytes for legacy Java keys.
     *
     * @return private key bytes
     */
    public byte[] privateKeyEncoded() {
        // nostr-java keys take precedence when both forms are present.
        if (nostrPrivateKey != null) {
            return nostrPrivateKey.getRawData();
        }
        // Reached only with a legacy key, and the constructor guarantees it is non-null here.
        return privateKey.getEncoded();
    }

    /**
     * Returns the encoded public key bytes.
     *
     * <p>Returns raw key bytes for nostr-java keys,
     * or encoded bytes for legacy Java keys.
     *
     * @return public key bytes
     */
    public byte[] publicKeyEncoded() {
        if (nostrPublicKey != null) {
            return nostrPublicKey.getRawData();
        }
        // The legacy branch returns the encoded form rather than raw bytes, so the hex output
        // differs in format between the two modes.
        return publicKey.getEncoded();
    }

    /**
     * Returns hex-encoded public key.
     *
     * @return hex string of the public key
     */
    public String publicKeyHex() {
        return HexFormat.of().formatHex(publicKeyEncoded());
    }

    /**
     * Returns the nostr-java private key.
     *
     * @return nostr-java private key, or null if using legacy mode
     */
    public nostr.base.PrivateKey getNostrPrivateKey() {
        return nostrPrivateKey;
    }

    /**
     * Returns the nostr-java public key.
     *
     * @return nostr-java public key, or null if using legacy mode
     */
    public nostr.base.PublicKey getNostrPublicKey() {
        return nostrPublicKey;
    }
}
