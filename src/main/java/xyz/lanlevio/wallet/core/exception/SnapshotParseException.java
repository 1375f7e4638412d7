package xyz.lanlevio.wallet.core.exception;

/**
 * Exception thrown when parsing a wallet snapshot Nostr event fails.
 *
 * <p>This exception is thrown when a wallet snapshot event cannot be parsed
 * into a valid WalletSnapshotEvent, typically due to:</p>
 * <ul>
 *   <li>Invalid JSON in event content</li>
 *   <li>Missing required fields</li>
 *   <li>Invalid field values</li>
 *   <li>NIP-60 schema violations</li>
 * </ul>
 */
public final class SnapshotParseException extends WalletOperationException {

    /**
     * Public so callers can tell snapshot failures from history failures by code alone.
     */
    public static final String ERROR_CODE = "SNAPSHOT_PARSE_FAILED";
    private static final String DEFAULT_SUGGESTION =
            "Verify the event content follows the NIP-60 schema and version is supported";

    /**
     * Creates a new SnapshotParseException with details about the parsing failure.
     *
     * @param details specific information about what caused the failure
     */
    public SnapshotParseException(String details) {
        // Same false flag and fixed message prefix as the history variant, so the two differ only
        // by code and wording.
        super(ERROR_CODE,
                false,
                "Failed to parse wallet snapshot: " + details,
                DEFAULT_SUGGESTION);
    }

    /**
     * Creates a new SnapshotParseException with details and underlying exception.
     *
     * @param details specific information about what caused the failure
     * @param cause the underlying exception
     */
    public SnapshotParseException(String details, Throwable cause) {
        super(ERROR_CODE,
                false,
                "Failed to parse wallet snapshot: " + details,
                DEFAULT_SUGGESTION,
                cause);
    }
}
