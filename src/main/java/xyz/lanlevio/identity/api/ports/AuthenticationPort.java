package xyz.lanlevio.identity.api.ports;

import java.util.Optional;

/**
 * Port for authenticating the callers of the identity message bus by their token.
 */
public interface AuthenticationPort {

    /**
     * @param token the token sent with a request
     * @return true if the token is known and valid
     */
    boolean validateToken(String token);

    /**
     * Returns the subject the token was issued to (the client, e.g. a plugin name).
     *
     * @param token the token sent with a request
     * @return the subject, or empty if the token is unknown
     */
    Optional<String> getSubject(String token);
}
