package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing health metrics of Nostr relay connections.
 *
 * <p>Provides thread-safe tracking of relay performance and connection patterns
 * to calculate health scores and determine relay status for selection optimization.
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * RelayHealthMonitor monitor = new RelayHealthMonitor();
 *
 * // Register relays
 * monitor.registerRelay("wss://relay.example.com");
 *
 * // Record connection attempts
 * monitor.recordConnectionAttempt("wss://relay.example.com", true);
 *
 * // Record operation results with latency
 * monitor.recordOperation("wss://relay.example.com", true, Duration.ofMillis(150));
 *
 * // Get health score
 * double score = monitor.calculateScore("wss://relay.example.com");
 *
 * // Get status
 * RelayStatus status = monitor.determineStatus("wss://relay.example.com");
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>All methods are thread-safe and can be called concurrently from multiple threads.
 * Internal state is managed using {@link ConcurrentHashMap}.
 *
 * <h2>Metrics Tracked</h2>
 * <ul>
 *   <li>Connection attempts and successes</li>
 *   <li>Operation successes and failures</li>
 *   <li>Average response latency</li>
 * </ul>
 *
 * @see RelayHealthScorer
 * @see RelayStatus
 * @see RelayMetrics
 */
public class RelayHealthMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayHealthMonitor.class);

    private final ConcurrentHashMap<String, RelayMetrics> relayMetrics;
    private final double evictionThreshold;

    /**
     * Creates a new health monitor with default eviction threshold.
     *
     * <p>Uses default evictionThreshold = 30.0, meaning relays with health scores
     * below 30 are considered candidates for eviction.
     */
    public RelayHealthMonitor() {
        // With the default, a relay is an eviction candidate once its score drops below 30.
        this(30.0);
    }

    /**
     * Creates a new health monitor with the specified eviction threshold.
     *
     * @param evictionThreshold Health score threshold for eviction (0-100).
     *                          Lower values evict less aggressively.
     * @throws IllegalArgumentException if threshold is not between 0 and 100
     */
    public RelayHealthMonitor(double evictionThreshold) {
        // NaN passes both comparisons and is accepted; with NaN no score is ever below the
        // threshold, so nothing is evicted.
        if (evictionThreshold < 0.0 || evictionThreshold > 100.0) {
            throw new IllegalArgumentException(
                "evictionThreshold must be between 0 and 100: " + evictionThreshold);
        }
        this.relayMetrics = new ConcurrentHashMap<>();
        this.evictionThreshold = evictionThreshold;

        LOGGER.info("relay_health_monitor initialized eviction_threshold={}", evictionThreshold);
    }

    /**
     * Registers a relay for health monitoring.
     *
     * <p>Initializes metrics for the relay. If already registered, this is a no-op.
     *
     * @param relayUrl The relay URL (must not be null)
     * @throws NullPointerException if relayUrl is null
     */
    public void registerRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // putIfAbsent keeps existing metrics, so registering twice does not wipe recorded history.
        relayMetrics.putIfAbsent(relayUrl, RelayMetrics.initial(relayUrl));

        LOGGER.debug("relay_health_monitor relay_registered url={}", relayUrl);
    }

    /**
     * Records a connection attempt to a relay.
     *
     * <p>Updates connection attempt and success counters.
     *
     * @param relayUrl The relay URL
     * @param success true if connection succeeded, false if failed
     * @throws NullPointerException if relayUrl is null
     */
    public void recordConnectionAttempt(String relayUrl, boolean success) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // compute runs atomically per key, so concurrent records for one relay are not lost; an
        // unknown relay is registered on its first record.
        relayMetrics.compute(relayUrl, (url, current) -> {
            if (current == null) {
                current = RelayMetrics.initial(url);
            }

            // The metrics are replaced, not changed in place, so readers holding an earlier
            // snapshot see stable values.
            RelayMetrics updated = current.withConnectionAttempt(success);

            LOGGER.trace("relay_health_monitor connection_recorded url={} success={} attempts={} successes={}",
                relayUrl, success, updated.connectionAttempts(), updated.successfulConnections());

            return updated;
        });
    }

    /**
     * Records an operation result with latency.
     *
     * <p>Updates operation counters and latency statistics.
     *
     * @param relayUrl The relay URL
     * @param success true if operation succeeded, false if failed
     * @param latency The operation latency
     * @throws NullPointerException if relayUrl is null
     */
    public void recordOperation(String relayUrl, boolean success, Duration latency) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Same atomic, auto-registering update as recordConnectionAttempt; latency is not
        // null-checked here and goes straight to withOperation.
        relayMetrics.compute(relayUrl, (url, current) -> {
            if (current == null) {
                current = RelayMetrics.initial(url);
            }

            RelayMetrics updated = current.withOperation(success, latency);

            LOGGER.trace("relay_health_monitor operation_recorded url={} success={} latency={} total={} successes={}",
                relayUrl, success, latency, updated.totalOperations(), updated.successfulOperations());

            return updated;
        });
    }

    /**
     * Gets the current metrics for a relay.
     *
     * @param relayUrl The relay URL
     * @return Current metrics, or null if relay is not registered
     * @throws NullPointerException if relayUrl is null
     */
    public RelayMetrics getMetrics(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");
        // Returns null for unknown relays, unlike the record methods, which create entries.
        return relayMetrics.get(relayUrl);
    }

    /**
     * Calculates the health score for a relay.
     *
     * <p>Returns null if the relay is not registered.
     *
     * @param relayUrl The relay URL
     * @return Health score (0-100), or null if relay is not registered
     * @throws NullPointerException if relayUrl is null
     */
    public Double calculateScore(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        RelayMetrics metrics = relayMetrics.get(relayUrl);
        if (metrics == null) {
            return null;
        }

        // A new scorer is built from a snapshot on each call, so the score reflects the metrics at
        // that moment without locking.
        RelayHealthScorer scorer = new RelayHealthScorer(metrics);
        return scorer.calculateScore();
    }

    /**
     * Determines the status for a relay based on its health metrics.
     *
     * <p>Returns null if the relay is not registered.
     *
     * @param relayUrl The relay URL
     * @return Relay status, or null if relay is not registered
     * @throws NullPointerException if relayUrl is null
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
     * Gets relays that should be evicted based on health scores.
     *
     * <p>Returns a map of relay URLs to their health scores for relays with:
     * <ul>
     *   <li>Health score below eviction threshold</li>
     *   <li>Sufficient metrics data for scoring</li>
     * </ul>
     *
     * @return Map of relay URL to health score, empty if no relays meet eviction criteria
     */
    public Map<String, Double> getRelaysForEviction() {
        // Iterating a ConcurrentHashMap is weakly consistent: relays added or changed during the
        // loop may or may not appear, and no exception is thrown.
        Map<String, Double> evictionCandidates = new ConcurrentHashMap<>();

        for (Map.Entry<String, RelayMetrics> entry : relayMetrics.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();

            // Only consider relays with sufficient data
            if (!metrics.hasSufficientData()) {
                continue;
            }

            RelayHealthScorer scorer = new RelayHealthScorer(metrics);
            double score = scorer.calculateScore();

            // Strictly below: a score exactly at the threshold is not evicted.
            if (score < evictionThreshold) {
                evictionCandidates.put(url, score);

                LOGGER.debug("relay_health_monitor eviction_candidate url={} score={} threshold={}",
                    url, score, evictionThreshold);
            }
        }

        if (!evictionCandidates.isEmpty()) {
            LOGGER.info("relay_health_monitor eviction_candidates_identified count={} threshold={}",
                evictionCandidates.size(), evictionThreshold);
        }

        // Only reports candidates; nothing is removed, so callers must call removeRelay
        // themselves.
        return evictionCandidates;
    }

    /**
     * Gets health scores for all registered relays.
     *
     * @return Map of relay URL to health score
     */
    public Map<String, Double> getHealthSummary() {
        Map<String, Double> summary = new ConcurrentHashMap<>();

        // Unlike eviction, this scores every relay, including ones without enough data.
        for (Map.Entry<String, RelayMetrics> entry : relayMetrics.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();

            RelayHealthScorer scorer = new RelayHealthScorer(metrics);
            summary.put(url, scorer.calculateScore());
        }

        return summary;
    }

    /**
     * Removes a relay from health monitoring.
     *
     * <p>This is typically called when a relay is evicted from the pool.
     *
     * @param relayUrl The relay URL
     * @return true if relay was registered and removed, false if not registered
     * @throws NullPointerException if relayUrl is null
     */
    public boolean removeRelay(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Returns false for an unknown relay rather than throwing.
        RelayMetrics removed = relayMetrics.remove(relayUrl);

        if (removed != null) {
            LOGGER.info("relay_health_monitor relay_removed url={}", relayUrl);
            return true;
        }

        return false;
    }

    /**
     * Resets metrics for a relay.
     *
     * <p>This is useful when a relay comes back online after being down
     * and you want to give it a fresh start.
     *
     * @param relayUrl The relay URL
     * @throws NullPointerException if relayUrl is null
     */
    public void resetMetrics(String relayUrl) {
        Objects.requireNonNull(relayUrl, "relayUrl");

        // Unlike registerRelay, this overwrites any existing entry, and it registers the relay if
        // it was absent.
        relayMetrics.put(relayUrl, RelayMetrics.initial(relayUrl));

        LOGGER.debug("relay_health_monitor metrics_reset url={}", relayUrl);
    }

    /**
     * Gets the number of registered relays.
     *
     * @return Count of relays being monitored
     */
    public int getRelayCount() {
        return relayMetrics.size();
    }

    /**
     * Gets the eviction threshold.
     *
     * @return The configured eviction threshold (0-100)
     */
    public double getEvictionThreshold() {
        return evictionThreshold;
    }

    /**
     * Gets all metrics for all registered relays.
     *
     * <p>This method returns an immutable copy of the internal metrics map.
     *
     * @return Immutable copy of all relay metrics
     */
    public Map<String, RelayMetrics> getAllMetrics() {
        // Map.copyOf gives an unmodifiable snapshot; the RelayMetrics values are shared, not
        // deep-copied.
        return Map.copyOf(relayMetrics);
    }

    /**
     * Restores previously saved metrics.
     *
     * <p>Existing metrics for the same relays are replaced by the restored values.
     *
     * @param metricsMap Map of relay URL to metrics to restore
     * @throws NullPointerException if metricsMap is null
     */
    public void restoreMetrics(Map<String, RelayMetrics> metricsMap) {
        Objects.requireNonNull(metricsMap, "metricsMap");

        // Entries are added one at a time, so concurrent readers may see part of the restore; a
        // null key or value throws NullPointerException from ConcurrentHashMap.
        relayMetrics.putAll(metricsMap);

        LOGGER.info("relay_health_monitor metrics_restored count={}", metricsMap.size());
    }
}
