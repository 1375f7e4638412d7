package xyz.lanlevio.identity.infrastructure.messaging;

/**
 * Thrown when a message cannot be sent, e.g. because no handler is registered for its type.
 */
public class MessageSendException extends RuntimeException {

    /**
     * The underlying failure travels as the cause so callers can inspect it.
     */
    public MessageSendException(String message, Throwable cause) {
        super(message, cause);
    }
}
