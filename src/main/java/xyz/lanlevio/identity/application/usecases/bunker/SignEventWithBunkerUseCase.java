package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Use case for signing Nostr events with bunker identities.
 *
 * <p>This use case orchestrates the event signing flow:
 * <ol>
 *   <li>Load bunker identity from repository</li>
 *   <li>Verify identity is unlocked</li>
 *   <li>Call bunker to sign event</li>
 * </ol>
 *
 * <p>This use case depends only on port interfaces:
 * <ul>
 *   <li>{@link SigningPort} - for signing via bunker</li>
 *   <li>{@link BunkerIdentityRepository} - for loading identities</li>
 * </ul>
 *
 * @see SigningPort
 * @see BunkerIdentityRepository
 */
public class SignEventWithBunkerUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignEventWithBunkerUseCase.class);

    private final SigningPort signingPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new use case instance.
     *
     * @param signingPort        the signing port for bunker communication
     * @param identityRepository the identity repository
     */
    public SignEventWithBunkerUseCase(
            final SigningPort signingPort,
            final BunkerIdentityRepository identityRepository) {
        this.signingPort = Objects.requireNonNull(signingPort, "Signing port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Signs a Nostr event with a bunker identity.
     *
     * @param keyName the name of the bunker key to use
     * @param event   the event to sign
     * @return future containing the signed event result, failed with {@link IdentityNotFoundException}
     *         if the identity doesn't exist or {@link IdentityException} if signing fails
     * @throws NullPointerException if keyName or event is null
     */
    public CompletableFuture<SigningPort.SignedEventResult> execute(
            final String keyName,
            final NostrEvent event) {

        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("sign_event_started key_name={} kind={}", keyName, event.kind());

        // Step 1: Load bunker identity from repository
        return identityRepository.findByKeyName(keyName)
                .thenCompose(optIdentity -> {
                    // A missing identity fails the future with IdentityNotFoundException, as the
                    // Javadoc states, wrapped in the CompletionException that thenCompose adds.
                    BunkerIdentity identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with key name '" + keyName +
                                    "' not found. Suggestion: Check the key name or create/import the identity first."));

                    // Step 2: Verify identity is unlocked
                    if (identity.isLocked()) {
                        LOGGER.warn("sign_event_rejected key_name={} reason=identity_locked", keyName);
                        return CompletableFuture.failedFuture(
                                new IdentityException("Identity '" + keyName + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before signing."));
                    }

                    // Step 3: Sign event via bunker
                    return signEvent(identity, event);
                })
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOGGER.error("sign_event_failed key_name={} kind={} error={}",
                                keyName, event.kind(), ex.getMessage());
                    } else {
                        LOGGER.info("sign_event_complete key_name={} kind={} event_id={}",
                                keyName, event.kind(),
                                result.eventId() != null ? result.eventId().substring(0, 16) : "null");
                    }
                });
    }

    /**
     * Signs a Nostr event with a bunker identity by identity ID.
     *
     * @param identityId the identity ID
     * @param event      the event to sign
     * @return future containing the signed event result, failed with {@link IdentityNotFoundException}
     *         if the identity doesn't exist or {@link IdentityException} if signing fails
     * @throws NullPointerException if identityId or event is null
     */
    public CompletableFuture<SigningPort.SignedEventResult> executeById(
            final String identityId,
            final NostrEvent event) {

        Objects.requireNonNull(identityId, "Identity ID cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("sign_event_started identity_id={} kind={}", identityId, event.kind());

        // Step 1: Load bunker identity from repository
        return identityRepository.findById(identityId)
                .thenCompose(optIdentity -> {
                    BunkerIdentity identity = optIdentity.orElseThrow(() ->
                            new IdentityNotFoundException("Bunker identity with ID '" + identityId +
                                    "' not found. Suggestion: Check the identity ID or create/import the identity first."));

                    // Step 2: Verify identity is unlocked
                    if (identity.isLocked()) {
                        LOGGER.warn("sign_event_rejected identity_id={} reason=identity_locked", identityId);
                        return CompletableFuture.failedFuture(
                                new IdentityException("Identity '" + identity.getKeyName() + "' is locked. " +
                                        "Suggestion: Unlock the identity with the passphrase before signing."));
                    }

                    // Step 3: Sign event via bunker
                    return signEvent(identity, event);
                })
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOGGER.error("sign_event_failed identity_id={} kind={} error={}",
                                identityId, event.kind(), ex.getMessage());
                    } else {
                        LOGGER.info("sign_event_complete identity_id={} kind={} event_id={}",
                                identityId, event.kind(),
                                result.eventId() != null ? result.eventId().substring(0, 16) : "null");
                    }
                });
    }

    private CompletableFuture<SigningPort.SignedEventResult> signEvent(
            final BunkerIdentity identity,
            final NostrEvent event) {

        LOGGER.debug("bunker_sign_event identity={} kind={}", identity.getKeyName(), event.kind());

        // Every signing failure is rewrapped as IdentityException. Unlike EncryptMessageUseCase,
        // the cause is not unwrapped, so the message includes the CompletionException text.
        return signingPort.signEvent(identity, event)
                .exceptionally(ex -> {
                    throw new IdentityException(
                            "Failed to sign event with identity '" + identity.getKeyName() + "': " +
                            ex.getMessage() + ". " +
                            "Suggestion: Check bunker connectivity and verify the identity is unlocked.", ex);
                });
    }
}
