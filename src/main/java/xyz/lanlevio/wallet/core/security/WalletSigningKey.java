package xyz.lanlevio.wallet.core.security;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Wallet signing key material. Byte arrays are defensively copied.
 *
 * @param privateKey private key bytes.
 * @param publicKey public key bytes (hex encoded externally if required).
 * @param salt salt associated with the private key.
 * @param iterations iteration count associated with the private key.
 */
public record WalletSigningKey(
    byte[] privateKey,
    byte[] publicKey,
    byte[] salt,
    int iterations
) {
    /**
     * Null arrays become empty ones, and inputs are copied, so later changes to the caller's
     * arrays do not reach this record. iterations is stored as given.
     */
    public WalletSigningKey {
        privateKey = privateKey != null ? Arrays.copyOf(privateKey, privateKey.length) : new byte[0];
        publicKey = publicKey != null ? Arrays.copyOf(publicKey, publicKey.length) : new byte[0];
        salt = salt != null ? Arrays.copyOf(salt, salt.length) : new byte[0];
    }

    /**
     * Each accessor returns a fresh copy, so mutating it leaves the key unchanged.
     */
    public byte[] privateKey() {
        return Arrays.copyOf(privateKey, privateKey.length);
    }

    public byte[] publicKey() {
        return Arrays.copyOf(publicKey, publicKey.length);
    }

    public byte[] salt() {
        return Arrays.copyOf(salt, salt.length);
    }

    /**
     * Lowercase hex. An empty public key gives an empty string.
     */
    public String publicKeyHex() {
        return HexFormat.of().formatHex(publicKey);
    }
}
