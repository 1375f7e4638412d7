package xyz.lanlevio.wallet.core.exception;

/**
 * Exception thrown when proof import operations fail.
 * <p>
 * <strong>User Action Required:</strong> Review the error message and follow the suggested remediation steps.
 * Common causes include storage failures, invalid token data, or decoding errors.
 * <p>
 * Preserves original exception as cause for debugging.
 */
public final class ProofImportException extends WalletOperationException {

    /**
     * Used by the constructors without a suggestion, so a missing suggestion is treated as a
     * storage failure.
     */
    private static final String DEFAULT_STORAGE_SUGGESTION =
        "Check available disk space and file permissions. " +
        "If the error persists, try restarting the wallet.";

    private static final String DEFAULT_INVALID_DATA_SUGGESTION =
        "Verify the token is valid and complete. " +
        "Ensure you copied the entire token string without modifications.";

    private static final String DEFAULT_DECODE_SUGGESTION =
        "Ensure the token format is correct (should start with 'cashuA'). " +
        "If you received this token from someone else, ask them to re-send it.";

    /**
     * Creates a new ProofImportException with suggestion and cause.
     *
     * @param userMessage A clear error message for the user
     * @param suggestion Specific steps the user can take to remedy the issue
     * @param cause The underlying cause
     */
    public ProofImportException(String userMessage, String suggestion, Throwable cause) {
        // Every constructor marks import failures non-retryable, including storage errors.
        super("PROOF_IMPORT_FAILED", false, userMessage, suggestion, cause);
    }

    /**
     * Creates a new ProofImportException with suggestion.
     *
     * @param userMessage A clear error message for the user
     * @param suggestion Specific steps the user can take to remedy the issue
     */
    public ProofImportException(String userMessage, String suggestion) {
        super("PROOF_IMPORT_FAILED", false, userMessage, suggestion);
    }

    /**
     * Creates a new ProofImportException with default storage suggestion and cause.
     *
     * @param userMessage A clear error message for the user
     * @param cause The underlying cause
     */
    public ProofImportException(String userMessage, Throwable cause) {
        // This overload and forStorageFailure produce the same suggestion; the factory also builds
        // the message from the mint URL.
        super("PROOF_IMPORT_FAILED", false, userMessage, DEFAULT_STORAGE_SUGGESTION, cause);
    }

    /**
     * Creates a new ProofImportException with default storage suggestion.
     *
     * @param userMessage A clear error message for the user
     */
    public ProofImportException(String userMessage) {
        super("PROOF_IMPORT_FAILED", false, userMessage, DEFAULT_STORAGE_SUGGESTION);
    }

    /**
     * Factory method for proof storage failures.
     *
     * @param mintUrl The mint URL that issued the proofs
     * @param cause The underlying storage error
     * @return A new ProofImportException with storage failure message
     */
    public static ProofImportException forStorageFailure(String mintUrl, Throwable cause) {
        return new ProofImportException(
            "Failed to persist proofs imported from " + mintUrl,
            DEFAULT_STORAGE_SUGGESTION,
            cause
        );
    }

    /**
     * Factory method for invalid import data.
     *
     * @param mintUrl The mint URL
     * @return A new ProofImportException for invalid data
     */
    public static ProofImportException forInvalidData(String mintUrl) {
        return new ProofImportException(
            "Invalid proof import data received from " + mintUrl,
            DEFAULT_INVALID_DATA_SUGGESTION
        );
    }

    /**
     * Factory method for token decoding failures.
     *
     * @param error The decoding error message
     * @return A new ProofImportException for decoding failure
     */
    public static ProofImportException forDecodingFailure(String error) {
        // The raw decoding error is placed in the user-facing message verbatim.
        return new ProofImportException(
            "Failed to decode token payload: " + error,
            DEFAULT_DECODE_SUGGESTION
        );
    }
}
