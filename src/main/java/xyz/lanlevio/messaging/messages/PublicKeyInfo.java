package xyz.lanlevio.messaging.messages;

import java.util.Objects;

/**
 * Public information about an identity {@code key} available for use by a plugin.
 *
 * <p>This record contains only public information about an identity - it <strong>never
 * includes private keys, mnemonic phrases, or the encrypted payload</strong>.
 *
 * <p><strong>Usage:</strong> This record is used in {@link ListPublicKeysResponse} to return
 * available identities to plugins.
 *
 * @param npub the {@code public key} in npub format (bech32 encoded)
 * @param label a human-readable label for the {@code identity}
 * @param identityId the unique identifier for the {@code identity}
 * @see ListPublicKeysResponse
 * @see ListPublicKeysRequest
 */
public record PublicKeyInfo(
        String npub,
        String label,
        String identityId
) {

    /**
     * Compact constructor with validation.
     *
     * @param npub the {@code public key} in npub format
     * @param label the human-readable label
     * @param identityId the unique {@code identity} identifier
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any parameter is blank
     */
    public PublicKeyInfo {
        // All three fields are required and are checked for null before blankness.
        Objects.requireNonNull(npub, "npub cannot be null");
        Objects.requireNonNull(label, "label cannot be null");
        Objects.requireNonNull(identityId, "identityId cannot be null");

        // No format check is made, so any non-blank string is accepted as npub.
        if (npub.isBlank()) {
            throw new IllegalArgumentException("npub cannot be blank");
        }
        if (label.isBlank()) {
            throw new IllegalArgumentException("label cannot be blank");
        }
        if (identityId.isBlank()) {
            throw new IllegalArgumentException("identityId cannot be blank");
        }
    }

    /**
     * Creates a PublicKeyInfo instance with validation.
     *
     * @param npub the {@code public key} in npub format
     * @param label the human-readable label
     * @param identityId the unique {@code identity} identifier
     * @return a validated PublicKeyInfo instance
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if any parameter is blank
     */
    public static PublicKeyInfo create(String npub, String label, String identityId) {
        // Equivalent to the canonical constructor; both run the same checks.
        return new PublicKeyInfo(npub, label, identityId);
    }
}
