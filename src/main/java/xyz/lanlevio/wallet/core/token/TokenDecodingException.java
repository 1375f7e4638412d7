package xyz.lanlevio.wallet.core.token;

/**
 * Exception thrown when a Cashu token cannot be encoded or decoded.
 */
public class TokenDecodingException extends Exception {

    /**
     * Used for failures found directly, where there is no exception to wrap.
     */
    public TokenDecodingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying parse or codec failure as the cause.
     */
    public TokenDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
