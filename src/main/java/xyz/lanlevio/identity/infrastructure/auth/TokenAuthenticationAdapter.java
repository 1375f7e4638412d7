package xyz.lanlevio.identity.infrastructure.auth;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Authenticates message-bus callers by their access token.
 *
 * <p>A token is accepted when the {@link TokenPort} knows it and it is valid (not revoked, not
 * expired, usage limit not reached). The subject of a token is the client it was issued to.
 * A lookup that fails is treated as an invalid token.
 */
public class TokenAuthenticationAdapter implements AuthenticationPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthenticationAdapter.class);

    private final TokenPort tokenPort;

    public TokenAuthenticationAdapter(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    @Override
    public boolean validateToken(String token) {
        // Null or blank tokens are rejected without asking the token port.
        if (token == null || token.isBlank()) {
            return false;
        }
        try {
            // join blocks the calling thread until the port answers. A failed future surfaces as
            // an unchecked exception, which is caught below and counted as an invalid token.
            return tokenPort.validateToken(token).join();
        } catch (RuntimeException e) {
            // Only the error message is logged, never the token itself.
            LOGGER.warn("token_authentication validate_failed error={}", e.getMessage());
            return false;
        }
    }

    @Override
    public Optional<String> getSubject(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        try {
            // An unknown token yields an empty result, the same as a failed lookup.
            return tokenPort.findByToken(token).join().map(AccessToken::getClientName);
        } catch (RuntimeException e) {
            LOGGER.warn("token_authentication subject_lookup_failed error={}", e.getMessage());
            return Optional.empty();
        }
    }
}
