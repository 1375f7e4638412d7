package xyz.lanlevio.wallet.core.melt;

/**
 * Exception thrown when a melt quote has expired.
 * <p>
 * Melt quotes have limited validity periods. If a quote expires before
 * the melt operation completes, this exception is thrown.
 */
public class MeltQuoteExpiredException extends RuntimeException {

    /**
     * Creates a new MeltQuoteExpiredException with a message.
     *
     * @param message error message
     */
    public MeltQuoteExpiredException(String message) {
        // Unchecked like the other melt exceptions; callers decide whether to re-quote and retry.
        super(message);
    }

    /**
     * Creates a new MeltQuoteExpiredException with a message and cause.
     *
     * @param message error message
     * @param cause   underlying exception
     */
    public MeltQuoteExpiredException(String message, Throwable cause) {
        // Keeps the underlying error as the cause.
        super(message, cause);
    }
}
