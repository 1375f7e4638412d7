package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.infrastructure.cache.IdentityCache;

/**
 * Adapter that implements the {@link BunkerIdentityRepository} interface using
 * a {@link BunkerConnectionPort} as the data source with an in-memory cache.
 *
 * <p>This adapter provides a repository-like interface over the bunker's key
 * management capabilities. It maintains a local cache of identities to minimize
 * bunker round-trips, with configurable TTL (time-to-live) for cache entries.
 *
 * <p>Cache behavior:
 * <ul>
 *   <li>Reads check cache first, then fall back to bunker</li>
 *   <li>Writes (save) update the cache immediately</li>
 *   <li>Delete operations only remove from the local cache</li>
 * </ul>
 *
 * <p>Note: The {@code save()} operation only caches locally. For creating actual keys,
 * use {@link BunkerConnectionPort#createKey} or {@link BunkerConnectionPort#importKey}.
 *
 * <p>Usage:
 * <pre>{@code
 * BunkerConnectionPort connectionPort = new BunkerConnectionManager(...);
 * BunkerIdentityRepository repository = new BunkerIdentityRepositoryAdapter(connectionPort);
 *
 * repository.syncWithBunker().join();
 * Optional<BunkerIdentity> identity = repository.findByKeyName("main-key").join();
 * }</pre>
 */
public class BunkerIdentityRepositoryAdapter implements BunkerIdentityRepository, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerIdentityRepositoryAdapter.class);

    /** Default cache size (number of identities) */
    private static final int DEFAULT_CACHE_SIZE = 100;

    /** Default cache TTL */
    private static final Duration DEFAULT_CACHE_TTL = Duration.ofMinutes(5);

    private final BunkerConnectionPort connectionPort;
    private final IdentityCache cache;

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with default cache settings.
     *
     * @param connectionPort the bunker connection to delegate operations to
     */
    public BunkerIdentityRepositoryAdapter(BunkerConnectionPort connectionPort) {
        // Defaults allow at most 100 identities, each kept for 5 minutes.
        this(connectionPort, DEFAULT_CACHE_SIZE, DEFAULT_CACHE_TTL);
    }

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with custom cache settings.
     *
     * @param connectionPort the bunker connection to delegate operations to
     * @param cacheSize      maximum number of identities to cache
     * @param cacheTtl       how long to cache identity entries
     */
    public BunkerIdentityRepositoryAdapter(BunkerConnectionPort connectionPort, int cacheSize, Duration cacheTtl) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.cache = new IdentityCache.Builder()
            .maxSize(cacheSize)
            .ttl(cacheTtl)
            .build();
    }

    /**
     * Creates a new BunkerIdentityRepositoryAdapter with a pre-configured cache.
     *
     * <p>This constructor allows full control over the cache configuration.
     *
     * @param connectionPort the bunker connection to delegate operations to
     * @param cache          the pre-configured identity cache
     */
    public BunkerIdentityRepositoryAdapter(BunkerConnectionPort connectionPort, IdentityCache cache) {
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.cache = Objects.requireNonNull(cache, "Cache cannot be null");
    }

    // ========================================================================
    // Read Operations
    // ========================================================================

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findById(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        // Check cache first
        Optional<BunkerIdentity> cached = cache.getById(id);
        if (cached.isPresent()) {
            LOGGER.debug("bunker_identity_found source=cache id={}", id);
            return CompletableFuture.completedFuture(cached);
        }

        // Not cached: sync with the bunker and look again
        LOGGER.debug("bunker_identity_not_in_cache id={} action=sync_and_retry", id);
        // A miss triggers a full sync, which clears and refills the whole cache. A failed sync
        // yields 0, so the result is empty rather than an error.
        return syncWithBunker().thenApply(count -> cache.getById(id));
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // Check cache first
        Optional<BunkerIdentity> cached = cache.getByKeyName(keyName);
        if (cached.isPresent()) {
            LOGGER.debug("bunker_identity_found source=cache key_name={}", keyName);
            return CompletableFuture.completedFuture(cached);
        }

        // Query bunker directly
        LOGGER.debug("bunker_identity_lookup key_name={} source=bunker", keyName);
        return connectionPort.getKey(keyName)
            .thenApply(optIdentity -> {
                // Only hits are cached. A miss is not remembered, so repeated lookups of an absent
                // name each go to the bunker.
                optIdentity.ifPresent(cache::put);
                return optIdentity;
            });
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        // Check cache first
        Optional<BunkerIdentity> cached = cache.getByPublicKey(publicKey);
        if (cached.isPresent()) {
            // Assumes the hex form has at least 16 characters, or substring throws before any
            // lookup.
            LOGGER.debug("bunker_identity_found source=cache public_key={}", publicKey.toHex().substring(0, 16));
            return CompletableFuture.completedFuture(cached);
        }

        // Query bunker directly
        LOGGER.debug("bunker_identity_lookup public_key={} source=bunker", publicKey.toHex().substring(0, 16));
        // On a cache miss this lists every key on the bunker to find one match.
        return connectionPort.findKeyByPublicKey(publicKey)
            .thenApply(optIdentity -> {
                optIdentity.ifPresent(cache::put);
                return optIdentity;
            });
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> findAll() {
        // Always sync with bunker to get current state
        LOGGER.debug("bunker_identity_list_all source=bunker");
        return connectionPort.listKeys()
            .thenApply(identities -> {
                // Update cache with fresh data
                identities.forEach(cache::put);
                LOGGER.info("bunker_identity_list_complete count={}", identities.size());
                return identities;
            });
    }

    // ========================================================================
    // Write Operations
    // ========================================================================

    @Override
    public CompletableFuture<Void> save(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        // Cache update only - actual key creation is done via connectionPort.createKey()
        cache.put(identity);
        LOGGER.debug("bunker_identity_saved id={} key_name={}", identity.getId(), identity.getKeyName());

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> delete(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        // Only removes from the local cache
        boolean removed = cache.remove(id);
        if (removed) {
            LOGGER.info("bunker_identity_deleted id={}", id);
        } else {
            LOGGER.debug("bunker_identity_delete_skipped id={} reason=not_found", id);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> deleteByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // Remove from cache
        boolean removed = cache.removeByKeyName(keyName);
        if (removed) {
            LOGGER.info("bunker_identity_deleted key_name={}", keyName);
        } else {
            LOGGER.debug("bunker_identity_delete_skipped key_name={} reason=not_found", keyName);
        }

        return CompletableFuture.completedFuture(null);
    }

    // ========================================================================
    // Query Operations
    // ========================================================================

    @Override
    public CompletableFuture<Boolean> exists(String id) {
        Objects.requireNonNull(id, "Identity ID cannot be null");

        if (cache.containsId(id)) {
            return CompletableFuture.completedFuture(true);
        }

        // Unlike existsByKeyName, a miss here triggers a full sync, because the bunker is queried
        // by name and not by id.
        return syncWithBunker().thenApply(count -> cache.containsId(id));
    }

    @Override
    public CompletableFuture<Boolean> existsByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        if (cache.containsKeyName(keyName)) {
            return CompletableFuture.completedFuture(true);
        }

        return connectionPort.getKey(keyName)
            .thenApply(optIdentity -> {
                optIdentity.ifPresent(cache::put);
                return optIdentity.isPresent();
            });
    }

    @Override
    public CompletableFuture<Long> count() {
        // Always queries the bunker, never the cache, so the count reflects the bunker even when
        // the cache is full.
        return findAll().thenApply(list -> (long) list.size());
    }

    // ========================================================================
    // Sync Operations
    // ========================================================================

    @Override
    public CompletableFuture<Integer> syncWithBunker() {
        LOGGER.debug("bunker_identity_sync_started");

        return connectionPort.listKeys()
            .thenApply(identities -> {
                // Clear stale entries and update with fresh data
                cache.clear();
                identities.forEach(cache::put);

                LOGGER.info("bunker_identity_sync_complete count={}", identities.size());
                return identities.size();
            })
            .exceptionally(ex -> {
                LOGGER.error("bunker_identity_sync_failed error={}", ex.getMessage(), ex);
                return 0;
            });
    }

    public void clearCache() {
        cache.clear();
        LOGGER.debug("bunker_identity_cache_cleared");
    }

    // ========================================================================
    // Cache Management
    // ========================================================================

    /**
     * Returns the current number of cached identities.
     *
     * @return the cache size
     */
    public int getCacheSize() {
        return cache.size();
    }

    /**
     * Checks if an identity is cached by ID.
     *
     * @param id the identity ID to check
     * @return true if the identity is in the cache
     */
    public boolean isCached(String id) {
        return cache.containsId(id);
    }

    /**
     * Returns statistics about the cache.
     *
     * @return cache statistics
     */
    public IdentityCache.CacheStats getCacheStats() {
        return cache.getStats();
    }

    /**
     * Returns the underlying cache for direct access if needed.
     *
     * @return the identity cache
     */
    public IdentityCache getCache() {
        return cache;
    }

    // ========================================================================
    // AutoCloseable
    // ========================================================================

    @Override
    public void close() {
        // Closes only the cache. The connection port is not closed here, since it was supplied by
        // the caller.
        cache.close();
        LOGGER.info("bunker_identity_repository_adapter_closed");
    }
}
