package xyz.lanlevio.wallet.core.exception;

import java.time.Instant;

/**
 * Thrown when a quote has expired before the operation could be completed.
 * <p>
 * The user-action is clear - request a new quote and complete the payment
 * within the expiration window.
 */
public final class QuoteExpiredException extends WalletOperationException {

    /**
     * This default is used whenever no suggestion is given, regardless of the quote's actual
     * expiry window.
     */
    private static final String DEFAULT_SUGGESTION =
        "Request a new quote and complete the payment within 5 minutes. " +
        "Mint quotes typically expire after 300 seconds of inactivity.";

    private final String reference;
    private final Instant expiredAt;

    /**
     * Creates a new QuoteExpiredException.
     *
     * @param reference The quote ID or reference that expired
     * @param expiredAt The expiration timestamp
     * @param userMessage A clear, non-technical error message for the user
     */
    public QuoteExpiredException(String reference, Instant expiredAt, String userMessage) {
        // Always non-retryable: the same quote cannot succeed once expired, so a new one is
        // needed.
        super("QUOTE_EXPIRED", false, userMessage, DEFAULT_SUGGESTION);
        // Reference and expiredAt are stored as given; either may be null.
        this.reference = reference;
        this.expiredAt = expiredAt;
    }

    /**
     * Creates a new QuoteExpiredException with cause.
     *
     * @param reference The quote ID or reference that expired
     * @param expiredAt The expiration timestamp
     * @param userMessage A clear, non-technical error message for the user
     * @param cause The underlying cause
     */
    public QuoteExpiredException(String reference, Instant expiredAt, String userMessage, Throwable cause) {
        super("QUOTE_EXPIRED", false, userMessage, DEFAULT_SUGGESTION, cause);
        this.reference = reference;
        this.expiredAt = expiredAt;
    }

    /**
     * Creates a new QuoteExpiredException with a custom suggestion.
     *
     * @param reference The quote ID or reference that expired
     * @param expiredAt The expiration timestamp
     * @param userMessage A clear, non-technical error message for the user
     * @param suggestion Specific steps the user can take to remedy the issue
     */
    public QuoteExpiredException(String reference, Instant expiredAt, String userMessage, String suggestion) {
        super("QUOTE_EXPIRED", false, userMessage, suggestion);
        this.reference = reference;
        this.expiredAt = expiredAt;
    }

    /**
     * Creates a new QuoteExpiredException with a custom suggestion and cause.
     *
     * @param reference The quote ID or reference that expired
     * @param expiredAt The expiration timestamp
     * @param userMessage A clear, non-technical error message for the user
     * @param suggestion Specific steps the user can take to remedy the issue
     * @param cause The underlying cause
     */
    public QuoteExpiredException(String reference, Instant expiredAt, String userMessage, String suggestion, Throwable cause) {
        super("QUOTE_EXPIRED", false, userMessage, suggestion, cause);
        this.reference = reference;
        this.expiredAt = expiredAt;
    }

    /**
     * Returns the quote ID or reference that expired.
     *
     * @return The quote reference
     */
    public String getReference() {
        return reference;
    }

    /**
     * Returns the expiration timestamp.
     *
     * @return When the quote expired
     */
    public Instant getExpiredAt() {
        // Returns the supplied timestamp; it is not checked against the current time.
        return expiredAt;
    }
}
