package xyz.lanlevio.wallet.core.exception;

/**
 * Exception thrown when a Lightning payment (melt operation) fails.
 * <p>
 * <strong>User Action Required:</strong> Review the error message and suggestion,
 * verify the invoice is valid, and consider retrying or contacting the mint operator.
 */
public final class LightningPaymentFailureException extends WalletOperationException {

    private static final String RETRYABLE_SUGGESTION =
        "This is a temporary issue. Wait a moment and retry the payment. " +
        "If the problem persists, try a different mint or contact the mint operator.";

    private static final String NON_RETRYABLE_SUGGESTION =
        "Verify the invoice is valid and not already paid. " +
        "If the invoice is correct, try a different mint or contact the mint operator.";

    public LightningPaymentFailureException(String userMessage, boolean retryable) {
        // The suggestion follows the retryable flag so the advice matches whether a retry can
        // succeed.
        super("LIGHTNING_FAILURE", retryable, userMessage,
              retryable ? RETRYABLE_SUGGESTION : NON_RETRYABLE_SUGGESTION);
    }

    public LightningPaymentFailureException(String userMessage, boolean retryable, Throwable cause) {
        super("LIGHTNING_FAILURE", retryable, userMessage,
              retryable ? RETRYABLE_SUGGESTION : NON_RETRYABLE_SUGGESTION, cause);
    }

    /**
     * A custom suggestion bypasses the retryable-based choice entirely, even if it contradicts the
     * flag.
     */
    public LightningPaymentFailureException(String userMessage, boolean retryable, String suggestion) {
        super("LIGHTNING_FAILURE", retryable, userMessage, suggestion);
    }

    public LightningPaymentFailureException(String userMessage, boolean retryable, String suggestion, Throwable cause) {
        super("LIGHTNING_FAILURE", retryable, userMessage, suggestion, cause);
    }
}
