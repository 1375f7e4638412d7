package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Objects;

/**
 * Calculates health scores and determines status for Nostr relays based on performance metrics.
 * <p>
 * Uses a weighted scoring algorithm that combines:
 * <ul>
 *   <li><strong>Latency score (40% weight)</strong>: Lower p95 latency = higher score</li>
 *   <li><strong>Success rate score (40% weight)</strong>: Higher success rate = higher score</li>
 *   <li><strong>Availability score (20% weight)</strong>: Connection uptime</li>
 * </ul>
 * </p>
 * <p>
 * <strong>Scoring Formula:</strong>
 * <pre>
 * healthScore = (latencyScore * 0.4) + (successRateScore * 0.4) + (availabilityScore * 0.2)
 * </pre>
 * </p>
 * <p>
 * <strong>Status Determination:</strong>
 * <ul>
 *   <li>CONNECTED: score >= 70 (healthy, preferred)</li>
 *   <li>DEGRADED: score >= 30 (usable but suboptimal)</li>
 *   <li>DISCONNECTED: score < 30 (unhealthy, should be avoided)</li>
 * </ul>
 * </p>
 * <p>
 * <strong>Thread Safety:</strong> This class is immutable and thread-safe.
 * </p>
 *
 * @see RelayMetrics
 * @see RelayStatus
 */
public class RelayHealthScorer {

    // Scoring constants
    /**
     * Target latency SLO (Service Level Objective) for perfect scores.
     * Latencies at or below this threshold receive 100% latency score.
     */
    public static final Duration TARGET_LATENCY_SLO = Duration.ofMillis(500);

    /**
     * Maximum tolerable latency before score reaches zero.
     * Latencies at or above this threshold receive 0% latency score.
     */
    public static final Duration MAX_TOLERABLE_LATENCY = Duration.ofSeconds(5);

    /**
     * Threshold for marking a relay as CONNECTED (healthy).
     */
    public static final double CONNECTED_THRESHOLD = 70.0;

    /**
     * Threshold for marking a relay as DEGRADED (usable but suboptimal).
     * Relays scoring below this are marked DISCONNECTED.
     */
    public static final double DEGRADED_THRESHOLD = 30.0;

    // Weighting factors (must sum to 1.0)
    private static final double LATENCY_WEIGHT = 0.4;
    private static final double SUCCESS_RATE_WEIGHT = 0.4;
    /**
     * The three weights sum to 1.0, which keeps the combined score within 0 to 100 when each
     * component is within that range.
     */
    private static final double AVAILABILITY_WEIGHT = 0.2;

    private final RelayMetrics metrics;

    /**
     * Creates a new RelayHealthScorer for the given relay metrics.
     *
     * @param metrics relay performance metrics (must not be null)
     * @throws NullPointerException if metrics is null
     */
    public RelayHealthScorer(RelayMetrics metrics) {
        this.metrics = Objects.requireNonNull(metrics, "metrics");
    }

    /**
     * Calculates the overall health score for the relay (0–100 scale).
     * <p>
     * The score is a weighted combination of latency, success rate, and availability metrics.
     * Higher scores indicate better health.
     * </p>
     *
     * @return health score from 0.0 to 100.0
     */
    public double calculateScore() {
        double latencyScore = calculateLatencyScore();
        double successRateScore = calculateSuccessRateScore();
        double availabilityScore = calculateAvailabilityScore();

        // Worked example: latency 100, success 0.8 → 80, availability 50 gives 40 + 32 + 10 = 82,
        // which is CONNECTED.
        return (latencyScore * LATENCY_WEIGHT)
                + (successRateScore * SUCCESS_RATE_WEIGHT)
                + (availabilityScore * AVAILABILITY_WEIGHT);
    }

    /**
     * Calculates latency score based on exponential decay from p95 latency.
     * <p>
     * Scoring breakpoints:
     * <ul>
     *   <li>&lt;=500ms: 100 points (perfect)</li>
     *   <li>500-5000ms: Exponential decay 100 * exp(-3 * ratio)</li>
     *   <li>&gt;=5000ms: 0 points (unacceptable)</li>
     *   <li>No data: 50 points (neutral)</li>
     * </ul>
     * </p>
     *
     * @return latency score from 0.0 to 100.0
     */
    private double calculateLatencyScore() {
        Duration p95Latency = metrics.p95Latency();

        // Default score if no latency data available (assume neutral)
        if (p95Latency == null || p95Latency.isNegative() || p95Latency.isZero()) {
            return 50.0; // Neutral score when no data
        }

        long latencyMs = p95Latency.toMillis();
        long targetMs = TARGET_LATENCY_SLO.toMillis();
        long maxMs = MAX_TOLERABLE_LATENCY.toMillis();

        if (latencyMs <= targetMs) {
            return 100.0; // Perfect score for fast relays
        } else if (latencyMs >= maxMs) {
            return 0.0; // Zero score for very slow relays
        } else {
            // Exponential decay between target and max
            double ratio = (double) (latencyMs - targetMs) / (maxMs - targetMs);
            return 100.0 * Math.exp(-3.0 * ratio); // Exponential decay curve
        }
    }

    /**
     * Calculates success rate score from operation outcomes.
     * <p>
     * Score = (successfulOperations / totalOperations) * 100
     * </p>
     *
     * @return success rate score from 0.0 to 100.0
     */
    private double calculateSuccessRateScore() {
        long total = metrics.totalOperations();
        long successes = metrics.successfulOperations();

        if (total == 0) {
            // With no data, every component scores 50, so a new relay gets an overall 50 and lands
            // in DEGRADED rather than DISCONNECTED.
            return 50.0; // Neutral score when no operation data
        }

        return 100.0 * ((double) successes / total);
    }

    /**
     * Calculates availability score from connection attempt outcomes.
     * <p>
     * Score = (successfulConnections / connectionAttempts) * 100
     * </p>
     *
     * @return availability score from 0.0 to 100.0
     */
    private double calculateAvailabilityScore() {
        long attempts = metrics.connectionAttempts();
        long successes = metrics.successfulConnections();

        if (attempts == 0) {
            return 50.0; // Neutral score when no connection data
        }

        return 100.0 * ((double) successes / attempts);
    }

    /**
     * Determines relay status based on health score thresholds.
     *
     * @return relay status (CONNECTED, DEGRADED, or DISCONNECTED)
     */
    public RelayStatus determineStatus() {
        double score = calculateScore();

        if (score >= CONNECTED_THRESHOLD) {
            return RelayStatus.CONNECTED;
        } else if (score >= DEGRADED_THRESHOLD) {
            return RelayStatus.DEGRADED;
        } else {
            return RelayStatus.DISCONNECTED;
        }
    }

    /**
     * Returns the relay metrics used for scoring.
     *
     * @return metrics (never null)
     */
    public RelayMetrics metrics() {
        return metrics;
    }

    /**
     * Returns a detailed breakdown of score components for debugging and monitoring.
     *
     * @return human-readable score breakdown
     */
    public String toScoreSummary() {
        double overall = calculateScore();
        // Each component is recomputed here and again inside determineStatus, which is harmless
        // because the metrics never change.
        double latency = calculateLatencyScore();
        double successRate = calculateSuccessRateScore();
        double availability = calculateAvailabilityScore();

        RelayStatus status = determineStatus();

        return String.format(
                "HealthScore[overall=%.1f, latency=%.1f, successRate=%.1f, availability=%.1f, status=%s]",
                overall, latency, successRate, availability, status
        );
    }
}
