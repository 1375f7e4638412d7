/*
 * Keeps identities in memory in one map keyed by id and a second map from each public key's string
 * form to that id, so a lookup by key takes two steps. save and delete write both maps, and clear
 * empties both.
 */
package xyz.lanlevio.identity.infrastructure.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.api.ports.IdentityRepository;
import xyz.lanlevio.identity.domain.Identity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * In-memory implementation of IdentityRepository.
 *
 * <p>Uses concurrent hash maps for thread-safe storage.
 */
public class InMemoryIdentityRepository implements IdentityRepository {

    private final Map<String, Identity> identitiesById = new ConcurrentHashMap<>();
    /**
     * Entries are added and removed only together with the matching identitiesById entry.
     */
    private final Map<String, String> publicKeyToId = new ConcurrentHashMap<>();

    @Override
    public Optional<Identity> findById(String id) {
        return Optional.ofNullable(identitiesById.get(id));
    }

    @Override
    public Optional<Identity> findByPublicKey(PublicKey pubKey) {
        // Convert PublicKey to its string form for lookup
        String pubKeyHex = pubKey.toNostrJava().toString();
        String id = publicKeyToId.get(pubKeyHex);

        if (id == null) {
            return Optional.empty();
        }

        // Going through findById gives empty if the id entry is gone while the index still names
        // it.
        return findById(id);
    }

    @Override
    public List<Identity> findAll() {
        // A new list, so callers can change it without touching the store.
        return new ArrayList<>(identitiesById.values());
    }

    @Override
    public void save(Identity identity) {
        identitiesById.put(identity.getId(), identity);

        // Index by public key
        String pubKeyHex = identity.getPublicKey().toNostrJava().toString();
        // If another identity already has this key string, this entry replaces it, so the key then
        // resolves to the latest saved id.
        publicKeyToId.put(pubKeyHex, identity.getId());
    }

    @Override
    public void delete(String id) {
        Identity identity = identitiesById.remove(id);
        // Null means the id was unknown, so there is no index entry to remove.
        if (identity != null) {
            String pubKeyHex = identity.getPublicKey().toNostrJava().toString();
            publicKeyToId.remove(pubKeyHex);
        }
    }

    @Override
    public boolean exists(String id) {
        return identitiesById.containsKey(id);
    }

    /**
     * Clears all data.
     */
    public void clear() {
        identitiesById.clear();
        publicKeyToId.clear();
    }

    /**
     * Returns the number of stored identities.
     */
    public int size() {
        return identitiesById.size();
    }
}
