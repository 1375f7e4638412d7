package xyz.lanlevio.identity.infrastructure.messaging;

/**
 * Thrown when a message handler fails, returns null or returns a response of the wrong type.
 */
public class MessageHandlerException extends RuntimeException {

    /**
     * Message and cause go unchanged to RuntimeException; either may be null.
     */
    public MessageHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
