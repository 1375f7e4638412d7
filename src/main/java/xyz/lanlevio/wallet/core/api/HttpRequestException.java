package xyz.lanlevio.wallet.core.api;

/**
 * Exception thrown when an HTTP request to the mint fails, is interrupted or answers with a
 * non-2xx status. The cause is null for status failures.
 */
public class HttpRequestException extends Exception {

    /**
     * Checked, so callers must catch or declare it, unlike WalletStorageException.
     */
    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
