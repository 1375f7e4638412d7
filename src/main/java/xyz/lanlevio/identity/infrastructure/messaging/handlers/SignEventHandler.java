package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import java.util.List;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;

/**
 * Handler for signing Nostr events via message bus.
 *
 * <p>Validates the authentication token of the request, then signs the event with the
 * bunker key the token grants access to and returns the event ID, signature and public key.
 */
public class SignEventHandler implements MessageHandler<SignEventRequest, SignEventResponse> {

    private static final Logger log = LoggerFactory.getLogger(SignEventHandler.class);

    private final AuthenticationPort authenticationPort;
    private final TokenPort tokenPort;
    private final BunkerIdentityRepository identityRepository;
    private final SigningPort signingPort;

    /**
     * Creates a new SignEventHandler.
     *
     * @param authenticationPort the authentication port for token validation
     * @param tokenPort          the token port, to find the key a token grants access to
     * @param identityRepository the repository of bunker identities
     * @param signingPort        the signing port that signs with the bunker key
     * @throws IllegalArgumentException if any argument is null
     */
    public SignEventHandler(AuthenticationPort authenticationPort, TokenPort tokenPort,
                            BunkerIdentityRepository identityRepository, SigningPort signingPort) {
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }
        if (tokenPort == null || identityRepository == null || signingPort == null) {
            throw new IllegalArgumentException("tokenPort, identityRepository and signingPort cannot be null");
        }
        this.authenticationPort = authenticationPort;
        this.tokenPort = tokenPort;
        this.identityRepository = identityRepository;
        this.signingPort = signingPort;
    }

    /**
     * An invalid token fails first. A valid token is resolved to its bunker key; an unknown or
     * locked key, or a signing error, gives a failure response, never an exception.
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

        try {
            AccessToken token = tokenPort.findByToken(authToken).join()
                    .orElseThrow(() -> new IllegalStateException("Token not found"));
            BunkerIdentity identity = identityRepository.findByKeyName(token.getKeyName()).join()
                    .orElseThrow(() -> new IllegalStateException(
                            "Bunker identity with key name '" + token.getKeyName() + "' not found"));
            if (identity.isLocked()) {
                log.warn("sign_event_handler_rejected request_id={} key_name={} reason=identity_locked",
                        request.requestId(), identity.getKeyName());
                return SignEventResponse.failure(request.requestId(),
                        "Identity '" + identity.getKeyName() + "' is locked");
            }

            List<NostrEvent.Tag> tags = request.tags().stream()
                    .map(tag -> new NostrEvent.Tag(tag.toArray(String[]::new)))
                    .toList();
            NostrEvent event = new NostrEvent(request.kind(), request.content(), tags, request.createdAt());

            SigningPort.SignedEventResult result = signingPort.signEvent(identity, event).join();

            log.info("sign_event_handler_signed request_id={} plugin_name={} key_name={} kind={} event_id={}",
                    request.requestId(), pluginName, identity.getKeyName(), request.kind(), result.eventId());

            return SignEventResponse.success(request.requestId(), result.eventId(), result.signature(),
                    identity.getPublicKey().toHex());
        } catch (RuntimeException e) {
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            log.error("sign_event_handler_failed request_id={} plugin_name={} kind={} error={}",
                    request.requestId(), pluginName, request.kind(), cause.getMessage());
            return SignEventResponse.failure(request.requestId(), "Failed to sign event: " + cause.getMessage());
        }
    }

    @Override
    public Class<SignEventRequest> getRequestType() {
        return SignEventRequest.class;
    }
}
