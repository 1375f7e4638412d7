package xyz.lanlevio.wallet.storage.file;

/**
 * Unchecked exception thrown when a wallet state file cannot be created, read, written or
 * deleted; the underlying {@code IOException} is kept as the cause.
 */
public class StorageException extends RuntimeException {

    /**
     * The only constructor requires a cause, so every failure keeps its origin.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
