package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for creating a new bunker-backed identity.
 *
 * <p>This service orchestrates the creation of a new bunker identity:
 * <ol>
 *   <li>Validates the key name doesn't already exist</li>
 *   <li>Creates the key in the remote bunker</li>
 *   <li>Persists the identity locally</li>
 * </ol>
 *
 * <p>The private key is created in the remote bunker.
 */
public class CreateBunkerIdentityUseCase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateBunkerIdentityUseCase.class);

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    public CreateBunkerIdentityUseCase(BunkerConnectionPort connectionPort,
                                         BunkerIdentityRepository identityRepository) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Creates a new bunker identity with the given key name.
     *
     * @param keyName The key name in the bunker
     * @return A CompletableFuture that completes with the new BunkerIdentity
     * @throws IdentityException if creation fails
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName) {
        // Delegates with no passphrase; the other optional fields are null too.
        return execute(keyName, null);
    }

    /**
     * Creates a new bunker identity with passphrase protection.
     *
     * @param keyName The key name in the bunker
     * @param passphrase Optional passphrase to protect the key
     * @return A CompletableFuture that completes with the new BunkerIdentity
     * @throws IdentityException if creation fails
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String passphrase) {
        return execute(keyName, passphrase, null, null);
    }

    /**
     * Creates a new bunker identity with full customization.
     *
     * @param keyName The key name in the bunker
     * @param passphrase Optional passphrase to protect the key
     * @param description Optional description
     * @param lightningAddress Optional Lightning address
     * @return A CompletableFuture that completes with the new BunkerIdentity
     * @throws IdentityException if creation fails
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName,
                                                      String passphrase,
                                                      String description,
                                                      String lightningAddress) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("create_bunker_identity_started key_name={} has_passphrase={} has_lightning_address={}",
                keyName, passphrase != null, lightningAddress != null);

        // Step 1: Check if key name already exists
        return identityRepository.existsByKeyName(keyName)
                .thenCompose(exists -> {
                    // A duplicate key name fails the future before the bunker is contacted, so no
                    // key is created remotely for a name already held locally.
                    if (exists) {
                        LOGGER.warn("create_bunker_identity_rejected key_name={} reason=already_exists", keyName);
                        return CompletableFuture.failedFuture(new IdentityException(
                                "An identity with key name '" + keyName + "' already exists. " +
                                "Suggestion: Use a different key name or delete the existing identity first."
                        ));
                    }

                    // Step 2: Create key in bunker
                    return createKeyInBunker(keyName, passphrase);
                })
                .thenApply(identity -> {
                    // Apply optional metadata
                    BunkerIdentity enriched = identity;
                    // Metadata is applied after the bunker key exists but before persistence, so
                    // the stored identity carries the description and address. A null value leaves
                    // the field as the bunker returned it.
                    if (description != null) {
                        enriched = enriched.withDescription(description);
                    }
                    if (lightningAddress != null) {
                        enriched = enriched.withLightningAddress(lightningAddress);
                    }
                    return enriched;
                })
                .thenCompose(identity -> {
                    // Step 3: Persist identity locally
                    return persistIdentity(identity);
                })
                .whenComplete((identity, ex) -> {
                    // Logging only; whenComplete passes the original result or failure through
                    // unchanged.
                    if (ex != null) {
                        LOGGER.error("create_bunker_identity_failed key_name={} error={}", keyName, ex.getMessage());
                    } else {
                        // Only the first 16 hex characters of the public key are logged, enough to
                        // tell keys apart.
                        LOGGER.info("create_bunker_identity_complete key_name={} id={} pubkey={}",
                                identity.getKeyName(), identity.getId(),
                                identity.getPublicKey().toHex().substring(0, 16));
                    }
                });
    }

    /**
     * Creates the key in the remote bunker.
     */
    private CompletableFuture<BunkerIdentity> createKeyInBunker(String keyName, String passphrase) {
        LOGGER.debug("bunker_create_key key_name={}", keyName);

        return connectionPort.createKey(keyName, passphrase)
                .exceptionally(ex -> {
                    // Throwing inside exceptionally fails the returned future with
                    // IdentityException, which wraps the original cause and adds a hint for the
                    // caller.
                    throw new IdentityException(
                            "Failed to create key '" + keyName + "' in bunker: " + ex.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify you have permission to create keys.",
                            ex
                    );
                });
    }

    /**
     * Persists the identity to local storage.
     */
    private CompletableFuture<BunkerIdentity> persistIdentity(BunkerIdentity identity) {
        LOGGER.debug("persist_identity id={} key_name={}", identity.getId(), identity.getKeyName());

        return identityRepository.save(identity)
                .thenApply(v -> identity)
                .exceptionally(ex -> {
                    LOGGER.warn("persist_identity_failed id={} error={} action=rollback",
                            identity.getId(), ex.getMessage());

                    // Rollback: try to delete the key from bunker
                    connectionPort.deleteKey(identity.getKeyName())
                            .exceptionally(deleteEx -> {
                                LOGGER.error("rollback_delete_key_failed key_name={} error={}",
                                        identity.getKeyName(), deleteEx.getMessage());
                                return false;
                            });

                    // The local save failure is always passed on to the caller, whether or not the
                    // rollback delete succeeded.
                    throw new IdentityException(
                            "Failed to persist identity locally: " + ex.getMessage() + ". " +
                            "Suggestion: Check local storage and retry.",
                            ex
                    );
                });
    }

    /**
     * Result of a bunker identity creation operation.
     *
     * @param success Whether the operation succeeded
     * @param identity The created identity (null if failed)
     * @param errorMessage Error message if failed (null if succeeded)
     */
    public record CreateBunkerIdentityResult(
            boolean success,
            BunkerIdentity identity,
            String errorMessage
    ) {
        /**
         * A success result must carry an identity and never has an error message.
         */
        public static CreateBunkerIdentityResult success(BunkerIdentity identity) {
            Objects.requireNonNull(identity, "Identity cannot be null for success result");
            return new CreateBunkerIdentityResult(true, identity, null);
        }

        /**
         * A failure result must carry a message and never has an identity.
         */
        public static CreateBunkerIdentityResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreateBunkerIdentityResult(false, null, errorMessage);
        }
    }
}
