package xyz.lanlevio.messaging.contracts;

/**
 * Marker contract for every message exchanged between a plugin and the identity service.
 *
 * <p>Requests and responses are immutable records. Each carries the request ID that ties a
 * response to the request it answers.
 *
 * @see MessageClient
 * @see MessageServer
 */
public interface IdentityMessage {

    /**
     * Returns the request identifier shared by a request and its response.
     *
     * @return the request ID
     */
    String requestId();
}
