package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for encrypting messages with bunker identities.
 *
 * <p>This use case orchestrates the message encryption flow:
 * <ol>
 *   <li>Load bunker identity from repository</li>
 *   <li>Verify identity is unlocked</li>
 *   <li>Call bunker to encrypt message (NIP-44 or NIP-04)</li>
 * </ol>
 *
 * <p>NIP-44 is the modern encryption scheme.
 * NIP-04 is the legacy scheme.
 *
 * <p>This use case depends only on port interfaces:
 * <ul>
 *   <li>{@link SigningPort} - for encryption via bunker</li>
 *   <li>{@link BunkerIdentityRepository} - for loading identities</li>
 * </ul>
 *
 * @see SigningPort
 * @see BunkerIdentityRepository
 */
public class EncryptMessageUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptMessageUseCase.class);

    /**
     * Only 64-character hex is accepted for the recipient; mixed case is allowed and lowercased
     * later.
     */
    private static final Pattern HEX_PUBKEY_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");
    /**
     * The 58 characters after "npub1" use the bech32 alphabet. The pattern only recognises the
     * shape; normalizePublicKey still rejects these keys.
     */
    private static final Pattern NPUB_PATTERN = Pattern.compile("^npub1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new use case instance.
     *
     * @param signingPort        the signing port for bunker communication
     * @param identityRepository the identity repository
     */
    public EncryptMessageUseCase(
            final SigningPort signingPort,
            final BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Encrypts a message using NIP-44 (modern scheme).
     *
     * @param keyName            the name of the bunker key to use
     * @param recipientPubkey    the recipient's public key (64-character hex)
     * @param plaintext          the message to encrypt
     * @return future containing the encrypted message, failed with {@link IdentityException} if encryption fails
     * @throws NullPointerException if any parameter is null
     */
    public CompletableFuture<String> encryptNip44(
            final String keyName,
            final String recipientPubkey,
            final String plaintext) {

        return encrypt(keyName, recipientPubkey, plaintext, EncryptionType.NIP44);
    }

    /**
     * Encrypts a message using NIP-04 (legacy scheme).
     *
     * @param keyName            the name of the bunker key to use
     * @param recipientPubkey    the recipient's public key (64-character hex)
     * @param plaintext          the message to encrypt
     * @return future containing the encrypted message, failed with {@link IdentityException} if encryption fails
     * @throws NullPointerException if any parameter is null
     */
    public CompletableFuture<String> encryptNip04(
            final String keyName,
            final String recipientPubkey,
            final String plaintext) {

        return encrypt(keyName, recipientPubkey, plaintext, EncryptionType.NIP04);
    }

    /**
     * Encrypts a message using the specified scheme.
     *
     * @param keyName            the name of the bunker key to use
     * @param recipientPubkey    the recipient's public key (64-character hex)
     * @param plaintext          the message to encrypt
     * @param type               the encryption scheme to use
     * @return future containing the encrypted message, failed with {@link IdentityException} if encryption fails
     * @throws NullPointerException if any parameter is null
     */
    private CompletableFuture<String> encrypt(
            final String keyName,
            final String recipientPubkey,
            final String plaintext,
            final EncryptionType type) {

        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient public key cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        // Normalize pubkey
        String normalizedPubkey = normalizePublicKey(recipientPubkey);
        // A null from normalizePublicKey is the only rejection signal, and it covers npub input
        // too. The bad key is left out of the message.
        if (normalizedPubkey == null) {
            return CompletableFuture.failedFuture(
                    new IdentityException("Invalid recipient public key format. " +
                            "Expected 64-character hex or npub1... format. " +
                            "Suggestion: Verify the public key and try again."));
        }

        // substring(0, 16) is safe because a normalized key is always 64 characters long; only its
        // first 16 are logged.
        LOGGER.debug("encrypt_message_started key_name={} type={} recipient={}",
                keyName, type, normalizedPubkey.substring(0, 16));

        // Step 1: Load bunker identity from repository
        return identityRepository.findByKeyName(keyName)
                .thenCompose(optIdentity -> {
                    // Throwing here fails the future with the not-found exception wrapped in a
                    // CompletionException, so callers see that wrapper around
                    // IdentityNotFoundException.
                    BunkerIdentity identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with key name '" + keyName +
                                    "' not found. Suggestion: Check the key name or create/import the identity first."));

                    // Step 2: Verify identity is unlocked
                    if (identity.isLocked()) {
                        LOGGER.warn("encrypt_message_rejected key_name={} reason=identity_locked", keyName);
                        return CompletableFuture.failedFuture(
                                new IdentityException("Identity '" + keyName + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before encrypting."));
                    }

                    // Step 3: Encrypt message via bunker
                    return performEncryption(identity, normalizedPubkey, plaintext, type);
                })
                .whenComplete((ciphertext, ex) -> {
                    if (ex != null) {
                        LOGGER.error("encrypt_message_failed key_name={} type={} error={}",
                                keyName, type, ex.getMessage());
                    } else if (ciphertext != null) {
                        LOGGER.info("encrypt_message_complete key_name={} type={} ciphertext_length={}",
                                keyName, type, ciphertext.length());
                    }
                });
    }

    private CompletableFuture<String> performEncryption(
            final BunkerIdentity identity,
            final String recipientPubkey,
            final String plaintext,
            final EncryptionType type) {

        LOGGER.debug("bunker_encrypt identity={} type={}", identity.getKeyName(), type);

        // This switch has no default, so adding a constant to EncryptionType without a case here
        // fails to compile.
        CompletableFuture<String> encryptFuture = switch (type) {
            case NIP04 -> signingPort.nip04Encrypt(identity, recipientPubkey, plaintext);
            case NIP44 -> signingPort.nip44Encrypt(identity, recipientPubkey, plaintext);
        };

        return encryptFuture
                .thenApply(ciphertext -> {
                    // An empty or null ciphertext from the bunker is treated as a failure, so
                    // callers never receive "" as a valid result.
                    if (ciphertext == null || ciphertext.isEmpty()) {
                        throw new IdentityException(
                                "Encryption returned empty result for identity '" + identity.getKeyName() + "'. " +
                                        "Suggestion: The bunker may not support " + type + " encryption or returned an error.");
                    }
                    return ciphertext;
                })
                .exceptionally(ex -> {
                    // Exceptions thrown in an earlier stage arrive wrapped in CompletionException.
                    // Unwrapping keeps the empty-result IdentityException from being wrapped a
                    // second time.
                    Throwable cause = ex instanceof CompletionException ?
                            ex.getCause() : ex;

                    // Re-throwing the same IdentityException keeps its more specific message
                    // instead of the generic connectivity hint below.
                    if (cause instanceof IdentityException) {
                        throw (IdentityException) cause;
                    }

                    throw new IdentityException(
                            "Failed to encrypt message with identity '" + identity.getKeyName() + "': " +
                            cause.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the identity is unlocked.", cause);
                });
    }

    private String normalizePublicKey(final String pubkey) {
        if (HEX_PUBKEY_PATTERN.matcher(pubkey).matches()) {
            // Lowercasing gives the bunker one canonical form. For example, "AB…" becomes "ab…".
            return pubkey.toLowerCase();
        }

        // This branch returns the same null as the fallback below, so an npub key is rejected
        // exactly like malformed input.
        if (NPUB_PATTERN.matcher(pubkey).matches()) {
            // npub keys are not decoded, so they are rejected as well
            return null;
        }

        return null;
    }

    /**
     * Types of encryption schemes supported.
     */
    private enum EncryptionType {
        /** NIP-04 (legacy) */
        NIP04,

        /** NIP-44 (modern) */
        NIP44
    }

    /**
     * Result of encrypting a message.
     *
     * @param success    whether the encryption was successful
     * @param ciphertext the encrypted message
     * @param type       the encryption scheme used
     * @param error      error message (if failed)
     */
    public record EncryptionResult(
            boolean success,
            String ciphertext,
            String type,
            String error
    ) {
        /**
         * Creates a success result.
         *
         * @param ciphertext the encrypted message
         * @param type       the encryption scheme used
         * @return success result
         */
        public static EncryptionResult success(final String ciphertext, final String type) {
            return new EncryptionResult(true, ciphertext, type, null);
        }

        /**
         * Creates a failure result.
         *
         * @param error error message
         * @return failed result
         */
        public static EncryptionResult failure(final String error) {
            return new EncryptionResult(false, null, null, error);
        }
    }
}
