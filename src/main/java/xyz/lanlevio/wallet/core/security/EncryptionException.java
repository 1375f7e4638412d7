package xyz.lanlevio.wallet.core.security;

/**
 * Exception thrown when wallet-local encryption or decryption fails.
 */
public class EncryptionException extends Exception {
    /**
     * Checked exception, so callers decide whether a failed encryption falls back, aborts or is
     * rethrown unchecked.
     */
    public EncryptionException(String message, Throwable cause) {
        // The cause is kept so the underlying cryptographic failure stays in the stack trace.
        super(message, cause);
    }
}
