package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Snapshot of aggregated relay health telemetry for monitoring and observability.
 * <p>
 * <b>Metrics Included:</b>
 * <ul>
 *   <li>Total relays tracked</li>
 *   <li>Status distribution (connected/degraded/disconnected)</li>
 *   <li>Average health scores and latencies</li>
 *   <li>Evicted relay count</li>
 *   <li>Success rate metrics</li>
 * </ul>
 * <p>
 * <b>Thread Safety:</b> Immutable value object, safe for concurrent access.
 * <p>
 * <b>Usage Example:</b>
 * <pre>{@code
 * RelayTelemetryCollector collector = new RelayTelemetryCollector(healthMonitor, reEvaluator, true);
 * RelayTelemetry telemetry = collector.collect();
 *
 * logger.info("Relay health: {} connected, {} degraded, {} disconnected",
 *     telemetry.connectedRelays(),
 *     telemetry.degradedRelays(),
 *     telemetry.disconnectedRelays());
 * }</pre>
 *
 * @param totalRelays total number of relays being tracked
 * @param connectedRelays count of relays with CONNECTED status
 * @param degradedRelays count of relays with DEGRADED status
 * @param disconnectedRelays count of relays with DISCONNECTED status
 * @param evictedRelays count of relays currently evicted
 * @param averageHealthScore average health score (0-100) across all relays
 * @param averageLatencyMs average P95 latency in milliseconds
 * @param totalOperations total operations across all relays
 * @param totalFailures total failed operations across all relays
 * @param overallSuccessRate overall success rate (0-1)
 * @param capturedAt timestamp when telemetry was collected
 */
public record RelayTelemetry(
        int totalRelays,
        int connectedRelays,
        int degradedRelays,
        int disconnectedRelays,
        int evictedRelays,
        double averageHealthScore,
        Double averageLatencyMs,  // Nullable if no P95 data available
        long totalOperations,
        long totalFailures,
        double overallSuccessRate,
        Instant capturedAt
) {

    /**
     * Only the total, the score range and the success-rate range are checked; the per-status
     * counts are not required to be non-negative or to sum to totalRelays.
     */
    public RelayTelemetry {
        Objects.requireNonNull(capturedAt, "capturedAt");
        if (totalRelays < 0) {
            throw new IllegalArgumentException("totalRelays cannot be negative");
        }
        if (averageHealthScore < 0 || averageHealthScore > 100) {
            throw new IllegalArgumentException("averageHealthScore must be between 0 and 100");
        }
        if (overallSuccessRate < 0 || overallSuccessRate > 1) {
            throw new IllegalArgumentException("overallSuccessRate must be between 0 and 1");
        }
    }

    /**
     * Creates an empty telemetry snapshot for initialization.
     *
     * @return telemetry with zero values
     */
    public static RelayTelemetry empty() {
        // A null average latency means no P95 samples were taken, and toLogString prints it as
        // N/A. Because the success rate is 0.0 and there are no relays, isHealthy() is false for
        // this snapshot.
        return new RelayTelemetry(
                0, 0, 0, 0, 0,
                0.0, null,
                0L, 0L, 0.0,
                Instant.now()
        );
    }

    /**
     * Formats telemetry as a structured log message.
     *
     * @return formatted log string
     */
    public String toLogString() {
        return String.format(
                "relay_telemetry total=%d connected=%d degraded=%d disconnected=%d evicted=%d " +
                "avg_health=%.1f avg_latency_ms=%s total_ops=%d failures=%d success_rate=%.3f",
                totalRelays, connectedRelays, degradedRelays, disconnectedRelays, evictedRelays,
                averageHealthScore,
                averageLatencyMs != null ? String.format("%.1f", averageLatencyMs) : "N/A",
                totalOperations, totalFailures, overallSuccessRate
        );
    }

    /**
     * Gets the health status distribution as fractions of all relays.
     *
     * @return map of status to fraction (0-1)
     */
    public Map<RelayStatus, Double> getHealthDistribution() {
        // This guard avoids dividing by zero. Callers get an empty map, not a map of NaN values.
        if (totalRelays == 0) {
            return Map.of();
        }

        // The fractions sum to 1 only if the status counts add up to totalRelays. For example, 3
        // connected, 1 degraded and 0 disconnected out of 4 gives 0.75, 0.25 and 0.0.
        return Map.of(
                RelayStatus.CONNECTED, (double) connectedRelays / totalRelays,
                RelayStatus.DEGRADED, (double) degradedRelays / totalRelays,
                RelayStatus.DISCONNECTED, (double) disconnectedRelays / totalRelays
        );
    }

    /**
     * Checks if telemetry indicates healthy relay state.
     * <p>
     * <b>Healthy criteria:</b>
     * <ul>
     *   <li>At least one connected relay</li>
     *   <li>Less than 50% disconnected</li>
     *   <li>Overall success rate ≥ 80%</li>
     * </ul>
     *
     * @return true if relays are healthy
     */
    public boolean isHealthy() {
        // With no relays the state counts as unhealthy, which also protects the division below.
        if (totalRelays == 0) {
            return false;
        }

        // For example, 2 disconnected out of 4 gives 0.50, which fails the strict less-than test,
        // so exactly half disconnected is unhealthy.
        double disconnectedPercentage = (double) disconnectedRelays / totalRelays;
        return connectedRelays > 0
                && disconnectedPercentage < 0.50
                && overallSuccessRate >= 0.80;
    }
}
