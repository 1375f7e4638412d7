package xyz.lanlevio.identity.application;

import java.util.Objects;

import nostr.base.Signature;
import nostr.event.BaseEvent;

import xyz.lanlevio.identity.api.exceptions.IdentityNotFoundException;
import xyz.lanlevio.identity.api.ports.IdentityRepository;
import xyz.lanlevio.identity.domain.Identity;

/**
 * Use case for signing a Nostr event with an identity.
 *
 * <p>This use case retrieves an identity, signs the provided event
 * and saves the identity afterwards.
 */
public class SignEventUseCase {
    private final IdentityRepository repository;

    public SignEventUseCase(IdentityRepository repository) {
        this.repository = Objects.requireNonNull(repository, "IdentityRepository cannot be null");
    }

    /**
     * Signs a Nostr event with the specified identity.
     *
     * @param identityId the identity ID
     * @param event the event to sign
     * @return the signature
     * @throws IdentityNotFoundException if the identity does not exist
     */
    public Signature execute(String identityId, BaseEvent event) {
        // Both arguments are checked before the repository lookup, so a null fails fast with a
        // NullPointerException instead of an IdentityNotFoundException.
        Objects.requireNonNull(identityId, "Identity ID cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        Identity identity = repository.findById(identityId)
            .orElseThrow(() -> new IdentityNotFoundException(identityId));

        // The identity is saved after signing because signing may change its state. If save
        // throws, the signature is never returned.
        Signature signature = identity.sign(event);
        repository.save(identity);
        return signature;
    }
}
