package xyz.lanlevio.messaging.contracts;

import java.util.concurrent.CompletableFuture;

/**
 * Client side of the identity message channel.
 *
 * <p>A client sends a request message and receives the response message produced by the
 * handler registered for the request type on the server side.
 *
 * @see MessageServer
 */
public interface MessageClient {

    /**
     * Sends a message and waits for its response.
     *
     * @param message      the request message
     * @param responseType the expected response type
     * @param <T>          the response type
     * @return the response message
     */
    <T extends IdentityMessage> T sendSync(IdentityMessage message, Class<T> responseType);

    /**
     * Sends a message without blocking the caller.
     *
     * @param message      the request message
     * @param responseType the expected response type
     * @param <T>          the response type
     * @return a future completed with the response message
     */
    <T extends IdentityMessage> CompletableFuture<T> sendAsync(IdentityMessage message, Class<T> responseType);
}
