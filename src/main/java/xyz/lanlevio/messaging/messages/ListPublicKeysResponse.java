package xyz.lanlevio.messaging.messages;

import java.util.List;
import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Response containing list of public keys available to a plugin.
 *
 * <p>This response is sent back to plugins when they request available keys.
 * The response includes the list of public keys with their labels and metadata,
 * but <strong>never includes private keys or mnemonics</strong>.
 *
 * <p><strong>Invariants:</strong>
 * <ul>
 *   <li>requestId matches the corresponding request</li>
 *   <li>success=true indicates successful retrieval</li>
 *   <li>If success=true, publicKeys list is provided (may be empty)</li>
 *   <li>If success=false, errorMessage contains failure reason</li>
 * </ul>
 *
 * <p><strong>Security:</strong> Only public keys are returned - NO private keys or mnemonics.
 *
 * @param requestId the request ID this responds to
 * @param success whether the request succeeded
 * @param errorMessage error description if failure
 * @param publicKeys the list of available public keys (only if success=true)
 * @see ListPublicKeysRequest
 * @see PublicKeyInfo
 */
public record ListPublicKeysResponse(
        String requestId,
        boolean success,
        String errorMessage,
        List<PublicKeyInfo> publicKeys
) implements IdentityMessage {

    /**
     * Creates a successful response with public keys.
     *
     * @param requestId the request ID
     * @param publicKeys the list of public keys (may be empty)
     * @return a successful response
     * @throws NullPointerException if requestId or publicKeys is null
     * @throws IllegalArgumentException if requestId is blank
     */
    public static ListPublicKeysResponse success(String requestId, List<PublicKeyInfo> publicKeys) {
        // The list is copied in the constructor, so later changes to the caller's list do not
        // reach the response.
        return new ListPublicKeysResponse(requestId, true, null, publicKeys);
    }

    /**
     * Creates a successful response with empty list.
     *
     * @param requestId the request ID
     * @return a successful response with empty list
     * @throws NullPointerException if requestId is null
     * @throws IllegalArgumentException if requestId is blank
     */
    public static ListPublicKeysResponse empty(String requestId) {
        // List.of() is already immutable; the copy step still runs.
        return success(requestId, List.of());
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
    public static ListPublicKeysResponse failure(String requestId, String errorMessage) {
        // A failure carries a null list, so readers must check success before using publicKeys.
        return new ListPublicKeysResponse(requestId, false, errorMessage, null);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId cannot be null or blank</li>
     *   <li>If success=true, publicKeys cannot be null (may be empty)</li>
     *   <li>If success=false, errorMessage must be non-null and non-blank</li>
     * </ul>
     */
    public ListPublicKeysResponse {
        Objects.requireNonNull(requestId, "requestId cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }

        if (success) {
            // Null must be rejected first, because List.copyOf also throws on a null list and on
            // null elements.
            Objects.requireNonNull(publicKeys, "publicKeys must be provided when success is true");
            // Defensive copy to prevent external modification
            publicKeys = List.copyOf(publicKeys);
        }

        // Failure responses skip the copy, so a non-null list passed with success=false is stored
        // as it was given.
        if (!success && (errorMessage == null || errorMessage.isBlank())) {
            throw new IllegalArgumentException("errorMessage should be provided when success is false");
        }
    }
}
