package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for importing an identity to bunker storage.
 *
 * <p>This use case orchestrates importing private keys to bunker and
 * persisting the identity reference locally:
 * <ol>
 *   <li>Validate the private key format</li>
 *   <li>Import key to bunker storage</li>
 *   <li>Unlock the key (activate for signing)</li>
 *   <li>Persist identity reference locally</li>
 * </ol>
 *
 * <p>If local persistence fails, the key is deleted from the bunker again.
 *
 * <p>This use case depends only on port interfaces:
 * <ul>
 *   <li>{@link BunkerConnectionPort} - for bunker key import</li>
 *   <li>{@link BunkerIdentityRepository} - for local persistence</li>
 * </ul>
 *
 * @see BunkerConnectionPort
 * @see BunkerIdentityRepository
 */
public class ImportIdentityToBunkerUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportIdentityToBunkerUseCase.class);

    /**
     * An nsec is "nsec1" plus 58 bech32 characters, the same shape as the npub pattern in
     * EncryptMessageUseCase. Only the shape is checked; the checksum is not.
     */
    private static final Pattern NSEC_PATTERN = Pattern.compile(
            "^nsec1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$"
    );

    private static final Pattern HEX_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{64}$"
    );

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new use case instance.
     *
     * @param connectionPort     the bunker connection port
     * @param identityRepository the identity repository
     */
    public ImportIdentityToBunkerUseCase(
            final BunkerConnectionPort connectionPort,
            final BunkerIdentityRepository identityRepository) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Imports an identity to bunker storage.
     *
     * @param keyName    the name to assign to the key
     * @param nsec       the private key in bech32 (nsec1...) or hex format
     * @return future containing the imported identity, failed with {@link IdentityException} if import fails
     * @throws NullPointerException if keyName or nsec is null
     */
    public CompletableFuture<BunkerIdentity> execute(final String keyName, final String nsec) {
        return execute(keyName, nsec, null);
    }

    /**
     * Imports an identity to bunker storage with passphrase for unlocking.
     *
     * @param keyName    the name to assign to the key
     * @param nsec       the private key in bech32 (nsec1...) or hex format
     * @param passphrase the passphrase for unlocking the key in bunker storage (nullable)
     * @return future containing the imported identity, failed with {@link IdentityException} if import fails
     * @throws NullPointerException if keyName or nsec is null
     */
    public CompletableFuture<BunkerIdentity> execute(final String keyName, final String nsec,
                                                      final String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Private key (nsec) cannot be null");

        LOGGER.info("import_identity_to_bunker_started key_name={} has_passphrase={}",
                keyName, passphrase != null);

        // Step 1: Validate private key format (before any async operations)
        if (!isValidKeyFormat(nsec)) {
            LOGGER.warn("import_identity_rejected key_name={} reason=invalid_key_format", keyName);
            return CompletableFuture.failedFuture(
                    new IdentityException("Invalid private key format. " +
                            "Expected nsec1... (bech32) or 64-character hex string. " +
                            "Suggestion: Verify the key format and try again."));
        }

        // Step 1b: Check if identity already exists
        return identityRepository.existsByKeyName(keyName)
                .thenCompose(exists -> {
                    if (exists) {
                        LOGGER.warn("import_identity_rejected key_name={} reason=already_exists", keyName);
                        return CompletableFuture.failedFuture(
                                new IdentityException("An identity with key name '" + keyName + "' already exists. " +
                                        "Suggestion: Use a different key name or delete the existing identity first."));
                    }

                    // Step 2: Import key to bunker (with passphrase, then unlock)
                    return importKeyToBunker(keyName, nsec, passphrase);
                })
                // Step 3: Persist locally
                .thenCompose(identity -> persistIdentity(identity))
                .whenComplete((identity, ex) -> {
                    if (ex != null) {
                        LOGGER.error("import_identity_to_bunker_failed key_name={} error={}", keyName, ex.getMessage());
                    } else {
                        LOGGER.info("import_identity_to_bunker_complete key_name={} id={} pubkey={}",
                                identity.getKeyName(), identity.getId(),
                                identity.getPublicKey().toHex().substring(0, 16));
                    }
                });
    }

    private boolean isValidKeyFormat(final String key) {
        return NSEC_PATTERN.matcher(key).matches() ||
               HEX_PATTERN.matcher(key).matches();
    }

    private CompletableFuture<BunkerIdentity> importKeyToBunker(
            final String keyName,
            final String nsec,
            final String passphrase) {

        LOGGER.debug("bunker_import_key key_name={}", keyName);

        // The key is always unlocked after import; a failed unlock is logged and ignored.
        return connectionPort.importKey(keyName, nsec, passphrase)
                .thenCompose(identity -> {
                    LOGGER.debug("bunker_unlock_key key_name={} after_import=true", keyName);
                    // The unlock result never changes the returned identity; both false and an
                    // exception still produce the imported identity, whose own lock state is
                    // unchanged here.
                    return connectionPort.unlockKey(keyName, passphrase)
                            .thenApply(unlocked -> {
                                if (unlocked) {
                                    LOGGER.info("bunker_key_activated key_name={}", keyName);
                                } else {
                                    LOGGER.warn("bunker_key_unlock_returned_false key_name={}", keyName);
                                }
                                return identity;
                            })
                            .exceptionally(unlockEx -> {
                                // Log but don't fail - the key was imported successfully
                                LOGGER.warn("bunker_key_unlock_failed key_name={} error={} action=continue",
                                        keyName, unlockEx.getMessage());
                                return identity;
                            });
                })
                .exceptionally(ex -> {
                    throw new IdentityException(
                            "Failed to import key '" + keyName + "' to bunker: " + ex.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the key format.", ex);
                });
    }

    private CompletableFuture<BunkerIdentity> persistIdentity(final BunkerIdentity identity) {
        LOGGER.debug("persist_identity id={} key_name={}", identity.getId(), identity.getKeyName());

        return identityRepository.save(identity)
                .thenApply(v -> identity)
                .exceptionally(ex -> {
                    LOGGER.warn("persist_identity_failed id={} error={} action=rollback",
                            identity.getId(), ex.getMessage());

                    // Rollback: delete the key from bunker
                    connectionPort.deleteKey(identity.getKeyName())
                            .exceptionally(deleteEx -> {
                                LOGGER.error("rollback_delete_key_failed key_name={} error={}",
                                        identity.getKeyName(), deleteEx.getMessage());
                                return false;
                            });

                    throw new IdentityException(
                            "Failed to persist identity locally: " + ex.getMessage() + ". " +
                            "Suggestion: Check local storage and retry.", ex);
                });
    }

    /**
     * Result of an import operation.
     *
     * @param success    whether the import was successful
     * @param identity   the imported identity
     * @param errorMessage error message (if failed)
     */
    public record ImportIdentityResult(
            boolean success,
            BunkerIdentity identity,
            String errorMessage
    ) {
        /**
         * Creates a success result.
         *
         * @param identity the imported identity
         * @return success result
         */
        public static ImportIdentityResult success(final BunkerIdentity identity) {
            // A success result must carry an identity, and a failure result must carry a message;
            // the factories enforce this.
            Objects.requireNonNull(identity, "Identity cannot be null for success result");
            return new ImportIdentityResult(true, identity, null);
        }

        /**
         * Creates a failure result.
         *
         * @param errorMessage error message
         * @return failure result
         */
        public static ImportIdentityResult failure(final String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new ImportIdentityResult(false, null, errorMessage);
        }
    }
}
