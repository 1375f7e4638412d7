package xyz.lanlevio.messaging.contracts;

/**
 * Server side of the identity message channel.
 *
 * <p>Handlers are registered per request message type; a message sent by a
 * {@link MessageClient} is dispatched to the handler registered for its type.
 *
 * @see MessageHandler
 */
public interface MessageServer {

    /**
     * Registers a handler for the request type it reports through
     * {@link MessageHandler#getRequestType()}.
     *
     * @param handler the handler to register
     * @param <REQ>   the request type
     * @param <RES>   the response type
     */
    <REQ extends IdentityMessage, RES extends IdentityMessage> void subscribe(MessageHandler<REQ, RES> handler);

    /**
     * Removes a previously registered handler.
     *
     * @param handler the handler to remove
     * @param <REQ>   the request type
     * @param <RES>   the response type
     */
    <REQ extends IdentityMessage, RES extends IdentityMessage> void unsubscribe(MessageHandler<REQ, RES> handler);
}
