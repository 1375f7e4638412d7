package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Response from encrypt message operation.
 *
 * @param requestId the request ID this responds to
 * @param success whether encryption succeeded
 * @param errorMessage error description if not successful
 * @param ciphertext encrypted message content (only if success=true)
 * @param version encryption version used (NIP-04 or NIP-44)
 */
public record EncryptMessageResponse(
        String requestId,
        boolean success,
        String errorMessage,
        String ciphertext,
        int version
) implements IdentityMessage {

    /**
     * Creates a successful encryption response.
     *
     * @param requestId the request ID
     * @param ciphertext encrypted message content
     * @param version encryption version (4 or 44)
     * @return a successful response
     */
    public static EncryptMessageResponse success(String requestId, String ciphertext, int version) {
        // Version validity is checked in the compact constructor; for example, 3 throws
        // IllegalArgumentException.
        return new EncryptMessageResponse(requestId, true, null, ciphertext, version);
    }

    /**
     * Creates a successful NIP-44 encryption response.
     *
     * @param requestId the request ID
     * @param ciphertext encrypted message content
     * @return a successful response
     */
    public static EncryptMessageResponse successNip44(String requestId, String ciphertext) {
        return success(requestId, ciphertext, 44);
    }

    /**
     * Creates a failure response.
     *
     * @param requestId the request ID
     * @param errorMessage error description
     * @return a failure response
     */
    public static EncryptMessageResponse failure(String requestId, String errorMessage) {
        // Version 0 is used only for failures, because success requires 4 or 44.
        return new EncryptMessageResponse(requestId, false, errorMessage, null, 0);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId cannot be null or blank</li>
     *   <li>If success=true, ciphertext must be non-null/non-blank and version must be 4 or 44</li>
     *   <li>If success=false, errorMessage must be non-null and non-blank</li>
     * </ul>
     */
    public EncryptMessageResponse {
        Objects.requireNonNull(requestId, "requestId cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }

        // A successful encryption must carry non-blank ciphertext, so a blank result cannot be
        // reported as success.
        if (success) {
            if (ciphertext == null || ciphertext.isBlank()) {
                throw new IllegalArgumentException("ciphertext must be provided when success is true");
            }
            if (version != 4 && version != 44) {
                throw new IllegalArgumentException("version must be 4 (NIP-04) or 44 (NIP-44) when success is true");
            }
        }

        // On failure, ciphertext and version are not checked here.
        if (!success && (errorMessage == null || errorMessage.isBlank())) {
            throw new IllegalArgumentException("errorMessage should be provided when success is false");
        }
    }
}
