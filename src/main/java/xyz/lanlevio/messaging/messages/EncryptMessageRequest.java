package xyz.lanlevio.messaging.messages;

import java.util.Objects;

import xyz.lanlevio.messaging.contracts.IdentityMessage;

/**
 * Request to encrypt a Nostr message.
 *
 * <p>Supports both NIP-04 and NIP-44 encryption.
 *
 * @param requestId unique request identifier
 * @param authToken authentication token
 * @param plaintext message to encrypt
 * @param recipientPubkey recipient's public key
 */
public record EncryptMessageRequest(
        String requestId,
        String authToken,
        String plaintext,
        String recipientPubkey
) implements IdentityMessage {

    /**
     * Creates a request to encrypt a message (NIP-04 or NIP-44).
     *
     * @param requestId unique request identifier
     * @param authToken authentication token
     * @param plaintext message to encrypt
     * @param recipientPubkey recipient's public key
     * @return a new encrypt message request
     */
    public static EncryptMessageRequest create(String requestId, String authToken,
                                               String plaintext, String recipientPubkey) {
        // A thin wrapper over the canonical constructor; validation happens there.
        return new EncryptMessageRequest(requestId, authToken, plaintext, recipientPubkey);
    }

    /**
     * Validates the components.
     *
     * <p><strong>Invariants:</strong>
     * <ul>
     *   <li>requestId, authToken, plaintext, recipientPubkey cannot be null</li>
     *   <li>requestId, authToken, recipientPubkey cannot be blank</li>
     *   <li>plaintext may be empty or blank</li>
     * </ul>
     */
    public EncryptMessageRequest {
        // Null is rejected for all four fields, but the blank checks skip plaintext.
        Objects.requireNonNull(requestId, "requestId cannot be null");
        Objects.requireNonNull(authToken, "authToken cannot be null");
        Objects.requireNonNull(plaintext, "plaintext cannot be null");
        Objects.requireNonNull(recipientPubkey, "recipientPubkey cannot be null");

        if (requestId.isBlank()) {
            throw new IllegalArgumentException("requestId cannot be blank");
        }
        if (authToken.isBlank()) {
            throw new IllegalArgumentException("authToken cannot be blank");
        }
        // An empty plaintext such as "" is accepted, so encrypting an empty message stays valid.
        if (recipientPubkey.isBlank()) {
            throw new IllegalArgumentException("recipientPubkey cannot be blank");
        }
        // Note: plaintext may be empty
    }
}
