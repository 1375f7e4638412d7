package xyz.lanlevio.messaging.messages;

import java.util.List;
import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Request to sign a Nostr event.
 *
 * <p>The plugin sends the unsigned parts of a NIP-01 event; the identity service fills in the
 * public key, computes the event ID and signs it with the key the token grants access to.
 *
 * @param requestId unique request identifier
 * @param authToken authentication token
 * @param kind event kind
 * @param content event content
 * @param tags event tags, each tag a list of strings (e.g. [["p", "&lt;pubkey&gt;"]])
 * @param createdAt event timestamp in seconds since the epoch
 * @see SignEventResponse
 */
public record SignEventRequest(
        String requestId,
        String authToken,
        int kind,
        String content,
        List<List<String>> tags,
        long createdAt
) implements IdentityMessage {

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId and authToken cannot be null or blank</li>
     * </ul>
     */
    public SignEventRequest {
        // Null checks run before isBlank, so null gives NullPointerException and blank gives
        // IllegalArgumentException. kind, content, tags and createdAt are not checked, so a null
        // content or tags list gets through construction.
        Objects.requireNonNull(requestId, "requestId cannot be null");
        Objects.requireNonNull(authToken, "authToken cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }
        if (authToken.isBlank()) {
            throw new IllegalArgumentException("authToken cannot be blank");
        }
    }
}
