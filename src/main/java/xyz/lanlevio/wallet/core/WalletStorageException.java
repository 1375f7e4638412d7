package xyz.lanlevio.wallet.core;

/**
 * Unchecked exception thrown when the wallet's database storage fails; the underlying
 * {@code SQLException} is kept as the cause.
 */
public class WalletStorageException extends RuntimeException {

    /**
     * Keeps the cause so the original SQLException stays in the stack trace.
     */
    public WalletStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
