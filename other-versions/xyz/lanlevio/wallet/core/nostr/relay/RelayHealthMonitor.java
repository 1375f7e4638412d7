package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central coordinator for relay health monitoring.
 * <p>
 * Tracks metrics for all configured relays, calculates health scores,
 * and identifies candidates for eviction when health falls below thresholds.
 * </p>
 * <p>
 * <strong>Design Principles:</strong>
 * <ul>
 *   <li>Pure monitoring – no automatic eviction; caller decides actions</li>
 *   <li>Thread-safe – all operations support concurrent access</li>
 *   <li>Observable – emits structured logs for all state changes</li>
 * </ul>
 * </p>
 *
 * @see RelayMetrics
 * @see RelayHealthScorer
 */
public class RelayHealthMonitor {

    private static final Logger log = LoggerFactory.getLogger(RelayHealthMonitor.class);

    /**
     * Keyed by the relay URL exactly as given; no normalisation, so two spellings of one relay are
     * tracked as two separate entries.
     */
    private final ConcurrentHashMap<String, RelayMetrics> relayMetrics;
    private final double evictionThreshold;

    /**
     * Creates a health monitor with default eviction threshold of 30.0.
     */
    public RelayHealthMonitor() {
        this(30.0);
    }

    /**
     * Creates a health monitor with a custom eviction threshold.
     *
     * @param evictionThreshold The minimum acceptable health score (0-100)
     */
    public RelayHealthMonitor(double evictionThreshold) {
        // The range is inclusive. A threshold of 0.0 can never flag a relay, because a score is
        // only a candidate when strictly below the threshold.
        if (evictionThreshold < 0.0 || evictionThreshold > 100.0) {
            throw new IllegalArgumentException("evictionThreshold must be between 0 and 100: " + evictionThreshold);
        }

        this.relayMetrics = new ConcurrentHashMap<>();
        this.evictionThreshold = evictionThreshold;

        log.info("relay_health_monitor initialized eviction_threshold={}", evictionThreshold);
    }

    /**
     * Registers a relay for health tracking.
     * <p>
     * If the relay is already registered, this operation has no effect.
     * </p>
     *
     * @param relayUrl The relay URL to register
     */
    public void registerRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        // putIfAbsent keeps existing metrics, so registering again never resets counters. Use
        // resetMetrics for that.
        relayMetrics.putIfAbsent(relayUrl, RelayMetrics.initial(relayUrl));

        log.debug("relay_health_monitor relay_registered url={}", relayUrl);
    }

    /**
     * Records a connection attempt for a relay.
     * <p>
     * Automatically registers the relay if not already tracked.
     * </p>
     *
     * @param relayUrl The relay URL
     * @param success  Whether the connection attempt succeeded
     */
    public void recordConnectionAttempt(String relayUrl, boolean success) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // compute runs the read-modify-write atomically per key, so concurrent recordings for one
        // relay are never lost. The lambda must stay short and must not touch relayMetrics,
        // because it runs while the bin is locked.
        relayMetrics.compute(relayUrl, (url, current) -> {
            if (current == null) {
                // Creating the entry here is what makes recording auto-register an unknown relay.
                current = RelayMetrics.initial(url);
            }

            RelayMetrics updated = current.withConnectionAttempt(success);

            log.trace("relay_health_monitor connection_recorded url={} success={} attempts={} successes={}",
                    relayUrl, success,
                    updated.connectionAttempts(),
                    updated.successfulConnections());

            return updated;
        });
    }

    /**
     * Records an operation result with latency information.
     * <p>
     * Automatically registers the relay if not already tracked.
     * </p>
     *
     * @param relayUrl The relay URL
     * @param success  Whether the operation succeeded
     * @param latency  The operation latency
     */
    public void recordOperation(String relayUrl, boolean success, Duration latency) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Same atomic per-key update as connection attempts. latency is passed through unchecked,
        // so what null means is decided by withOperation.
        relayMetrics.compute(relayUrl, (url, current) -> {
            if (current == null) {
                current = RelayMetrics.initial(url);
            }

            RelayMetrics updated = current.withOperation(success, latency);

            log.trace("relay_health_monitor operation_recorded url={} success={} latency={} total={} successes={}",
                    relayUrl, success,
                    latency,
                    updated.totalOperations(),
                    updated.successfulOperations());

            return updated;
        });
    }

    /**
     * Returns current metrics for a relay.
     *
     * @param relayUrl The relay URL
     * @return Current metrics, or null if relay not tracked
     */
    public RelayMetrics getMetrics(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        return relayMetrics.get(relayUrl);
    }

    /**
     * Calculates the current health score for a relay.
     *
     * @param relayUrl The relay URL
     * @return Health score (0-100), or null if relay not tracked
     */
    public Double calculateScore(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        RelayMetrics metrics = relayMetrics.get(relayUrl);
        if (metrics == null) {
            return null;
        }

        // A new scorer is built from an immutable snapshot on every call. The score reflects the
        // metrics at the time of the get, not later updates.
        RelayHealthScorer scorer = new RelayHealthScorer(metrics);
        return scorer.calculateScore();
    }

    /**
     * Determines the health status for a relay.
     *
     * @param relayUrl The relay URL
     * @return Health status, or null if relay not tracked
     */
    public RelayStatus determineStatus(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        RelayMetrics metrics = relayMetrics.get(relayUrl);
        if (metrics == null) {
            return null;
        }

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);
        return scorer.determineStatus();
    }

    /**
     * Returns all relays with health scores below the eviction threshold.
     * <p>
     * This is a pure analysis method – it does not perform any eviction.
     * The caller decides whether to act on these results.
     * </p>
     *
     * @return Map of relay URL -> health score for eviction candidates
     */
    public Map<String, Double> getRelaysForEviction() {
        // A fresh map per call; the caller may mutate it without affecting monitor state.
        Map<String, Double> evictionCandidates = new ConcurrentHashMap<>();

        // Iteration over a ConcurrentHashMap is weakly consistent. Relays recorded or removed
        // during the scan may or may not appear, and no exception is thrown.
        for (Map.Entry<String, RelayMetrics> entry : relayMetrics.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();

            // Relays without enough data are never eviction candidates, however low their score,
            // so a new relay is not evicted on its first failure.
            if (!metrics.hasSufficientData()) {
                continue; // Skip relays without sufficient data
            }

            RelayHealthScorer scorer = new RelayHealthScorer(metrics);
            double score = scorer.calculateScore();

            // Strictly less than: a relay scoring exactly the threshold is kept.
            if (score < evictionThreshold) {
                evictionCandidates.put(url, score);

                log.debug("relay_health_monitor eviction_candidate url={} score={} threshold={}",
                        url, score, evictionThreshold);
            }
        }

        if (!evictionCandidates.isEmpty()) {
            log.info("relay_health_monitor eviction_candidates_identified count={} threshold={}",
                    evictionCandidates.size(), evictionThreshold);
        }

        return evictionCandidates;
    }

    /**
     * Returns a summary of all monitored relays with their health scores.
     *
     * @return Map of relay URL -> health score
     */
    public Map<String, Double> getHealthSummary() {
        Map<String, Double> summary = new ConcurrentHashMap<>();

        // Unlike eviction, the summary scores every relay, including those without sufficient
        // data, so early scores may rest on very few samples.
        for (Map.Entry<String, RelayMetrics> entry : relayMetrics.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();

            RelayHealthScorer scorer = new RelayHealthScorer(metrics);
            summary.put(url, scorer.calculateScore());
        }

        return summary;
    }

    /**
     * Removes a relay from tracking.
     * <p>
     * This does not affect the actual relay – it only stops tracking its health metrics.
     * </p>
     *
     * @param relayUrl The relay URL to remove
     * @return True if relay was removed, false if not tracked
     */
    public boolean removeRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        RelayMetrics removed = relayMetrics.remove(relayUrl);

        if (removed != null) {
            log.info("relay_health_monitor relay_removed url={}", relayUrl);
            return true;
        }

        return false;
    }

    /**
     * Resets metrics for a relay (clears all recorded data).
     *
     * @param relayUrl The relay URL
     */
    public void resetMetrics(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        // put overwrites unconditionally, and it also registers the relay if it was not tracked
        // before.
        relayMetrics.put(relayUrl, RelayMetrics.initial(relayUrl));

        log.debug("relay_health_monitor metrics_reset url={}", relayUrl);
    }

    /**
     * Returns the number of relays currently being monitored.
     *
     * @return Count of tracked relays
     */
    public int getRelayCount() {
        return relayMetrics.size();
    }

    /**
     * Returns the configured eviction threshold.
     *
     * @return Eviction threshold (0-100)
     */
    public double getEvictionThreshold() {
        return evictionThreshold;
    }

    /**
     * Returns all tracked relay metrics (for persistence).
     *
     * @return Unmodifiable copy of all relay metrics
     */
    public Map<String, RelayMetrics> getAllMetrics() {
        // Map.copyOf gives a point-in-time unmodifiable copy. It throws if a key or value is null,
        // which the ConcurrentHashMap here cannot hold.
        return Map.copyOf(relayMetrics);
    }

    /**
     * Restores relay metrics from persistence.
     *
     * @param metricsMap Map of relay URLs to their metrics
     */
    public void restoreMetrics(Map<String, RelayMetrics> metricsMap) {
        Objects.requireNonNull(metricsMap, "metricsMap");
        // putAll merges: restored entries overwrite live entries with the same URL, and relays
        // absent from metricsMap keep their current metrics.
        relayMetrics.putAll(metricsMap);

        log.info("relay_health_monitor metrics_restored count={}", metricsMap.size());
    }
}
