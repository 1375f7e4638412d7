package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages re-evaluation of evicted relays to support recovery from temporary failures.
 * <p>
 * When relays are evicted due to low health scores, they are quarantined from active use.
 * This class tracks eviction history and determines when evicted relays should be retried
 * after a cooldown period, allowing them to recover from temporary issues.
 * </p>
 * <p>
 * <strong>Re-Evaluation Policy:</strong>
 * <ul>
 *   <li><strong>Retry Interval:</strong> 5 minutes (default) - time between re-evaluation attempts</li>
 *   <li><strong>Max Retry Count:</strong> 5 (default) - relays at or above this count are no longer retried</li>
 *   <li><strong>Promotion:</strong> recovered relays are removed via {@link #promoteRelay(String)}</li>
 *   <li><strong>Abandonment:</strong> unrecoverable relays are removed via {@link #abandonRelay(String)}</li>
 * </ul>
 * </p>
 * <p>
 * <strong>Thread Safety:</strong> This class is thread-safe using a ConcurrentHashMap
 * for eviction tracking and atomic operations for retry management.
 * </p>
 *
 * @see EvictedRelay
 * @see RelayHealthScorer
 */
public class RelayReEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayReEvaluator.class);

    // Configuration constants
    public static final Duration DEFAULT_RETRY_INTERVAL = Duration.ofMinutes(5);
    public static final int MAX_RETRY_COUNT = 5;

    private final ConcurrentHashMap<String, EvictedRelay> evictedRelays;
    private final Duration retryInterval;
    private final int maxRetryCount;

    /**
     * Creates a re-evaluator with default configuration.
     */
    public RelayReEvaluator() {
        this(DEFAULT_RETRY_INTERVAL, MAX_RETRY_COUNT);
    }

    /**
     * Creates a re-evaluator with custom configuration.
     *
     * @param retryInterval time between re-evaluation attempts (must not be null)
     * @param maxRetryCount maximum number of retry attempts before abandonment (must be >= 0)
     * @throws NullPointerException     if retryInterval is null
     * @throws IllegalArgumentException if maxRetryCount is negative
     */
    public RelayReEvaluator(Duration retryInterval, int maxRetryCount) {
        this.evictedRelays = new ConcurrentHashMap<>();
        this.retryInterval = Objects.requireNonNull(retryInterval, "retryInterval");
        if (maxRetryCount < 0) {
            throw new IllegalArgumentException("maxRetryCount cannot be negative: " + maxRetryCount);
        }
        this.maxRetryCount = maxRetryCount;

        LOGGER.info("relay_re_evaluator initialized retry_interval={} max_retries={}",
                retryInterval, maxRetryCount);
    }

    /**
     * Records a relay eviction for future re-evaluation.
     * <p>
     * Creates a new eviction record and stores it in the tracking map, replacing any
     * existing record for the relay.
     * </p>
     *
     * @param relayUrl      relay WebSocket URL (must not be null)
     * @param evictionScore health score at time of eviction (for reference)
     * @throws NullPointerException if relayUrl is null
     */
    public void evictRelay(String relayUrl, double evictionScore) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        EvictedRelay evicted = EvictedRelay.create(relayUrl, evictionScore);
        // A re-eviction replaces the old record, which resets its retry count and eviction time.
        evictedRelays.put(relayUrl, evicted);

        LOGGER.info("relay_re_evaluator relay_evicted url={} score={} outcome=tracking_for_retry",
                relayUrl, evictionScore);
    }

    /**
     * Identifies evicted relays that are eligible for re-evaluation.
     * <p>
     * A relay is eligible if:
     * <ul>
     *   <li>It is eligible for retry according to the retry interval</li>
     *   <li>Its retry count < maxRetryCount</li>
     * </ul>
     * </p>
     *
     * @return map of eligible relay URLs to their eviction records (never null)
     */
    public Map<String, EvictedRelay> getEligibleForRetry() {
        Map<String, EvictedRelay> eligible = new ConcurrentHashMap<>();

        for (Map.Entry<String, EvictedRelay> entry : evictedRelays.entrySet()) {
            EvictedRelay evicted = entry.getValue();

            // Check if abandoned (max retries exceeded)
            if (evicted.retryCount() >= maxRetryCount) {
                LOGGER.debug("relay_re_evaluator retry_skipped url={} reason=max_retries_exceeded retry_count={}",
                        evicted.relayUrl(), evicted.retryCount());
                continue;
            }

            // Check if enough time has passed
            if (evicted.isEligibleForRetry(retryInterval)) {
                eligible.put(entry.getKey(), evicted);
                LOGGER.debug("relay_re_evaluator retry_eligible url={} retry_count={} evicted_at={}",
                        evicted.relayUrl(), evicted.retryCount(), evicted.evictedAt());
            }
        }

        if (!eligible.isEmpty()) {
            LOGGER.info("relay_re_evaluator retry_batch_identified count={}", eligible.size());
        }

        return eligible;
    }

    /**
     * Records a retry attempt for an evicted relay.
     * <p>
     * Replaces the eviction record with its {@code withRetry()} update. Relays that
     * are not evicted are ignored.
     * </p>
     *
     * @param relayUrl relay WebSocket URL (must not be null)
     * @throws NullPointerException if relayUrl is null
     */
    public void recordRetryAttempt(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // compute applies the update atomically per key, so concurrent retries cannot lose an
        // increment; returning null leaves the key absent.
        evictedRelays.compute(relayUrl, (url, current) -> {
            if (current == null) {
                LOGGER.warn("relay_re_evaluator retry_recorded url={} reason=not_evicted impact=ignored",
                        relayUrl);
                return null;
            }

            EvictedRelay updated = current.withRetry();
            LOGGER.debug("relay_re_evaluator retry_recorded url={} retry_count={}",
                    relayUrl, updated.retryCount());
            return updated;
        });
    }

    /**
     * Attempts to promote a relay back to active status.
     * <p>
     * Called when a re-evaluation determines the relay has recovered.
     * Removes the relay from the evicted tracking map.
     * </p>
     *
     * @param relayUrl relay WebSocket URL (must not be null)
     * @return true if successfully removed from evicted map, false if not tracked
     * @throws NullPointerException if relayUrl is null
     */
    public boolean promoteRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        EvictedRelay removed = evictedRelays.remove(relayUrl);
        if (removed != null) {
            LOGGER.info("relay_re_evaluator relay_promoted url={} retry_count={} outcome=returned_to_active",
                    relayUrl, removed.retryCount());
            return true;
        }

        return false;
    }

    /**
     * Permanently abandons a relay after exhausting retry attempts.
     * <p>
     * Called when all retry attempts have been exhausted without recovery.
     * Removes the relay from the evicted tracking map.
     * </p>
     *
     * @param relayUrl relay WebSocket URL (must not be null)
     * @return true if successfully removed, false if not tracked
     * @throws NullPointerException if relayUrl is null
     */
    public boolean abandonRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        EvictedRelay removed = evictedRelays.remove(relayUrl);
        if (removed != null) {
            LOGGER.warn("relay_re_evaluator relay_abandoned url={} retry_count={} outcome=permanently_removed",
                    relayUrl, removed.retryCount());
            return true;
        }

        return false;
    }

    /**
     * Checks if a relay is currently evicted and tracked for re-evaluation.
     *
     * @param relayUrl relay WebSocket URL (must not be null)
     * @return true if tracked for re-evaluation
     * @throws NullPointerException if relayUrl is null
     */
    public boolean isEvicted(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        return evictedRelays.containsKey(relayUrl);
    }

    /**
     * Gets the eviction record for a specific relay.
     *
     * @param relayUrl relay WebSocket URL (must not be null)
     * @return eviction record, or null if not evicted
     * @throws NullPointerException if relayUrl is null
     */
    public EvictedRelay getEvictionRecord(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        return evictedRelays.get(relayUrl);
    }

    /**
     * Gets the total count of currently evicted relays.
     *
     * @return number of evicted relays being tracked
     */
    public int getEvictedCount() {
        return evictedRelays.size();
    }

    /**
     * Performs a full re-evaluation cycle.
     * <p>
     * This is the main entry point for periodic re-evaluation. It identifies eligible
     * relays and invokes the provided retry handler for each of them.
     * </p>
     * <p>
     * <strong>Process:</strong>
     * <ol>
     *   <li>Identify eligible relays based on retry interval and max retries</li>
     *   <li>For each eligible relay, record a retry attempt</li>
     *   <li>Invoke the retry handler; failures are logged and the relay is retried later</li>
     * </ol>
     * </p>
     * <p>
     * <strong>Note:</strong> This method does not perform actual health checks - the
     * retry handler is responsible for that.
     * </p>
     *
     * @param retryHandler callback to invoke for each eligible relay (must not be null)
     * @return number of relays attempted
     * @throws NullPointerException if retryHandler is null
     */
    public int performReEvaluation(Consumer<String> retryHandler) {
        Objects.requireNonNull(retryHandler, "retryHandler");

        Map<String, EvictedRelay> eligible = getEligibleForRetry();
        if (eligible.isEmpty()) {
            return 0;
        }

        LOGGER.info("relay_re_evaluator re_evaluation_started relay_count={}", eligible.size());

        for (String relayUrl : eligible.keySet()) {
            // The retry is counted before the handler runs, so a handler that throws still uses up
            // one attempt.
            recordRetryAttempt(relayUrl);

            try {
                // The handler may promote or abandon the relay during iteration; that is fine
                // because the loop walks the separate eligible copy.
                retryHandler.accept(relayUrl);
            } catch (Exception e) {
                LOGGER.error("relay_re_evaluator retry_failed url={} reason={} impact=will_retry_later",
                        relayUrl, e.getMessage(), e);
            }
        }

        LOGGER.info("relay_re_evaluator re_evaluation_completed attempted={}", eligible.size());

        return eligible.size();
    }

    /**
     * Gets the configured retry interval.
     *
     * @return retry interval duration
     */
    public Duration getRetryInterval() {
        return retryInterval;
    }

    /**
     * Gets the configured maximum retry count.
     *
     * @return maximum retry attempts
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Creates an immutable snapshot of current evicted relays.
     * <p>
     * Useful for monitoring and persistence.
     * </p>
     *
     * @return snapshot of all evicted relays
     */
    public Map<String, EvictedRelay> getAllEvictedRelays() {
        // Map.copyOf gives an immutable copy unaffected by later evictions; it also rejects null
        // keys and values.
        return Map.copyOf(evictedRelays);
    }

    /**
     * Restores evicted relays from a persisted snapshot.
     *
     * @param evictedMap map of evicted relays to restore (must not be null)
     * @throws NullPointerException if evictedMap is null
     */
    public void restoreEvictedRelays(Map<String, EvictedRelay> evictedMap) {
        Objects.requireNonNull(evictedMap, "evictedMap");

        // putAll merges with any existing records, and persisted entries overwrite in-memory
        // records for the same URL.
        evictedRelays.putAll(evictedMap);

        LOGGER.info("relay_re_evaluator evicted_restored count={}", evictedMap.size());
    }
}
