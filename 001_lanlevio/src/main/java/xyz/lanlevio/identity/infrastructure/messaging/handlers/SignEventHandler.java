package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;

/**
 * Handler for signing Nostr events via message bus.
 *
 * <p>Validates the authentication token of the request. Signing itself is not
 * implemented yet, so authenticated requests receive a failure response.
 */
public class SignEventHandler implements MessageHandler<SignEventRequest, SignEventResponse> {

    private static final Logger log = LoggerFactory.getLogger(SignEventHandler.class);

    private final AuthenticationPort authenticationPort;

    /**
     * Creates a new SignEventHandler.
     *
     * @param authenticationPort the authentication port for token validation
     * @throws IllegalArgumentException if authenticationPort is null
     */
    public SignEventHandler(AuthenticationPort authenticationPort) {
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }
        this.authenticationPort = authenticationPort;
    }

    /**
     * Every path ends in a failure response. An invalid token fails first; a valid token still
     * fails because signing does not take place.
     */
    @Override
    public SignEventResponse handle(SignEventRequest request) {
        // content and tags are read without null checks, so a request with either one null throws
        // here and is wrapped by the bus.
        log.debug("sign_event_handler_request request_id={} kind={} content_length={} tags_count={}",
                request.requestId(), request.kind(), request.content().length(), request.tags().size());

        // Validate authentication token
        String authToken = request.authToken();
        // The token is checked before any other use of the request payload.
        if (!authenticationPort.validateToken(authToken)) {
            log.warn("sign_event_handler_auth_failed request_id={} error=invalid_token", request.requestId());
            return SignEventResponse.failure(request.requestId(), "Invalid authentication token");
        }

        // The subject is used only in logging; a token with no subject is logged as "unknown".
        String pluginName = authenticationPort.getSubject(authToken).orElse("unknown");
        log.debug("sign_event_handler_authenticated request_id={} plugin_name={}", request.requestId(), pluginName);

        // TODO: Implement event signing

        log.warn("sign_event_handler_not_implemented request_id={} plugin_name={} kind={} error=not_yet_implemented",
                request.requestId(), pluginName, request.kind());

        return SignEventResponse.failure(request.requestId(),
                "Event signing not yet fully implemented - infrastructure in place");
    }

    @Override
    public Class<SignEventRequest> getRequestType() {
        return SignEventRequest.class;
    }
}
