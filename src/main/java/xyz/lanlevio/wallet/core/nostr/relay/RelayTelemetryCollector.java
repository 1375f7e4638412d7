package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects aggregated relay health telemetry from multiple infrastructure components.
 * <p>
 * Provides a single point for collecting and aggregating relay health metrics and
 * evictions for monitoring and observability.
 * <p>
 * <b>Usage:</b>
 * <pre>{@code
 * RelayTelemetryCollector collector = new RelayTelemetryCollector(
 *     healthMonitor,
 *     reEvaluator,
 *     true
 * );
 *
 * RelayTelemetry telemetry = collector.collect();
 * logger.info(telemetry.toLogString());
 *
 * if (!telemetry.isHealthy()) {
 *     alert("Relay health degraded: " + telemetry.getHealthDistribution());
 * }
 * }</pre>
 *
 * @see RelayTelemetry
 * @see RelayHealthMonitor
 * @see RelayReEvaluator
 */
public class RelayTelemetryCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayTelemetryCollector.class);

    private final RelayHealthMonitor healthMonitor;
    private final RelayReEvaluator reEvaluator;
    private final boolean enabled;

    /**
     * Creates a telemetry collector with both monitoring components (disabled).
     *
     * @param healthMonitor the health monitor instance
     * @param reEvaluator   the re-evaluator instance
     */
    public RelayTelemetryCollector(RelayHealthMonitor healthMonitor, RelayReEvaluator reEvaluator) {
        this(healthMonitor, reEvaluator, false);
    }

    /**
     * Creates a telemetry collector with configurable enablement.
     * <p>
     * When disabled (default), {@link #collect()} returns empty telemetry and
     * {@link #collectAndLog()} is a no-op, but no exceptions are thrown.
     *
     * @param healthMonitor the health monitor instance
     * @param reEvaluator   the re-evaluator instance
     * @param enabled       whether telemetry collection is enabled
     */
    public RelayTelemetryCollector(RelayHealthMonitor healthMonitor,
                                   RelayReEvaluator reEvaluator,
                                   boolean enabled) {
        this.healthMonitor = Objects.requireNonNull(healthMonitor, "healthMonitor");
        this.reEvaluator = Objects.requireNonNull(reEvaluator, "reEvaluator");
        this.enabled = enabled;

        if (enabled) {
            LOGGER.info("relay_telemetry_collector initialized status=enabled");
        } else {
            LOGGER.debug("relay_telemetry_collector initialized status=disabled");
        }
    }

    /**
     * Checks if telemetry collection is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Collects current relay telemetry snapshot.
     * <p>
     * <b>Behavior:</b>
     * <ul>
     *   <li>When disabled: Returns empty telemetry, logs at TRACE level</li>
     *   <li>When enabled: Aggregates health metrics and evictions, logs at DEBUG level</li>
     * </ul>
     *
     * @return telemetry snapshot with current metrics (empty if disabled)
     */
    public RelayTelemetry collect() {
        // The disabled path returns a fresh empty() snapshot, stamped with the current time,
        // without touching the monitor or the re-evaluator.
        if (!enabled) {
            LOGGER.trace("relay_telemetry_collector collection_skipped reason=disabled");
            return RelayTelemetry.empty();
        }

        Map<String, RelayMetrics> allMetrics = healthMonitor.getAllMetrics();
        // Evicted relays are only counted. They are not removed from totalRelays, so a relay can
        // be both evicted and counted under a status.
        Map<String, EvictedRelay> evictedRelays = reEvaluator.getAllEvictedRelays();

        // Calculate counts by status
        int totalRelays = allMetrics.size();
        int evictedCount = evictedRelays.size();
        int connectedCount = 0;
        int degradedCount = 0;
        int disconnectedCount = 0;

        double totalHealthScore = 0.0;
        double totalLatency = 0.0;
        int latencyCount = 0;
        long totalOperations = 0;
        long totalSuccesses = 0;

        for (RelayMetrics metrics : allMetrics.values()) {
            // A new scorer is built per relay, so score and status both come from the same metrics
            // snapshot.
            RelayHealthScorer scorer = new RelayHealthScorer(metrics);
            double score = scorer.calculateScore();
            // This switch has no default branch, so a RelayStatus constant added later would be
            // silently left out of the counts.
            RelayStatus status = scorer.determineStatus();

            totalHealthScore += score;

            switch (status) {
                case CONNECTED -> connectedCount++;
                case DEGRADED -> degradedCount++;
                case DISCONNECTED -> disconnectedCount++;
            }

            // Relays without P95 data are left out of the latency average rather than counted as
            // zero. For example, samples of 100 ms and 300 ms with one relay missing give 200 ms.
            if (metrics.p95Latency() != null) {
                // toMillis() truncates to whole milliseconds before averaging.
                totalLatency += metrics.p95Latency().toMillis();
                latencyCount++;
            }

            totalOperations += metrics.totalOperations();
            totalSuccesses += metrics.successfulOperations();
        }

        // Calculate aggregates
        double averageHealthScore = totalRelays > 0 ? totalHealthScore / totalRelays : 0.0;
        // The average stays null when no relay reported latency, matching the nullable field in
        // RelayTelemetry.
        Double averageLatencyMs = latencyCount > 0 ? totalLatency / latencyCount : null;
        long totalFailures = totalOperations - totalSuccesses;
        // With no operations the rate is 0.0, not NaN, which keeps the RelayTelemetry range check
        // from throwing. For example, 90 successes out of 100 operations gives 0.9 and 10
        // failures.
        double overallSuccessRate = totalOperations > 0 ? (double) totalSuccesses / totalOperations : 0.0;

        // The constructor rejects an average score outside 0 to 100, so a scorer value outside
        // that range makes collect() throw.
        RelayTelemetry telemetry = new RelayTelemetry(
                totalRelays,
                connectedCount,
                degradedCount,
                disconnectedCount,
                evictedCount,
                averageHealthScore,
                averageLatencyMs,
                totalOperations,
                totalFailures,
                overallSuccessRate,
                Instant.now()
        );

        LOGGER.debug("relay_telemetry_collector collected {}", telemetry.toLogString());

        return telemetry;
    }

    /**
     * Collects telemetry and logs at INFO level.
     * <p>
     * When disabled, this is a no-op (doesn't collect or log anything).
     */
    public void collectAndLog() {
        if (!enabled) {
            return;
        }

        // The snapshot is logged at DEBUG inside collect() and again at INFO here.
        RelayTelemetry telemetry = collect();
        LOGGER.info(telemetry.toLogString());
    }
}
