package xyz.lanlevio.wallet.core.exception;

/**
 * Thrown when invalid change returned by a mint is detected.
 *
 * Not retryable: the mint should not be used until the issue is resolved.
 */
public final class InvalidChangeDetectedException extends WalletOperationException {

    private static final String DEFAULT_SUGGESTION =
        "Do not use this mint until the issue is resolved. " +
        "Contact the mint operator immediately - this indicates a mint configuration or accounting error. " +
        "Your proofs have been marked as pending and not spent to protect your funds.";

    public InvalidChangeDetectedException(String userMessage) {
        // Retryable is always false in every constructor: retrying against the same mint is not
        // expected to help.
        super("INVALID_CHANGE", false, userMessage, DEFAULT_SUGGESTION);
    }

    public InvalidChangeDetectedException(String userMessage, Throwable cause) {
        super("INVALID_CHANGE", false, userMessage, DEFAULT_SUGGESTION, cause);
    }

    /**
     * A caller-supplied suggestion replaces the default, which states that proofs were kept
     * pending rather than spent.
     */
    public InvalidChangeDetectedException(String userMessage, String suggestion) {
        super("INVALID_CHANGE", false, userMessage, suggestion);
    }

    public InvalidChangeDetectedException(String userMessage, String suggestion, Throwable cause) {
        super("INVALID_CHANGE", false, userMessage, suggestion, cause);
    }
}
