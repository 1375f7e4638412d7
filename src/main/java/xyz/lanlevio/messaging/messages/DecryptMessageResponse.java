package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Response from decrypt message operation.
 *
 * @param requestId the request ID this responds to
 * @param success whether decryption succeeded
 * @param errorMessage error description if not successful
 * @param plaintext decrypted message content (only if success=true)
 * @param version encryption version used (NIP-04 or NIP-44)
 */
public record DecryptMessageResponse(
        String requestId,
        boolean success,
        String errorMessage,
        String plaintext,
        int version
) implements IdentityMessage {

    /**
     * Creates a successful decryption response.
     *
     * @param requestId the request ID
     * @param plaintext decrypted message content
     * @param version encryption version (4 or 44)
     * @return a successful response
     */
    public static DecryptMessageResponse success(String requestId, String plaintext, int version) {
        // Version validity is checked in the compact constructor; for example, 3 throws
        // IllegalArgumentException.
        return new DecryptMessageResponse(requestId, true, null, plaintext, version);
    }

    /**
     * Creates a successful NIP-44 decryption response.
     *
     * @param requestId the request ID
     * @param plaintext decrypted message content
     * @return a successful response
     */
    public static DecryptMessageResponse successNip44(String requestId, String plaintext) {
        return success(requestId, plaintext, 44);
    }

    /**
     * Creates a failure response.
     *
     * @param requestId the request ID
     * @param errorMessage error description
     * @return a failure response
     */
    public static DecryptMessageResponse failure(String requestId, String errorMessage) {
        // Version 0 is used only for failures, because success requires 4 or 44.
        return new DecryptMessageResponse(requestId, false, errorMessage, null, 0);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId cannot be null or blank</li>
     *   <li>If success=true, plaintext must be non-null and version must be 4 or 44</li>
     *   <li>If success=false, errorMessage must be non-null and non-blank</li>
     * </ul>
     */
    public DecryptMessageResponse {
        Objects.requireNonNull(requestId, "requestId cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }

        // For success, plaintext may be empty or blank, unlike ciphertext in
        // EncryptMessageResponse. errorMessage is not required to be null.
        if (success) {
            if (plaintext == null) {
                throw new IllegalArgumentException("plaintext must be provided when success is true");
            }
            if (version != 4 && version != 44) {
                throw new IllegalArgumentException("version must be 4 (NIP-04) or 44 (NIP-44) when success is true");
            }
        }

        // On failure, plaintext and version are not checked, so the canonical constructor accepts
        // any values for them.
        if (!success && (errorMessage == null || errorMessage.isBlank())) {
            throw new IllegalArgumentException("errorMessage should be provided when success is false");
        }
    }
}
