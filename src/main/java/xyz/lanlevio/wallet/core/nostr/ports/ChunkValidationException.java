/*
 * Unchecked exception for failed chunk validation; only the result-taking constructor keeps a
 * ChunkValidationResult, whose error message becomes the exception message.
 */
package xyz.lanlevio.wallet.core.nostr.ports;

/**
 * Exception thrown when chunk validation fails during reassembly.
 */
public class ChunkValidationException extends RuntimeException {

    private final ChunkValidationResult validationResult;

    public ChunkValidationException(String message) {
        super(message);
        this.validationResult = null;
    }

    public ChunkValidationException(String message, Throwable cause) {
        super(message, cause);
        this.validationResult = null;
    }

    public ChunkValidationException(ChunkValidationResult result) {
        super(result.errorMessage());
        this.validationResult = result;
    }

    /**
     * Null when the exception was built from a message alone or with a cause.
     */
    public ChunkValidationResult getValidationResult() {
        return validationResult;
    }
}
