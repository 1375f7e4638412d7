package xyz.lanlevio.wallet.core.exception;

/**
 * Exception thrown when parsing wallet history events fails.
 * <p>
 * This exception is thrown when a Nostr event cannot be parsed into a valid
 * WalletHistoryEvent (e.g., JSON parsing failure, schema validation failure,
 * or unsupported history version).
 */
public final class HistoryParseException extends WalletOperationException {

    /**
     * Public so callers can match on the code instead of parsing the message text.
     */
    public static final String ERROR_CODE = "HISTORY_PARSE_FAILED";

    private static final String DEFAULT_SUGGESTION =
            "Verify the event content follows the NIP-61 schema and version is supported";

    /**
     * Creates a new HistoryParseException with details about the parsing failure.
     *
     * @param details specific details about why parsing failed
     */
    public HistoryParseException(String details) {
        // The false flag passed to the parent is shared by both constructors, so every history
        // parse failure is reported the same way whatever the details say.
        super(ERROR_CODE,
                false,
                "Failed to parse wallet history: " + details,
                DEFAULT_SUGGESTION);
    }

    /**
     * Creates a new HistoryParseException with details and underlying exception.
     *
     * @param details specific details about why parsing failed
     * @param cause   underlying exception that caused the parsing failure
     */
    public HistoryParseException(String details, Throwable cause) {
        super(ERROR_CODE,
                false,
                "Failed to parse wallet history: " + details,
                DEFAULT_SUGGESTION,
                cause);
    }
}
