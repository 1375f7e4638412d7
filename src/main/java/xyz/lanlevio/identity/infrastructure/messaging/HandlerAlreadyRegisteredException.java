package xyz.lanlevio.identity.infrastructure.messaging;

/**
 * Thrown when a handler is subscribed for a message type that already has one.
 */
public class HandlerAlreadyRegisteredException extends RuntimeException {

    private final Class<?> messageType;

    public HandlerAlreadyRegisteredException(Class<?> messageType) {
        // The message shows only the simple class name; getMessageType returns the full Class for
        // callers that need it.
        super("A handler is already registered for message type: " + messageType.getSimpleName());
        this.messageType = messageType;
    }

    public Class<?> getMessageType() {
        return messageType;
    }
}
