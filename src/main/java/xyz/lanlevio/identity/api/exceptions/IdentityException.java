package xyz.lanlevio.identity.api.exceptions;

/**
 * Base exception for identity operations.
 *
 * <p>Unchecked, so it can be thrown from the stages of a {@code CompletableFuture} chain.
 */
public class IdentityException extends RuntimeException {

    public IdentityException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays attached.
     */
    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }
}
