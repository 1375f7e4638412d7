package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;

/**
 * Use case for deleting a bunker-managed identity.
 *
 * <p>This use case orchestrates deleting identities from bunker storage and
 * local persistence:
 * <ol>
 *   <li>Verify identity exists locally (skipped when forced)</li>
 *   <li>Delete key from bunker</li>
 *   <li>Remove identity record from local storage</li>
 * </ol>
 *
 * <p>When forced, a failed bunker deletion does not stop the deletion
 * of the local record.
 *
 * <p>This use case depends only on port interfaces:
 * <ul>
 *   <li>{@link BunkerConnectionPort} - for bunker key deletion</li>
 *   <li>{@link BunkerIdentityRepository} - for local persistence</li>
 * </ul>
 *
 * @see BunkerConnectionPort
 * @see BunkerIdentityRepository
 */
public class DeleteBunkerIdentityUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteBunkerIdentityUseCase.class);

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new use case instance.
     *
     * @param connectionPort     the bunker connection port
     * @param identityRepository the identity repository
     */
    public DeleteBunkerIdentityUseCase(
            final BunkerConnectionPort connectionPort,
            final BunkerIdentityRepository identityRepository) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Deletes a bunker identity by key name.
     *
     * @param keyName the bunker key name
     * @return future containing the delete result, failed with {@link IdentityException} if deletion fails
     * @throws NullPointerException if keyName is null
     */
    public CompletableFuture<DeleteResult> execute(final String keyName) {
        return execute(keyName, false);
    }

    /**
     * Deletes a bunker identity by key name.
     *
     * @param keyName the bunker key name
     * @param force   if true, attempt deletion even when the identity is not found locally,
     *                and continue with the local deletion when the bunker deletion fails
     * @return future containing the delete result, failed with {@link IdentityException} if deletion fails
     * @throws NullPointerException if keyName is null
     */
    public CompletableFuture<DeleteResult> execute(final String keyName, final boolean force) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("delete_bunker_identity_started key_name={} force={}", keyName, force);

        // Step 1: Verify identity exists
        return identityRepository.existsByKeyName(keyName)
                .thenCompose(existsLocally -> {
                    // Without force a missing local record fails the whole call before the bunker
                    // is contacted. With force the bunker delete is attempted even for a key that
                    // was never stored locally.
                    if (!existsLocally && !force) {
                        LOGGER.warn("delete_identity_rejected key_name={} reason=not_found", keyName);
                        return CompletableFuture.failedFuture(
                                new IdentityException("Identity with key name '" + keyName + "' not found locally. " +
                                        "Suggestion: Verify the key name or use --force to attempt bunker deletion anyway."));
                    }

                    // Step 2: Delete from bunker
                    return deleteFromBunker(keyName, force)
                            // Step 3: Delete from local storage
                            .thenCompose(deletedFromBunker -> deleteFromLocal(keyName, deletedFromBunker));
                })
                .whenComplete((result, ex) -> {
                    // ex is the CompletionException wrapper from the chain, so the logged message
                    // may carry the wrapped exception's class name in front of the original text.
                    if (ex != null) {
                        LOGGER.error("delete_bunker_identity_failed key_name={} error={}", keyName, ex.getMessage());
                    } else {
                        // Reached only on success, so result is never null here.
                        LOGGER.info("delete_bunker_identity_complete key_name={} bunker={} local={}",
                                keyName, result.deletedFromBunker(), result.deletedFromLocal());
                    }
                });
    }

    private CompletableFuture<Boolean> deleteFromBunker(final String keyName, final boolean force) {
        LOGGER.debug("bunker_delete_key key_name={}", keyName);

        // Only bunker failures are intercepted here. A future that completes normally passes its
        // Boolean through unchanged, including false.
        return connectionPort.deleteKey(keyName)
                .exceptionally(ex -> {
                    // When forced, a bunker failure still lets the local record be deleted
                    if (force) {
                        LOGGER.warn("bunker_delete_key_failed key_name={} force=true error={}",
                                keyName, ex.getMessage());
                        // Returning false turns the failure into a value, so the local delete
                        // still runs and the result reports deletedFromBunker=false.
                        return false;
                    }

                    // Throwing inside exceptionally fails the returned future, and thenCompose in
                    // execute then skips the local delete. The local record is kept whenever the
                    // bunker refuses the delete without force.
                    throw new IdentityException(
                            "Failed to delete key '" + keyName + "' from bunker: " + ex.getMessage() +
                            ". Suggestion: Check bunker connectivity or use --force to delete local record only.", ex);
                });
    }

    private CompletableFuture<DeleteResult> deleteFromLocal(final String keyName,
                                                             final boolean deletedFromBunker) {
        LOGGER.debug("delete_local_identity key_name={}", keyName);

        // The local delete runs only after the bunker step has settled, so a key is never removed
        // locally while its bunker delete is still pending.
        return identityRepository.deleteByKeyName(keyName)
                .thenApply(v -> new DeleteResult(
                        true,
                        deletedFromBunker,
                        true
                ))
                .exceptionally(ex -> {
                    LOGGER.warn("delete_local_identity_failed key_name={} error={}", keyName, ex.getMessage());

                    // If we deleted from bunker but not local, that's a partial success
                    if (deletedFromBunker) {
                        // A bunker delete that succeeded cannot be undone, so a local failure is
                        // reported as partial success (true, true, false) instead of failing the
                        // future.
                        return new DeleteResult(true, true, false);
                    }

                    // Reached only when the bunker delete also reported false, so nothing was
                    // removed anywhere and the call fails.
                    throw new IdentityException(
                            "Failed to delete local identity record: " + ex.getMessage() +
                            ". Suggestion: Check local storage permissions and retry.", ex);
                });
    }

    /**
     * Result of deleting a bunker identity.
     *
     * @param success          whether the overall operation was successful
     * @param deletedFromBunker whether the key was deleted from bunker
     * @param deletedFromLocal  whether the identity was deleted from local storage
     */
    public record DeleteResult(
            boolean success,
            boolean deletedFromBunker,
            boolean deletedFromLocal
    ) {
        /**
         * Creates a success result for full deletion.
         */
        public static DeleteResult fullSuccess() {
            return new DeleteResult(true, true, true);
        }

        /**
         * Creates a success result for bunker-only deletion.
         */
        public static DeleteResult bunkerOnlySuccess() {
            return new DeleteResult(true, true, false);
        }

        /**
         * Creates a success result for local-only deletion.
         */
        public static DeleteResult localOnlySuccess() {
            return new DeleteResult(true, false, true);
        }

        /**
         * Creates a failure result.
         */
        public static DeleteResult failed() {
            return new DeleteResult(false, false, false);
        }

        /**
         * Checks if this is a complete deletion (both bunker and local).
         *
         * @return true if both deletions were successful
         */
        public boolean isComplete() {
            // This ignores success; every result built in this class with both flags true also has
            // success true.
            return deletedFromBunker && deletedFromLocal;
        }

        /**
         * Checks if this is a partial success (one deletion succeeded).
         *
         * @return true if exactly one deletion succeeded
         */
        public boolean isPartial() {
            // Example: (true, true, false) is partial, (true, true, true) is complete, and (false,
            // true, false) is neither, because success must hold.
            return success && (deletedFromBunker != deletedFromLocal);
        }
    }
}
