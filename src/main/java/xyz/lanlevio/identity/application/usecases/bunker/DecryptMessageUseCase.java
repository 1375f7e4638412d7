package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for decrypting messages using the bunker identity.
 *
 * <p>This use case retrieves a bunker identity and decrypts a message from
 * a sender using NIP-44 or NIP-04 encryption. The decryption is delegated
 * to the remote bunker.
 */
public class DecryptMessageUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptMessageUseCase.class);

    private static final Pattern HEX_PUBKEY_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final Pattern NPUB_PATTERN = Pattern.compile("^npub1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    public DecryptMessageUseCase(SigningPort signingPort, BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Decrypts a message using NIP-44 encryption.
     *
     * @param keyName The key name of the identity to use for decryption
     * @param senderPubkey The sender's public key (hex format)
     * @param ciphertext The encrypted message
     * @return A CompletableFuture that completes with the decrypted plaintext
     * @throws IdentityException if decryption fails
     */
    public CompletableFuture<String> decryptNip44(String keyName, String senderPubkey, String ciphertext) {
        return decrypt(keyName, senderPubkey, ciphertext, DecryptionType.NIP44);
    }

    /**
     * Decrypts a message using NIP-04 encryption (legacy).
     *
     * @param keyName The key name of the identity to use for decryption
     * @param senderPubkey The sender's public key (hex format)
     * @param ciphertext The encrypted message (NIP-04 format)
     * @return A CompletableFuture that completes with the decrypted plaintext
     * @throws IdentityException if decryption fails
     */
    public CompletableFuture<String> decryptNip04(String keyName, String senderPubkey, String ciphertext) {
        return decrypt(keyName, senderPubkey, ciphertext, DecryptionType.NIP04);
    }

    /**
     * Decrypts a message with automatic encryption type detection.
     *
     * @param keyName The key name of the identity to use for decryption
     * @param senderPubkey The sender's public key (hex format)
     * @param ciphertext The encrypted message
     * @return A CompletableFuture that completes with the decrypted plaintext
     * @throws IdentityException if decryption fails
     */
    public CompletableFuture<String> decryptAuto(String keyName, String senderPubkey, String ciphertext) {
        // Try NIP-44 first, fall back to NIP-04
        return decryptNip44(keyName, senderPubkey, ciphertext)
                .exceptionally(ex -> {
                    LOGGER.debug("nip44_decrypt_failed key_name={} falling_back_to_nip04", keyName);
                    // Any NIP-44 failure, including a missing or locked identity, becomes null
                    // here and triggers the NIP-04 attempt. The caller then sees only the NIP-04
                    // error if both fail.
                    return null;
                })
                .thenCompose(result -> {
                    // A null plaintext from a successful NIP-44 call is also treated as failure
                    // and falls back to NIP-04.
                    if (result != null) {
                        return CompletableFuture.completedFuture(result);
                    }
                    return decryptNip04(keyName, senderPubkey, ciphertext);
                });
    }

    private CompletableFuture<String> decrypt(String keyName, String senderPubkey, String ciphertext, DecryptionType type) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender public key cannot be null");
        Objects.requireNonNull(ciphertext, "Ciphertext cannot be null");

        // An npub1 key is rejected as well, since normalization accepts only 64-character hex.
        String normalizedPubkey = normalizePublicKey(senderPubkey);
        if (normalizedPubkey == null) {
            return CompletableFuture.failedFuture(new IdentityException(
                "Invalid sender public key format. Expected 64-character hex or npub1... format. " +
                "Suggestion: Verify the public key and try again."
            ));
        }

        // Only the first 16 characters of the sender key are logged; normalization guarantees 64,
        // so substring cannot overflow.
        LOGGER.debug("decrypt_message_started key_name={} type={} sender={}",
                keyName, type, normalizedPubkey.substring(0, 16));

        return identityRepository.findByKeyName(keyName)
                .thenCompose(optIdentity -> {
                    // orElseThrow inside thenCompose fails the returned future with
                    // IdentityNotFoundException, which arrives wrapped in a CompletionException.
                    BunkerIdentity identity = optIdentity.orElseThrow(() ->
                        new IdentityNotFoundException(
                            "Bunker identity with key name '" + keyName + "' not found. " +
                            "Suggestion: Check the key name or create/import the identity first."
                        )
                    );

                    // A locked identity is rejected locally, before any call reaches the bunker.
                    if (identity.isLocked()) {
                        LOGGER.warn("decrypt_message_rejected key_name={} reason=identity_locked", keyName);
                        return CompletableFuture.<String>failedFuture(new IdentityException(
                                "Identity '" + keyName + "' is locked. " +
                                "Suggestion: Unlock the identity with the passphrase before decrypting."
                        ));
                    }

                    return performDecryption(identity, normalizedPubkey, ciphertext, type);
                })
                .whenComplete((plaintext, ex) -> {
                    if (ex != null) {
                        LOGGER.error("decrypt_message_failed key_name={} type={} error={}",
                                keyName, type, ex.getMessage());
                    } else {
                        // The plaintext length is logged, but never the plaintext itself.
                        LOGGER.info("decrypt_message_complete key_name={} type={} plaintext_length={}",
                                keyName, type, plaintext.length());
                    }
                });
    }

    private CompletableFuture<String> performDecryption(BunkerIdentity identity, String senderPubkey, String ciphertext, DecryptionType type) {
        LOGGER.debug("bunker_decrypt identity={} type={}", identity.getKeyName(), type);

        // The switch covers every DecryptionType constant, so a new constant stops compilation
        // until it is handled here.
        CompletableFuture<String> decryptFuture = switch (type) {
            case NIP04 -> signingPort.nip04Decrypt(identity, senderPubkey, ciphertext);
            case NIP44 -> signingPort.nip44Decrypt(identity, senderPubkey, ciphertext);
        };

        // Wraps any bunker failure in IdentityException that keeps the cause and names the
        // identity used.
        return decryptFuture.exceptionally(ex -> {
            throw new IdentityException(
                "Failed to decrypt message with identity '" + identity.getKeyName() + "': " + ex.getMessage() + ". " +
                "Suggestion: Verify the ciphertext format and that the correct identity is being used.",
                ex
            );
        });
    }

    /**
     * Normalizes a public key to hex format.
     *
     * @param pubkey The public key in hex or npub1 format
     * @return The normalized hex public key (lowercase), or null if invalid or npub1
     */
    private String normalizePublicKey(String pubkey) {
        // Already hex format
        if (HEX_PUBKEY_PATTERN.matcher(pubkey).matches()) {
            // Hex is lowercased so mixed-case input such as "ABCD…" reaches the bunker as "abcd…".
            return pubkey.toLowerCase();
        }

        // npub1 format - would need bech32 decoding, for now reject
        if (NPUB_PATTERN.matcher(pubkey).matches()) {
            return null;
        }

        return null;
    }

    private enum DecryptionType {
        NIP04,
        NIP44
    }

    /**
     * Result of a decryption operation.
     *
     * @param success Whether the operation succeeded
     * @param plaintext The decrypted message (null if failed)
     * @param type The encryption type used
     * @param error Error message if failed (null if succeeded)
     */
    public record DecryptionResult(
            boolean success,
            String plaintext,
            String type,
            String error
    ) {
        /**
         * Builds a success result with no error message; nothing here checks the plaintext or type
         * for null.
         */
        public static DecryptionResult success(String plaintext, String type) {
            return new DecryptionResult(true, plaintext, type, null);
        }

        /**
         * A failure result carries no plaintext and no type.
         */
        public static DecryptionResult failure(String error) {
            return new DecryptionResult(false, null, null, error);
        }
    }
}
