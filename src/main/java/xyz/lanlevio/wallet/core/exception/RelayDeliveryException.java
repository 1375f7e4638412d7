/*
 * Signals a failed relay delivery under the fixed code RELAY_DELIVERY_FAILED, pairing the caller's
 * message with a suggestion for what the user can do next. Two constructors pick one of two stock
 * suggestions from the retryable flag, and the other two take a caller-supplied suggestion
 * instead.
 */
package xyz.lanlevio.wallet.core.exception;

public final class RelayDeliveryException extends WalletOperationException {

    private static final String RETRYABLE_SUGGESTION =
            "Retry the operation - relays may be temporarily unavailable. If retries fail, enable token fallback "
                    + "with the --fallback-to-token flag to ensure delivery.";

    private static final String NON_RETRYABLE_SUGGESTION =
            "Enable token fallback with the --fallback-to-token flag to generate a token for manual delivery. "
                    + "Alternatively, verify your relay configuration in ~/.cashu-client/config.json "
                    + "and ensure at least one relay is reachable.";

    /**
     * Retryable failures get the retry-first suggestion; non-retryable ones point straight at
     * token fallback and the relay configuration.
     */
    public RelayDeliveryException(String userMessage, boolean retryable) {
        super("RELAY_DELIVERY_FAILED",
                retryable,
                userMessage,
                retryable ? RETRYABLE_SUGGESTION : NON_RETRYABLE_SUGGESTION);
    }

    public RelayDeliveryException(String userMessage, boolean retryable, Throwable cause) {
        super("RELAY_DELIVERY_FAILED",
                retryable,
                userMessage,
                retryable ? RETRYABLE_SUGGESTION : NON_RETRYABLE_SUGGESTION,
                cause);
    }

    /**
     * Uses the given suggestion in place of either stock text, whatever the retryable flag says.
     */
    public RelayDeliveryException(String userMessage, boolean retryable, String suggestion) {
        super("RELAY_DELIVERY_FAILED", retryable, userMessage, suggestion);
    }

    public RelayDeliveryException(String userMessage, boolean retryable, String suggestion, Throwable cause) {
        super("RELAY_DELIVERY_FAILED", retryable, userMessage, suggestion, cause);
    }
}
