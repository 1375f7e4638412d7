package xyz.lanlevio.wallet.core.nostr.dm;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;

/**
 * Detects recipient DM protocol capability based on published DM relay lists.
 *
 * <p>This detector queries for kind 10050 (DM relay) events from recipients
 * to determine if they support NIP-17 or only legacy NIP-04 DMs.
 *
 * <p><b>Detection Strategy:</b></p>
 * <ol>
 *   <li>Query relays for kind 10050 events authored by recipient</li>
 *   <li>If found: Recipient explicitly declares NIP-17 support</li>
 *   <li>If not found: Assume legacy NIP-04 only</li>
 *   <li>Cache results to minimize queries</li>
 * </ol>
 *
 * <p><b>Caching Strategy:</b></p>
 * <ul>
 *   <li>Cache key: Recipient pubkey (lower-case hex)</li>
 *   <li>Cache value: DmProtocol (NIP17 or LEGACY)</li>
 *   <li>Default TTL: 1 hour (configurable)</li>
 *   <li>Default size: 10,000 entries (configurable)</li>
 * </ul>
 *
 * <p><b>Query Performance:</b></p>
 * <ul>
 *   <li>Query timeout: 3 seconds (configurable)</li>
 *   <li>Blocking query on cache miss</li>
 *   <li>Fallback to NIP-04 if query fails</li>
 * </ul>
 *
 * @see RecipientCapabilityDetector
 * @see DmProtocol
 */
public class RelayCapabilityDetector implements RecipientCapabilityDetector {

    /** DM relay list event kind */
    private static final int KIND_DM_RELAYS = 10050;

    /** Default query timeout */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(3);

    /** Default cache TTL */
    private static final Duration DEFAULT_CACHE_TTL = Duration.ofHours(1);

    /** Default cache size */
    private static final int DEFAULT_MAX_SIZE = 10_000;

    private final NostrDmGateway gateway;
    private final Duration queryTimeout;
    private final Cache<String, DmProtocol> cache;

    /**
     * Constructs a RelayCapabilityDetector with default settings.
     *
     * @param gateway NostrDmGateway for querying relay lists
     */
    public RelayCapabilityDetector(NostrDmGateway gateway) {
        this(gateway, DEFAULT_TIMEOUT, DEFAULT_CACHE_TTL);
    }

    /**
     * Constructs a RelayCapabilityDetector with custom settings.
     *
     * @param gateway NostrDmGateway for querying relay lists
     * @param queryTimeout Maximum time to wait for relay query
     * @param cacheTtl Cache time-to-live
     */
    public RelayCapabilityDetector(NostrDmGateway gateway, Duration queryTimeout, Duration cacheTtl) {
        this(gateway, queryTimeout, cacheTtl, DEFAULT_MAX_SIZE);
    }

    /**
     * Constructs a RelayCapabilityDetector with full configuration.
     *
     * @param gateway NostrDmGateway for querying relay lists
     * @param queryTimeout Maximum time to wait for relay query
     * @param cacheTtl Cache time-to-live
     * @param maxSize Maximum cache size
     */
    public RelayCapabilityDetector(NostrDmGateway gateway, Duration queryTimeout, Duration cacheTtl, int maxSize) {
        this.gateway = Objects.requireNonNull(gateway, "gateway is required");
        this.queryTimeout = Objects.requireNonNull(queryTimeout, "queryTimeout is required");
        // Entries expire a fixed time after they are written, not after they are read, so
        // frequently queried recipients are still re-checked once per TTL. The recordStats call is
        // what allows stats() to report real numbers.
        this.cache = Caffeine.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(cacheTtl)
                .recordStats()
                .build();
    }

    @Override
    public DmProtocol detectProtocol(String recipientPubkeyHex) {
        Objects.requireNonNull(recipientPubkeyHex, "recipientPubkeyHex is required");

        // Check cache first
        String normalizedKey = recipientPubkeyHex.toLowerCase();
        // The cache key is lower-cased, so mixed-case spellings share one entry. The loader is
        // still given the caller's original spelling, and the event check below compares it
        // case-insensitively. Whatever the loader returns is cached for the TTL, including
        // LEGACY_NIP04 from a timeout or failure, so a slow relay pins that recipient to NIP-04
        // until expiry, clearCache, or recordNip17Success.
        return cache.get(normalizedKey, key -> queryDmRelays(recipientPubkeyHex));
    }

    /**
     * Overwrites any cached value, including a LEGACY_NIP04 fallback, and restarts that entry's
     * TTL. A null key throws here.
     */
    @Override
    public void recordNip17Success(String recipientPubkeyHex) {
        // Opportunistically update cache when NIP-17 works
        cache.put(recipientPubkeyHex.toLowerCase(), DmProtocol.NIP17);
    }

    /**
     * Queries for kind 10050 (DM relay list) events to determine capability.
     *
     * <p>If relay list found: Returns NIP-17
     * <p>If no relay list or timeout: Returns LEGACY_NIP04
     *
     * @param pubkeyHex Recipient pubkey (hex)
     * @return Detected protocol
     */
    private DmProtocol queryDmRelays(String pubkeyHex) {
        // Written on the gateway's callback thread and read on this thread after the latch, so it
        // needs visibility across threads.
        AtomicBoolean found = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        // Build filter: kind 10050, authored by recipient
        NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                .kinds(KIND_DM_RELAYS)
                .authors(pubkeyHex)
                .limit(1)  // Only need one relay list
                .build();

        // The subscription id takes the first 8 characters of the key, so a key shorter than 8
        // characters throws here. This line sits before the try block, so that exception is not
        // turned into LEGACY_NIP04; it propagates out of detectProtocol and nothing is cached.
        NostrSubscription subscription = new NostrSubscription("cap-" + pubkeyHex.substring(0, 8), filter);
        AutoCloseable handle = null;

        try {
            // Subscribe to relay lists
            handle = gateway.subscribe(subscription, event -> {
                // Events that are not kind 10050 or not authored by the queried key are ignored,
                // because a relay may send events that do not match the filter. One matching event
                // is enough to decide NIP17.
                if (event.kind() == KIND_DM_RELAYS &&
                    event.pubkey() != null &&
                    event.pubkey().equalsIgnoreCase(pubkeyHex)) {
                    found.set(true);
                    latch.countDown();
                }
            });

            // Wait for response or timeout
            boolean responded = latch.await(queryTimeout.toMillis(), TimeUnit.MILLISECONDS);

            // If found a DM relay list, recipient supports NIP-17
            return responded && found.get() ? DmProtocol.NIP17 : DmProtocol.LEGACY_NIP04;

        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after this
            // method returns a fallback.
            Thread.currentThread().interrupt();
            return DmProtocol.LEGACY_NIP04;
        } catch (Exception e) {
            // Relay query failed, assume legacy
            return DmProtocol.LEGACY_NIP04;
        } finally {
            // The handle is null when subscribe itself threw, and there is nothing to close. Close
            // errors are swallowed so they cannot replace the result already chosen.
            if (handle != null) {
                try {
                    handle.close();
                } catch (Exception e) {
                    // Ignore cleanup errors
                }
            }
        }
    }

    /**
     * Clears the capability cache.
     */
    public void clearCache() {
        cache.invalidateAll();
    }

    /**
     * Returns the current cache size.
     *
     * @return Number of cached entries
     */
    public int getCacheSize() {
        // Caffeine only gives an estimate, which may include entries that have expired but not yet
        // been removed.
        return (int) cache.estimatedSize();
    }

    /**
     * Returns cache statistics.
     *
     * @return Cache stats (hits, misses, evictions, etc.)
     */
    public CacheStats stats() {
        return cache.stats();
    }
}
