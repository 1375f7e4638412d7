package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Request to decrypt a Nostr message.
 *
 * <p>Supports both NIP-04 and NIP-44 decryption.
 *
 * @param requestId unique request identifier
 * @param authToken authentication token
 * @param ciphertext encrypted message content
 * @param senderPubkey sender's public key
 */
public record DecryptMessageRequest(
        String requestId,
        String authToken,
        String ciphertext,
        String senderPubkey
) implements IdentityMessage {

    /**
     * Creates a request to decrypt a message (NIP-04 or NIP-44).
     *
     * @param requestId unique request identifier
     * @param authToken authentication token
     * @param ciphertext encrypted message content
     * @param senderPubkey sender's public key
     * @return a new decrypt message request
     */
    public static DecryptMessageRequest create(String requestId, String authToken,
                                               String ciphertext, String senderPubkey) {
        // A thin wrapper over the canonical constructor; validation happens there.
        return new DecryptMessageRequest(requestId, authToken, ciphertext, senderPubkey);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId, authToken, ciphertext, senderPubkey cannot be null</li>
     *   <li>requestId, authToken, ciphertext, senderPubkey cannot be blank</li>
     * </ul>
     */
    public DecryptMessageRequest {
        // The null checks come first so that the isBlank calls below cannot throw
        // NullPointerException.
        Objects.requireNonNull(requestId, "requestId cannot be null");
        Objects.requireNonNull(authToken, "authToken cannot be null");
        Objects.requireNonNull(ciphertext, "ciphertext cannot be null");
        Objects.requireNonNull(senderPubkey, "senderPubkey cannot be null");

        // Blank covers whitespace-only values, for example "  ", as well as the empty string.
        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }
        if (authToken.isBlank()) {
            throw new IllegalArgumentException("authToken cannot be blank");
        }
        // Unlike EncryptMessageRequest, an empty payload is rejected here.
        if (ciphertext.isBlank()) {
            throw new IllegalArgumentException("ciphertext cannot be blank");
        }
        if (senderPubkey.isBlank()) {
            throw new IllegalArgumentException("senderPubkey cannot be blank");
        }
    }
}
