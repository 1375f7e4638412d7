package xyz.lanlevio.messaging.contracts;

import java.lang.reflect.ParameterizedType;

/**
 * Handler for processing messages from clients.
 *
 * <p>This functional interface defines the contract for handling messages received
 * by the message server. Implementations process specific message types and return
 * a response message.
 *
 * <p>Type parameters:
 * <ul>
 *   <li><strong>REQ</strong> - The request message type this handler processes</li>
 *   <li><strong>RES</strong> - The response message type this handler returns</li>
 * </ul>
 *
 * @param <REQ> the request message type
 * @param <RES> the response message type
 * @see MessageServer
 */
@FunctionalInterface
public interface MessageHandler<REQ extends IdentityMessage, RES extends IdentityMessage> {

    /**
     * Handles an incoming message and returns a response.
     *
     * <p>This method is called by the message server when a message of the handled
     * type is received. The implementation should:
     * <ul>
     *   <li>Process the request</li>
     *   <li>Generate an appropriate response (success or error)</li>
     *   <li>Return the response message</li>
     * </ul>
     *
     * <p><strong>Error Handling:</strong> Handlers should catch exceptions and return
     * error responses rather than throwing exceptions. If an exception is thrown, the
     * message server will wrap it in a MessageHandlerException.
     *
     * @param request the incoming request message
     * @return the response message (must not be null)
     * @throws RuntimeException if processing fails (will be wrapped in MessageHandlerException)
     */
    RES handle(REQ request);

    /**
     * Returns the request message type this handler processes.
     *
     * <p>This method is used by the message server to determine which handler to invoke
     * for a given message type. The default implementation reads the first type argument
     * of the first generic interface declared by the implementing class. Implementations
     * whose class does not declare this interface with concrete type arguments, such as
     * lambdas, should override this method to return the request type explicitly:
     * <pre>{@code
     * MessageHandler<ListPublicKeysRequest, ListPublicKeysResponse> handler = new MessageHandler<>() {
     *     @Override
     *     public ListPublicKeysResponse handle(ListPublicKeysRequest request) {
     *         return ListPublicKeysResponse.success(request.requestId(), publicKeys);
     *     }
     *
     *     @Override
     *     public Class<ListPublicKeysRequest> getRequestType() {
     *         return ListPublicKeysRequest.class;
     *     }
     * };
     * }</pre>
     *
     * @return the request message type
     */
    @SuppressWarnings("unchecked")
    default Class<REQ> getRequestType() {
        // Extract the generic type parameter from the interface implementation
        Class<REQ> requestType = (Class<REQ>) ((ParameterizedType) getClass()
                .getGenericInterfaces()[0])
                .getActualTypeArguments()[0];
        // For a class implementing a second interface first, element 0 is that interface, and the
        // returned type is wrong. A class with no generic interface throws ClassCastException
        // here.
        return requestType;
    }
}
