package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port for looking up bunker-backed identities.
 *
 * <p>The keys themselves live in the bunker; this repository keeps the identities known
 * locally and can reload them from the bunker with {@link #syncWithBunker()}.
 */
public interface BunkerIdentityRepository {

    /**
     * Lookups exist both by identity ID and by key name, and delete and exists also have a form
     * for each.
     */
    CompletableFuture<Optional<BunkerIdentity>> findById(String id);

    CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName);

    CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey);

    CompletableFuture<List<BunkerIdentity>> findAll();

    CompletableFuture<Void> save(BunkerIdentity identity);

    CompletableFuture<Void> delete(String id);

    CompletableFuture<Void> deleteByKeyName(String keyName);

    CompletableFuture<Boolean> exists(String id);

    CompletableFuture<Boolean> existsByKeyName(String keyName);

    CompletableFuture<Long> count();

    /**
     * Reloads the local identities from the bunker.
     *
     * @return a future with the number of identities loaded
     */
    CompletableFuture<Integer> syncWithBunker();
}
