package xyz.lanlevio.wallet.core.exception;

/**
 * Exception thrown when DLEQ (Discrete Log Equality) proof verification fails.
 * <p>
 * This exception indicates that the proof validating that a token
 * was signed by the mint has failed verification. This could indicate:
 * <ul>
 *   <li>The token was tampered with after being issued by the mint</li>
 *   <li>The DLEQ proof was corrupted during transmission</li>
 *   <li>The mint is malicious or compromised</li>
 *   <li>The token was created with incorrect cryptographic parameters</li>
 * </ul>
 */
public final class DLEQVerificationException extends WalletOperationException {

    /**
     * Used whenever a caller supplies no suggestion of its own.
     */
    private static final String DEFAULT_SUGGESTION =
            "The token may have been tampered with or the mint's signature is invalid. "
                    + "Request a fresh token from the sender or verify the mint is trustworthy.";

    /**
     * Paired with forMissingBlindingFactor.
     */
    private static final String MISSING_BLINDING_FACTOR_SUGGESTION =
            "The token is missing the blinding factor required for offline verification. "
                    + "Ask the sender to include DLEQ proofs when creating the token.";

    /**
     * Paired with forKeysetNotFound.
     */
    private static final String KEYSET_NOT_FOUND_SUGGESTION =
            "The mint's keyset could not be retrieved for verification. "
                    + "Ensure the mint is reachable or try again later.";

    /**
     * Creates a new DLEQ verification exception with a user message.
     *
     * @param userMessage Human-readable explanation of the verification failure
     */
    public DLEQVerificationException(String userMessage) {
        // Every constructor uses the same error code and marks the failure non-retryable,
        // including keyset lookups.
        super("DLEQ_VERIFICATION_FAILED", false, userMessage, DEFAULT_SUGGESTION);
    }

    /**
     * Creates a new DLEQ verification exception with a user message and underlying cause.
     *
     * @param userMessage Human-readable explanation of the verification failure
     * @param cause The underlying exception that caused the verification failure
     */
    public DLEQVerificationException(String userMessage, Throwable cause) {
        // The cause is kept for diagnosis; the user message stays the exception's message.
        super("DLEQ_VERIFICATION_FAILED", false, userMessage, DEFAULT_SUGGESTION, cause);
    }

    /**
     * Creates a new DLEQ verification exception with a custom suggestion.
     *
     * @param userMessage Human-readable explanation of the verification failure
     * @param suggestion Specific actionable advice for the user
     */
    public DLEQVerificationException(String userMessage, String suggestion) {
        // A null suggestion here is allowed; getFormattedMessage then shows only the message.
        super("DLEQ_VERIFICATION_FAILED", false, userMessage, suggestion);
    }

    /**
     * Creates a new DLEQ verification exception with a custom suggestion and cause.
     *
     * @param userMessage Human-readable explanation of the verification failure
     * @param suggestion Specific actionable advice for the user
     * @param cause The underlying exception that caused the verification failure
     */
    public DLEQVerificationException(String userMessage, String suggestion, Throwable cause) {
        // Overload order matters: with a String second argument this constructor or the suggestion
        // one is chosen, not the cause one.
        super("DLEQ_VERIFICATION_FAILED", false, userMessage, suggestion, cause);
    }

    /**
     * Creates a DLEQ verification exception for an invalid proof.
     *
     * @param keysetId The keyset ID of the proof that failed verification
     * @param amount The amount of the proof that failed verification
     * @return A new DLEQVerificationException
     */
    public static DLEQVerificationException forInvalidProof(String keysetId, int amount) {
        // Keeps the default suggestion; message reads e.g. "DLEQ verification failed for proof
        // (keyset=abc, amount=8)".
        return new DLEQVerificationException(
                String.format("DLEQ verification failed for proof (keyset=%s, amount=%d)", keysetId, amount)
        );
    }

    /**
     * Creates a DLEQ verification exception for a missing blinding factor.
     *
     * @param keysetId The keyset ID of the proof
     * @return A new DLEQVerificationException with MISSING_BLINDING_FACTOR_SUGGESTION
     */
    public static DLEQVerificationException forMissingBlindingFactor(String keysetId) {
        // Uses the suggestion asking the sender to include DLEQ proofs.
        return new DLEQVerificationException(
                String.format("DLEQ proof missing blinding factor for Carol verification (keyset=%s)", keysetId),
                MISSING_BLINDING_FACTOR_SUGGESTION
        );
    }

    /**
     * Creates a DLEQ verification exception for a keyset that cannot be retrieved.
     *
     * @param mintUrl The URL of the mint
     * @param keysetId The keyset ID that could not be retrieved
     * @param cause The underlying exception
     * @return A new DLEQVerificationException with KEYSET_NOT_FOUND_SUGGESTION
     */
    public static DLEQVerificationException forKeysetNotFound(String mintUrl, String keysetId, Throwable cause) {
        // Keyset id comes before the mint URL in the message, the reverse of the parameter order.
        return new DLEQVerificationException(
                String.format("Cannot retrieve keyset %s from mint %s for DLEQ verification", keysetId, mintUrl),
                KEYSET_NOT_FOUND_SUGGESTION,
                cause
        );
    }

    /**
     * Creates a DLEQ verification exception for cryptographic failure.
     *
     * @param message Description of the cryptographic failure
     * @param cause The underlying exception
     * @return A new DLEQVerificationException with DEFAULT_SUGGESTION
     */
    public static DLEQVerificationException forCryptoFailure(String message, Throwable cause) {
        // Message is prefixed, so "bad point" becomes "DLEQ cryptographic verification failed: bad
        // point".
        return new DLEQVerificationException(
                "DLEQ cryptographic verification failed: " + message,
                DEFAULT_SUGGESTION,
                cause
        );
    }
}
