package xyz.lanlevio.wallet.core.security;

/**
 * Exception thrown when key derivation fails.
 */
public class KeyDerivationException extends Exception {
    /**
     * Checked exception, so callers must handle failed derivations; EncryptionService wraps it in
     * EncryptionException.
     */
    public KeyDerivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
