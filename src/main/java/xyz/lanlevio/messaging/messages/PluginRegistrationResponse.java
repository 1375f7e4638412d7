package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Response to plugin registration request.
 *
 * <p>This response is sent back to the plugin after the registration request
 * is processed. If successful, contains an authentication token for subsequent requests.
 *
 * <p><strong>Invariants:</strong>
 * <ul>
 *   <li>requestId matches the corresponding request</li>
 *   <li>success=true indicates successful registration</li>
 *   <li>If success=true, authToken contains valid token</li>
 *   <li>If success=false, errorMessage contains failure reason</li>
 * </ul>
 *
 * <p><strong>Security:</strong> Authentication token should be treated as secret
 * and never logged or transmitted insecurely.
 *
 * @param requestId the request ID this responds to
 * @param success whether the registration succeeded
 * @param errorMessage error description if success=false
 * @param authToken authentication token if success=true
 * @see PluginRegistrationRequest
 */
public record PluginRegistrationResponse(
        String requestId,
        boolean success,
        String errorMessage,
        String authToken
) implements IdentityMessage {

    /**
     * Creates a successful registration response.
     *
     * @param requestId the request ID
     * @param authToken the authentication token
     * @return a successful response
     * @throws NullPointerException if requestId is null
     * @throws IllegalArgumentException if requestId is blank or authToken is null or blank
     */
    public static PluginRegistrationResponse success(String requestId, String authToken) {
        // A blank or null token makes construction throw, so a successful response always carries
        // a usable token.
        return new PluginRegistrationResponse(requestId, true, null, authToken);
    }

    /**
     * Creates a failure response.
     *
     * @param requestId the request ID
     * @param errorMessage error description
     * @return a failure response
     * @throws NullPointerException if requestId is null
     * @throws IllegalArgumentException if requestId is blank or errorMessage is null or blank
     */
    public static PluginRegistrationResponse failure(String requestId, String errorMessage) {
        // The token is null on failure; callers must check success first.
        return new PluginRegistrationResponse(requestId, false, errorMessage, null);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId cannot be null or blank</li>
     *   <li>If success=true, authToken must be non-null and non-blank</li>
     *   <li>If success=false, errorMessage must be non-null and non-blank</li>
     * </ul>
     */
    public PluginRegistrationResponse {
        Objects.requireNonNull(requestId, "requestId cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }

        // Token presence is enforced only on success; a failure response may still carry a token.
        if (success && (authToken == null || authToken.isBlank())) {
            throw new IllegalArgumentException("authToken must be provided when success is true");
        }

        if (!success && (errorMessage == null || errorMessage.isBlank())) {
            throw new IllegalArgumentException("errorMessage should be provided when success is false");
        }
    }
}
