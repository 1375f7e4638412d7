/*
 * Checked exception base carrying an error code, a retry flag, a user-facing message and an
 * optional suggestion. The shorter constructors all delegate to the five-argument one, which
 * performs the null checks.
 */
package xyz.lanlevio.wallet.core.exception;

import java.util.Objects;
import java.util.Optional;

/**
 * Base exception that carries user-facing metadata for wallet operations.
 */
public abstract class WalletOperationException extends Exception {

    private final String errorCode;
    private final boolean retryable;
    private final String userMessage;
    /**
     * May be null; it is exposed as an Optional and skipped when formatting.
     */
    private final String suggestion;

    protected WalletOperationException(String errorCode, boolean retryable, String userMessage) {
        this(errorCode, retryable, userMessage, null, null);
    }

    protected WalletOperationException(String errorCode, boolean retryable, String userMessage, Throwable cause) {
        this(errorCode, retryable, userMessage, null, cause);
    }

    protected WalletOperationException(String errorCode,
                                       boolean retryable,
                                       String userMessage,
                                       String suggestion) {
        this(errorCode, retryable, userMessage, suggestion, null);
    }

    protected WalletOperationException(String errorCode,
                                       boolean retryable,
                                       String userMessage,
                                       String suggestion,
                                       Throwable cause) {
        // The user message doubles as the Throwable message, so getMessage() returns the same
        // text.
        super(userMessage, cause);
        // errorCode and userMessage are required, and a null in either throws
        // NullPointerException.
        this.errorCode = Objects.requireNonNull(errorCode, "errorCode");
        this.retryable = retryable;
        this.userMessage = Objects.requireNonNull(userMessage, "userMessage");
        this.suggestion = suggestion;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public Optional<String> getSuggestion() {
        return Optional.ofNullable(suggestion);
    }

    public String getFormattedMessage() {
        // A blank suggestion is treated like a missing one, so a suggestion of only spaces yields
        // just the user message.
        if (suggestion == null || suggestion.isBlank()) {
            return userMessage;
        }
        // A message of "Keyset missing" with the suggestion "Retry" gives "Keyset missing.
        // Suggestion: Retry".
        return userMessage + ". Suggestion: " + suggestion;
    }
}
