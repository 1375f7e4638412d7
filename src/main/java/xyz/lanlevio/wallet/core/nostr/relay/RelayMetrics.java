package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Immutable snapshot of relay performance metrics used for health scoring.
 * <p>
 * Captures three key metrics categories:
 * <ul>
 *   <li><strong>Latency</strong>: p95 latency for performance scoring</li>
 *   <li><strong>Operations</strong>: Success/failure counts for reliability tracking</li>
 *   <li><strong>Connections</strong>: Connection stability metrics</li>
 * </ul>
 * </p>
 * <p>
 * Used by {@link RelayHealthScorer} to calculate health scores and determine relay status
 * via a weighted scoring algorithm.
 * </p>
 *
 * @param relayUrl             WebSocket URL of the relay (must not be null)
 * @param p95Latency           95th percentile response latency (nullable if no data)
 * @param successfulOperations count of successful publish/query/subscribe operations
 * @param totalOperations      total count of operation attempts
 * @param successfulConnections count of successful connection attempts
 * @param connectionAttempts   total count of connection attempts
 * @param capturedAt           timestamp when these metrics were captured
 * @see RelayHealthScorer
 */
public record RelayMetrics(
        String relayUrl,
        Duration p95Latency,
        long successfulOperations,
        long totalOperations,
        long successfulConnections,
        long connectionAttempts,
        Instant capturedAt
) {
    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException     if relayUrl or capturedAt are null
     * @throws IllegalArgumentException if counts are negative or successful counts exceed their totals
     */
    public RelayMetrics {
        Objects.requireNonNull(relayUrl, "relayUrl");
        Objects.requireNonNull(capturedAt, "capturedAt");

        // These checks guarantee that every rate below falls within [0, 1] and that failures is
        // never negative.
        if (successfulOperations < 0) {
            throw new IllegalArgumentException("successfulOperations cannot be negative: " + successfulOperations);
        }
        if (totalOperations < 0) {
            throw new IllegalArgumentException("totalOperations cannot be negative: " + totalOperations);
        }
        if (successfulOperations > totalOperations) {
            throw new IllegalArgumentException("successfulOperations (" + successfulOperations +
                    ") cannot exceed totalOperations (" + totalOperations + ")");
        }
        if (successfulConnections < 0) {
            throw new IllegalArgumentException("successfulConnections cannot be negative: " + successfulConnections);
        }
        if (connectionAttempts < 0) {
            throw new IllegalArgumentException("connectionAttempts cannot be negative: " + connectionAttempts);
        }
        if (successfulConnections > connectionAttempts) {
            throw new IllegalArgumentException("successfulConnections (" + successfulConnections +
                    ") cannot exceed connectionAttempts (" + connectionAttempts + ")");
        }
    }

    /**
     * Creates initial metrics for a newly added relay (no data yet).
     *
     * @param relayUrl WebSocket URL of the relay
     * @return fresh metrics with zero counts and null latency
     * @throws NullPointerException if relayUrl is null
     */
    public static RelayMetrics initial(String relayUrl) {
        return new RelayMetrics(
                relayUrl,
                null,
                0L,
                0L,
                0L,
                0L,
                Instant.now()
        );
    }

    /**
     * Calculates the failure rate as total failures / total operations.
     *
     * @return failure rate in range [0.0, 1.0], or 0.0 if no operations recorded
     */
    public double failureRate() {
        // Zero operations yields 0.0 for both the failure rate and the success rate, so the two do
        // not sum to 1 in that case; the scorer uses 50 instead.
        if (totalOperations == 0) {
            return 0.0;
        }
        long failures = totalOperations - successfulOperations;
        return (double) failures / totalOperations;
    }

    /**
     * Calculates the success rate as successful operations / total operations.
     *
     * @return success rate in range [0.0, 1.0], or 0.0 if no operations recorded
     */
    public double successRate() {
        if (totalOperations == 0) {
            return 0.0;
        }
        return (double) successfulOperations / totalOperations;
    }

    /**
     * Calculates connection success rate as successful connections / connection attempts.
     *
     * @return connection success rate in range [0.0, 1.0], or 0.0 if no attempts recorded
     */
    public double connectionSuccessRate() {
        if (connectionAttempts == 0) {
            return 0.0;
        }
        return (double) successfulConnections / connectionAttempts;
    }

    /**
     * Checks if sufficient data exists for reliable health scoring.
     * <p>
     * Requires minimum 1 connection attempt and 1 operation for meaningful statistics.
     * </p>
     *
     * @return true if both connection attempts and operations are recorded
     */
    public boolean hasSufficientData() {
        return connectionAttempts > 0 && totalOperations > 0;
    }

    /**
     * Creates updated metrics with incremented operation counts.
     * <p>
     * Helper method for recording successful or failed operations.
     * </p>
     *
     * @param success true to increment successfulOperations, false for failure
     * @param latency optional latency to update p95 (null to preserve current)
     * @return new RelayMetrics with updated counts and current timestamp
     */
    public RelayMetrics withOperation(boolean success, Duration latency) {
        return new RelayMetrics(
                relayUrl,
                latency != null ? latency : p95Latency,
                success ? successfulOperations + 1 : successfulOperations,
                totalOperations + 1,
                successfulConnections,
                connectionAttempts,
                Instant.now()
        );
    }

    /**
     * Creates updated metrics with incremented connection counts.
     * <p>
     * Helper method for recording connection attempts and outcomes.
     * </p>
     *
     * @param success true to increment successfulConnections, false for failure
     * @return new RelayMetrics with updated counts and current timestamp
     */
    public RelayMetrics withConnectionAttempt(boolean success) {
        return new RelayMetrics(
                relayUrl,
                p95Latency,
                successfulOperations,
                totalOperations,
                success ? successfulConnections + 1 : successfulConnections,
                connectionAttempts + 1,
                Instant.now()
        );
    }
}
