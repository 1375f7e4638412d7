package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Response containing signed event result.
 *
 * <p>This response is sent back to the plugin after signing. If successful, contains
 * the cryptographic signature and event ID.
 *
 * <p><strong>Invariants:</strong>
 * <ul>
 *   <li>requestId matches the corresponding request</li>
 *   <li>success=true indicates successful signing</li>
 *   <li>If success=true, eventId, signature, and pubkey are present</li>
 *   <li>If success=false, errorMessage contains failure reason</li>
 * </ul>
 *
 * <p><strong>Security:</strong> Private keys are never returned. Only the resulting
 * cryptographic signature is transmitted back to the plugin.
 *
 * @param requestId the request ID this responds to
 * @param success whether signing succeeded
 * @param errorMessage error description if success=false
 * @param eventId the signed event ID if success=true
 * @param signature the event signature if success=true
 * @param pubkey the signing public key if success=true
 * @see SignEventRequest
 */
public record SignEventResponse(
        String requestId,
        boolean success,
        String errorMessage,
        String eventId,
        String signature,
        String pubkey
) implements IdentityMessage {

    /**
     * Creates a successful signing response.
     *
     * @param requestId the request ID
     * @param eventId the signed event ID
     * @param signature the cryptographic signature
     * @param pubkey the signing public key
     * @return a successful response
     * @throws NullPointerException if requestId is null
     * @throws IllegalArgumentException if requestId is blank or any other parameter is null or blank
     */
    public static SignEventResponse success(String requestId, String eventId, String signature, String pubkey) {
        // All three signing fields are checked in the compact constructor, so a partial result
        // cannot be built as success.
        return new SignEventResponse(requestId, true, null, eventId, signature, pubkey);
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
    public static SignEventResponse failure(String requestId, String errorMessage) {
        // All signing fields are null on failure; callers must check success before reading them.
        return new SignEventResponse(requestId, false, errorMessage, null, null, null);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId cannot be null or blank</li>
     *   <li>If success=true, eventId, signature, and pubkey must be non-null and non-blank</li>
     *   <li>If success=false, errorMessage must be non-null and non-blank</li>
     * </ul>
     */
    public SignEventResponse {
        Objects.requireNonNull(requestId, "requestId cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }

        // Fields are checked in order, so the first missing one names the exception.
        if (success) {
            if (eventId == null || eventId.isBlank()) {
                throw new IllegalArgumentException("eventId must be provided when success is true");
            }
            if (signature == null || signature.isBlank()) {
                throw new IllegalArgumentException("signature must be provided when success is true");
            }
            if (pubkey == null || pubkey.isBlank()) {
                throw new IllegalArgumentException("pubkey must be provided when success is true");
            }
        }

        // On failure, the signing fields are not checked and may hold values.
        if (!success && (errorMessage == null || errorMessage.isBlank())) {
            throw new IllegalArgumentException("errorMessage should be provided when success is false");
        }
    }
}
