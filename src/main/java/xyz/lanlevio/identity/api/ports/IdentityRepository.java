package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port for storing local identities (key pairs held by this process).
 */
public interface IdentityRepository {

    /**
     * Lookups here are synchronous and return an Optional that is empty when no identity matches.
     */
    Optional<Identity> findById(String id);

    Optional<Identity> findByPublicKey(PublicKey pubKey);

    List<Identity> findAll();

    /**
     * Stores the identity, replacing any identity with the same ID.
     */
    void save(Identity identity);

    void delete(String id);

    boolean exists(String id);
}
