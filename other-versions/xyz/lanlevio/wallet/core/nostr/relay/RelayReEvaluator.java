package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages re-evaluation of previously evicted relays.
 * <p>
 * Tracks evicted relays and identifies those due for a retry to see if they've recovered.
 * Applies a retry interval and a maximum retry count to avoid excessive reconnection attempts.
 * </p>
 * <p>
 * <strong>Design Principles:</strong>
 * <ul>
 *   <li>Pure retry tracking – no automatic reconnection (caller decides)</li>
 *   <li>Thread-safe – all operations support concurrent access</li>
 *   <li>Observable – emits structured logs for all state changes</li>
 * </ul>
 * </p>
 *
 * @see RelayHealthMonitor
 * @see EvictedRelay
 */
public class RelayReEvaluator {

    private static final Logger log = LoggerFactory.getLogger(RelayReEvaluator.class);

    /**
     * Default interval between retry attempts (5 minutes).
     */
    public static final Duration DEFAULT_RETRY_INTERVAL = Duration.ofMinutes(5);

    /**
     * Default maximum number of retry attempts.
     */
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Keyed by exact relay URL, the same as RelayHealthMonitor. Consistent spelling across both is
     * up to the caller.
     */
    private final ConcurrentHashMap<String, EvictedRelay> evictedRelays;
    private final Duration retryInterval;
    private final int maxRetryCount;

    /**
     * Creates a re-evaluator with default settings.
     */
    public RelayReEvaluator() {
        this(DEFAULT_RETRY_INTERVAL, MAX_RETRY_COUNT);
    }

    /**
     * Creates a re-evaluator with custom retry settings.
     *
     * @param retryInterval Interval between retry attempts
     * @param maxRetryCount Maximum number of retry attempts
     */
    public RelayReEvaluator(Duration retryInterval, int maxRetryCount) {
        this.evictedRelays = new ConcurrentHashMap<>();
        this.retryInterval = Objects.requireNonNull(retryInterval, "retryInterval");

        // A maxRetryCount of 0 is allowed and makes every evicted relay permanently ineligible for
        // retry.
        if (maxRetryCount < 0) {
            throw new IllegalArgumentException("maxRetryCount cannot be negative: " + maxRetryCount);
        }

        this.maxRetryCount = maxRetryCount;

        log.info("relay_re_evaluator initialized retry_interval={} max_retries={}",
                retryInterval, maxRetryCount);
    }

    /**
     * Records an evicted relay for future re-evaluation.
     *
     * @param relayUrl      The relay URL
     * @param evictionScore The health score that caused eviction
     */
    public void evictRelay(String relayUrl, double evictionScore) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        EvictedRelay evicted = EvictedRelay.create(relayUrl, evictionScore);
        // put replaces any existing record. Evicting an already evicted relay resets its retry
        // count and eviction time.
        evictedRelays.put(relayUrl, evicted);

        log.info("relay_re_evaluator relay_evicted url={} score={} outcome=tracking_for_retry",
                relayUrl, evictionScore);
    }

    /**
     * Returns relays eligible for retry based on interval and count limits.
     * <p>
     * A relay is eligible if:
     * <ul>
     *   <li>Its retry count is below the maximum</li>
     *   <li>It is eligible for retry under the configured retry interval</li>
     * </ul>
     * </p>
     *
     * @return Map of relay URL -> eviction record for eligible relays
     */
    public Map<String, EvictedRelay> getEligibleForRetry() {
        Map<String, EvictedRelay> eligible = new ConcurrentHashMap<>();

        for (Map.Entry<String, EvictedRelay> entry : evictedRelays.entrySet()) {
            EvictedRelay evicted = entry.getValue();

            // Check if max retries exceeded
            if (evicted.retryCount() >= maxRetryCount) {
                log.debug("relay_re_evaluator retry_skipped url={} reason=max_retries_exceeded retry_count={}",
                        evicted.relayUrl(), evicted.retryCount());
                continue;
            }

            // Check if the retry interval allows another attempt
            if (evicted.isEligibleForRetry(retryInterval)) {
                eligible.put(entry.getKey(), evicted);

                log.debug("relay_re_evaluator retry_eligible url={} retry_count={} evicted_at={}",
                        evicted.relayUrl(), evicted.retryCount(), evicted.evictedAt());
            }
        }

        if (!eligible.isEmpty()) {
            log.info("relay_re_evaluator retry_batch_identified count={}", eligible.size());
        }

        return eligible;
    }

    /**
     * Records a retry attempt for a relay.
     * <p>
     * This should be called whenever the caller attempts to reconnect to an evicted relay,
     * regardless of success or failure.
     * </p>
     *
     * @param relayUrl The relay URL that was retried
     */
    public void recordRetryAttempt(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Returning null from compute for an absent key leaves the map unchanged, so retries are
        // never recorded for relays that are not evicted.
        evictedRelays.compute(relayUrl, (url, current) -> {
            if (current == null) {
                log.warn("relay_re_evaluator retry_recorded url={} reason=not_evicted impact=ignored",
                        relayUrl);
                return null;
            }

            EvictedRelay updated = current.withRetry();

            log.debug("relay_re_evaluator retry_recorded url={} retry_count={}",
                    relayUrl, updated.retryCount());

            return updated;
        });
    }

    /**
     * Removes a relay from the evicted list (e.g., after successful reconnection).
     * <p>
     * Call this when a previously evicted relay proves healthy again.
     * </p>
     *
     * @param relayUrl The relay URL to promote back to active status
     * @return True if relay was removed, false if not tracked
     */
    public boolean promoteRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        EvictedRelay removed = evictedRelays.remove(relayUrl);

        if (removed != null) {
            log.info("relay_re_evaluator relay_promoted url={} retry_count={} outcome=returned_to_active",
                    relayUrl, removed.retryCount());
            return true;
        }

        return false;
    }

    /**
     * Permanently removes a relay from the evicted list.
     *
     * @param relayUrl The relay URL to remove permanently
     * @return True if relay was removed, false if not tracked
     */
    public boolean abandonRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Same removal as promoteRelay; the two differ only in the log level and message.
        EvictedRelay removed = evictedRelays.remove(relayUrl);

        if (removed != null) {
            log.warn("relay_re_evaluator relay_abandoned url={} retry_count={} outcome=permanently_removed",
                    relayUrl, removed.retryCount());
            return true;
        }

        return false;
    }

    /**
     * Checks if a relay is currently tracked as evicted.
     *
     * @param relayUrl The relay URL to check
     * @return True if the relay is evicted and being tracked
     */
    public boolean isEvicted(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        return evictedRelays.containsKey(relayUrl);
    }

    /**
     * Returns the eviction record for a specific relay.
     *
     * @param relayUrl The relay URL
     * @return Eviction record, or null if not evicted
     */
    public EvictedRelay getEvictionRecord(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        return evictedRelays.get(relayUrl);
    }

    /**
     * Returns the count of evicted relays being tracked.
     *
     * @return Number of evicted relays
     */
    public int getEvictedCount() {
        return evictedRelays.size();
    }

    /**
     * Performs a re-evaluation pass over eligible relays.
     * <p>
     * Combines {@link #getEligibleForRetry()} with a callback for custom handling;
     * a retry attempt is recorded for each relay before the callback runs.
     * </p>
     *
     * @param retryHandler Callback to handle each eligible relay (e.g., attempt reconnection)
     * @return Number of relays that were eligible and processed
     */
    public int performReEvaluation(Consumer<String> retryHandler) {
        Objects.requireNonNull(retryHandler, "retryHandler");

        // Eligibility is decided once up front. A relay evicted or promoted while the callbacks
        // run is not reconsidered in this pass.
        Map<String, EvictedRelay> eligible = getEligibleForRetry();

        if (eligible.isEmpty()) {
            return 0;
        }

        log.info("relay_re_evaluator re_evaluation_started relay_count={}", eligible.size());

        for (String relayUrl : eligible.keySet()) {
            // The retry is counted before the handler runs, so a handler that throws or hangs
            // still uses one attempt, and the retry cap always holds.
            recordRetryAttempt(relayUrl);

            try {
                // Handler exceptions are caught per relay so that one failure does not stop the
                // rest of the batch. Errors are not thrown.
                retryHandler.accept(relayUrl);
            } catch (Exception e) {
                log.error("relay_re_evaluator retry_failed url={} reason={} impact=will_retry_later",
                        relayUrl, e.getMessage(), e);
            }
        }

        log.info("relay_re_evaluator re_evaluation_completed attempted={}", eligible.size());

        // This counts relays that were processed, including those whose handler threw.
        return eligible.size();
    }

    /**
     * Returns the configured retry interval.
     *
     * @return Retry interval duration
     */
    public Duration getRetryInterval() {
        return retryInterval;
    }

    /**
     * Returns the maximum retry count.
     *
     * @return Maximum number of retry attempts
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Returns all evicted relays being tracked (for persistence).
     *
     * @return Unmodifiable copy of all evicted relays
     */
    public Map<String, EvictedRelay> getAllEvictedRelays() {
        return Map.copyOf(evictedRelays);
    }

    /**
     * Restores evicted relays from persistence.
     *
     * @param evictedMap Map of relay URLs to their eviction records
     */
    public void restoreEvictedRelays(Map<String, EvictedRelay> evictedMap) {
        Objects.requireNonNull(evictedMap, "evictedMap");
        // putAll merges into the current state: restored records overwrite live ones with the same
        // URL, and the others are kept.
        evictedRelays.putAll(evictedMap);

        log.info("relay_re_evaluator evicted_restored count={}", evictedMap.size());
    }
}
