package xyz.lanlevio.identity.infrastructure.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Thread-safe in-memory cache for BUNKER identities with LRU eviction and TTL support.
 * <p>
 * **Purpose**: Cache frequently-accessed identities to reduce bunker lookups
 * </p>
 * <p>
 * **Thread Safety**: Operations use ConcurrentHashMap and atomic counters
 * </p>
 * <p>
 * **Eviction Strategy**: LRU (Least Recently Used) when max size reached
 * </p>
 * <p>
 * **TTL**: Entries expire based on configured time-to-live (default: 5 minutes)
 * </p>
 *
 * <p>Example usage:
 * <pre>{@code
 * IdentityCache cache = new IdentityCache.Builder()
 *     .maxSize(100)
 *     .ttl(Duration.ofMinutes(5))
 *     .build();
 *
 * // Cache an identity
 * cache.put(identity);
 *
 * // Retrieve from cache
 * Optional<BunkerIdentity> cached = cache.getById(identity.getId());
 * if (cached.isPresent()) {
 *     // Cache hit - use cached value
 * } else {
 *     // Cache miss - query the bunker
 * }
 * }</pre>
 * </p>
 *
 * <p>Notes:
 * <ul>
 * <li>Cache expires after TTL to prevent stale data</li>
 * <li>Thread-safe for concurrent access</li>
 * </ul>
 * </p>
 */
public class IdentityCache implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityCache.class);

    private final Map<String, CacheEntry> entriesById;
    /**
     * Secondary indexes map key name and public-key hex to an identity ID; every lookup through
     * them ends in getById, so expiry is always checked against the primary entry.
     */
    private final Map<String, String> keyNameToId; // Secondary index
    private final Map<String, String> publicKeyToId; // Secondary index
    private final int maxSize;
    private final Duration ttl;
    private final ScheduledExecutorService cleanupExecutor;

    // Cache metrics
    private final AtomicLong hits = new AtomicLong(0);
    private final AtomicLong misses = new AtomicLong(0);
    private final AtomicLong evictions = new AtomicLong(0);
    private final AtomicLong expirations = new AtomicLong(0);

    /**
     * Rejects a non-positive size or TTL before any map or thread is created, so a failed build
     * leaves no cleanup thread running.
     */
    private IdentityCache(int maxSize, Duration ttl) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive: " + maxSize);
        }
        Objects.requireNonNull(ttl, "TTL cannot be null");
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("TTL must be positive: " + ttl);
        }

        this.maxSize = maxSize;
        this.ttl = ttl;
        this.entriesById = new ConcurrentHashMap<>();
        this.keyNameToId = new ConcurrentHashMap<>();
        this.publicKeyToId = new ConcurrentHashMap<>();

        // Schedule periodic cleanup of expired entries
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "identity-cache-cleanup");
            t.setDaemon(true);
            return t;
        });

        // Run cleanup at half the TTL interval
        long cleanupPeriodMs = Math.max(ttl.toMillis() / 2, 1000); // At least 1 second
        cleanupExecutor.scheduleAtFixedRate(
                this::cleanupExpired,
                cleanupPeriodMs,
                cleanupPeriodMs,
                TimeUnit.MILLISECONDS
        );

        LOGGER.info("identity_cache_initialized max_size={} ttl_ms={}",
                maxSize, ttl.toMillis());
    }

    /**
     * Puts an identity into the cache.
     * <p>
     * If cache is full, the least recently used entry is evicted.
     * If identity already exists, it is replaced and TTL is reset.
     * </p>
     *
     * @param identity the identity to cache
     * @throws NullPointerException if identity is null
     */
    public void put(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        // Check if eviction needed
        if (entriesById.size() >= maxSize) {
            evictOldest();
        }

        // A new entry resets both creation time and last access, so re-putting an identity
        // restarts its TTL.
        CacheEntry entry = new CacheEntry(identity);
        CacheEntry previous = entriesById.put(identity.getId(), entry);
        if (previous != null) {
            keyNameToId.remove(previous.getIdentity().getKeyName(), identity.getId());
            publicKeyToId.remove(previous.getIdentity().getPublicKey().toHex(), identity.getId());
        }
        // Index entries are overwritten, not merged: if a key name or public key moves to a new
        // ID, the old ID's entry stays in entriesById, and removing it later drops the index entry
        // that now belongs to the new ID.
        keyNameToId.put(identity.getKeyName(), identity.getId());
        publicKeyToId.put(identity.getPublicKey().toHex(), identity.getId());

        LOGGER.debug("identity_cache_put id={} key_name={}", identity.getId(), identity.getKeyName());
    }

    /**
     * Retrieves an identity by ID from the cache.
     *
     * @param id the identity ID
     * @return Optional containing the identity, or empty if not found or expired
     * @throws NullPointerException if id is null
     */
    public Optional<BunkerIdentity> getById(String id) {
        Objects.requireNonNull(id, "ID cannot be null");

        CacheEntry entry = entriesById.get(id);
        if (entry == null) {
            misses.incrementAndGet();
            return Optional.empty();
        }

        // Expiry is measured from creation, not last access, so frequent reads never extend an
        // entry's life; access time only affects LRU eviction.
        if (entry.isExpired(ttl)) {
            // An expired entry is removed on read, so one stale lookup counts as both an
            // expiration and a miss.
            remove(id);
            expirations.incrementAndGet();
            misses.incrementAndGet();
            return Optional.empty();
        }

        entry.recordAccess();
        hits.incrementAndGet();

        return Optional.of(entry.getIdentity());
    }

    /**
     * Retrieves an identity by key name from the cache.
     *
     * @param keyName the identity key name
     * @return Optional containing the identity, or empty if not found or expired
     * @throws NullPointerException if keyName is null
     */
    public Optional<BunkerIdentity> getByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        // An index hit that points to an expired or vanished entry becomes a miss in getById, so
        // each such lookup counts one miss, not two.
        String id = keyNameToId.get(keyName);
        if (id == null) {
            misses.incrementAndGet();
            return Optional.empty();
        }

        return getById(id); // Will check expiration
    }

    /**
     * Retrieves an identity by public key from the cache.
     *
     * @param publicKey the Nostr public key
     * @return Optional containing the identity, or empty if not found or expired
     * @throws NullPointerException if publicKey is null
     */
    public Optional<BunkerIdentity> getByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        String id = publicKeyToId.get(publicKey.toHex());
        if (id == null) {
            misses.incrementAndGet();
            return Optional.empty();
        }

        return getById(id); // Will check expiration
    }

    /**
     * Retrieves all cached identities.
     *
     * @return list of all non-expired identities in the cache
     */
    public List<BunkerIdentity> getAll() {
        List<BunkerIdentity> result = new ArrayList<>();
        // Expired entries are skipped here but not removed; removal is left to reads and the
        // periodic sweep.
        for (CacheEntry entry : entriesById.values()) {
            if (!entry.isExpired(ttl)) {
                result.add(entry.getIdentity());
            }
        }
        return result;
    }

    /**
     * Removes an identity from the cache.
     *
     * @param id the identity ID
     * @return true if identity was in cache and removed, false otherwise
     * @throws NullPointerException if id is null
     */
    public boolean remove(String id) {
        Objects.requireNonNull(id, "ID cannot be null");

        // The primary entry is removed first, and its own identity supplies the index keys, so
        // only the indexes pointing at this entry's key name and public key are cleared.
        CacheEntry removed = entriesById.remove(id);
        if (removed != null) {
            keyNameToId.remove(removed.getIdentity().getKeyName());
            publicKeyToId.remove(removed.getIdentity().getPublicKey().toHex());

            LOGGER.debug("identity_cache_remove id={}", id);
            return true;
        }
        return false;
    }

    /**
     * Removes an identity by key name.
     *
     * @param keyName the identity key name
     * @return true if identity was in cache and removed, false otherwise
     * @throws NullPointerException if keyName is null
     */
    public boolean removeByKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        String id = keyNameToId.get(keyName);
        if (id != null) {
            return remove(id);
        }
        return false;
    }

    /**
     * Checks if an identity is in the cache.
     *
     * @param id the identity ID
     * @return true if identity is cached and not expired
     */
    public boolean containsId(String id) {
        // Goes through getById, so checking membership updates last access and counts as a hit or
        // miss in the statistics.
        return getById(id).isPresent();
    }

    /**
     * Checks if an identity is in the cache by key name.
     *
     * @param keyName the identity key name
     * @return true if identity is cached and not expired
     */
    public boolean containsKeyName(String keyName) {
        return getByKeyName(keyName).isPresent();
    }

    /**
     * Clears all entries from the cache.
     */
    public void clear() {
        // The three maps are cleared one after another, so a concurrent reader may briefly see an
        // index entry with no primary entry; that lookup returns a miss.
        entriesById.clear();
        keyNameToId.clear();
        publicKeyToId.clear();

        LOGGER.info("identity_cache_cleared");
    }

    /**
     * Gets the current cache size.
     *
     * @return number of cached entries
     */
    public int size() {
        return entriesById.size();
    }

    /**
     * Gets the maximum cache size.
     *
     * @return maximum number of entries
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Gets the configured TTL.
     *
     * @return time-to-live duration
     */
    public Duration getTtl() {
        return ttl;
    }

    /**
     * Gets cache statistics.
     *
     * @return cache statistics (hits, misses, evictions, expirations)
     */
    public CacheStats getStats() {
        return new CacheStats(
                hits.get(),
                misses.get(),
                evictions.get(),
                expirations.get(),
                entriesById.size()
        );
    }

    /**
     * Cleans up expired entries.
     */
    private void cleanupExpired() {
        int expiredCount = 0;
        // Iterating a ConcurrentHashMap while removing from it does not throw; entries added
        // during the sweep may or may not be visited.
        for (Map.Entry<String, CacheEntry> entry : entriesById.entrySet()) {
            if (entry.getValue().isExpired(ttl)) {
                remove(entry.getKey());
                expirations.incrementAndGet();
                expiredCount++;
            }
        }

        if (expiredCount > 0) {
            LOGGER.debug("identity_cache_cleanup expired_count={}", expiredCount);
        }
    }

    /**
     * Evicts the least recently used entry.
     */
    private void evictOldest() {
        // Linear scan over all entries, so each eviction costs O(n) in the cache size. Starting
        // from Instant.MAX means any real entry wins the first comparison; oldestId stays null
        // only when the map is empty.
        String oldestId = null;
        Instant oldestAccess = Instant.MAX;

        for (Map.Entry<String, CacheEntry> entry : entriesById.entrySet()) {
            // Strict isBefore keeps the first entry found among equal access times, and the map's
            // iteration order decides which one that is.
            if (entry.getValue().getLastAccess().isBefore(oldestAccess)) {
                oldestAccess = entry.getValue().getLastAccess();
                oldestId = entry.getKey();
            }
        }

        if (oldestId != null) {
            remove(oldestId);
            evictions.incrementAndGet();
            LOGGER.debug("identity_cache_eviction id={}", oldestId);
        }
    }

    @Override
    public void close() {
        cleanupExecutor.shutdown();
        try {
            // Gives a running sweep up to five seconds to finish before forcing an interrupt.
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption after close
            // returns.
            Thread.currentThread().interrupt();
        }

        // Clearing after shutdown keeps the sweep from running over a cleared map; the cache can
        // still be used afterwards, but nothing removes expired entries in the background.
        clear();
        LOGGER.info("identity_cache_closed");
    }

    /**
     * Internal cache entry with TTL tracking.
     */
    private static class CacheEntry {
        private final BunkerIdentity identity;
        private final Instant createdAt;
        /**
         * Volatile because readers update it while the eviction scan reads it from another thread;
         * creation time is final and never changes.
         */
        private volatile Instant lastAccess;

        CacheEntry(BunkerIdentity identity) {
            this.identity = identity;
            this.createdAt = Instant.now();
            this.lastAccess = this.createdAt;
        }

        BunkerIdentity getIdentity() {
            return identity;
        }

        Instant getLastAccess() {
            return lastAccess;
        }

        void recordAccess() {
            this.lastAccess = Instant.now();
        }

        boolean isExpired(Duration ttl) {
            // The entry is still valid at exactly createdAt plus ttl and expires only once that
            // instant has passed.
            return Instant.now().isAfter(createdAt.plus(ttl));
        }
    }

    /**
     * Cache statistics for monitoring and testing.
     *
     * @param hits cache hits
     * @param misses cache misses
     * @param evictions LRU evictions
     * @param expirations TTL expirations
     * @param currentSize current cache size
     */
    public record CacheStats(
            long hits,
            long misses,
            long evictions,
            long expirations,
            int currentSize
    ) {
        /**
         * Calculates cache hit ratio.
         *
         * @return hit ratio (0.0 to 1.0)
         */
        public double hitRatio() {
            // With no lookups yet the ratio is 0.0 rather than a division by zero; for example 3
            // hits and 1 miss give 0.75.
            long total = hits + misses;
            return total > 0 ? (double) hits / total : 0.0;
        }

        @Override
        public String toString() {
            return String.format(
                    "CacheStats{hits=%d, misses=%d, hitRatio=%.2f, evictions=%d, expirations=%d, size=%d}",
                    hits, misses, hitRatio(), evictions, expirations, currentSize
            );
        }
    }

    /**
     * Builder for IdentityCache.
     */
    public static class Builder {
        /**
         * These defaults apply when a setter is not called; the values are only checked in the
         * constructor, at build time.
         */
        private int maxSize = 100;
        private Duration ttl = Duration.ofMinutes(5);

        /**
         * Sets the maximum cache size.
         *
         * @param maxSize maximum number of entries
         * @return this builder
         */
        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Sets the time-to-live for cache entries.
         *
         * @param ttl time-to-live duration
         * @return this builder
         */
        public Builder ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * Builds the identity cache.
         *
         * @return configured IdentityCache instance
         */
        public IdentityCache build() {
            return new IdentityCache(maxSize, ttl);
        }
    }
}
