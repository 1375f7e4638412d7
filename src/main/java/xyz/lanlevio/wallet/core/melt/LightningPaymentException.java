package xyz.lanlevio.wallet.core.melt;

/**
 * Exception thrown when a Lightning payment fails.
 * <p>
 * This typically wraps errors from the mint during melt operations.
 */
public class LightningPaymentException extends RuntimeException {

    /**
     * Creates a new LightningPaymentException with a message.
     *
     * @param message error message
     */
    public LightningPaymentException(String message) {
        // Unchecked, so callers of melt code are not forced to catch it.
        super(message);
    }

    /**
     * Creates a new LightningPaymentException with a message and cause.
     *
     * @param message error message
     * @param cause   underlying exception
     */
    public LightningPaymentException(String message, Throwable cause) {
        // Keeps the mint-side error as the cause so its details survive the wrap.
        super(message, cause);
    }
}
