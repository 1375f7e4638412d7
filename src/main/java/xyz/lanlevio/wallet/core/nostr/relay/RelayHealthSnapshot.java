package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable snapshot of relay health state for persistence.
 * <p>
 * Contains current metrics and eviction records for all tracked relays.
 * Used by {@link RelayHealthRepository} to persist and restore relay health state
 * across application restarts.
 * </p>
 * <p>
 * <strong>Structure:</strong>
 * <ul>
 *   <li>metrics: Map of relay URL → RelayMetrics (current performance data)</li>
 *   <li>evictedRelays: Map of relay URL → EvictedRelay (quarantined relays)</li>
 *   <li>capturedAt: Timestamp when snapshot was created</li>
 * </ul>
 * </p>
 *
 * @param metrics       map of relay URLs to their current metrics (must not be null)
 * @param evictedRelays map of relay URLs to their eviction records (must not be null)
 * @param capturedAt    timestamp when this snapshot was captured (must not be null)
 * @see RelayHealthRepository
 * @see RelayMetrics
 * @see EvictedRelay
 */
public record RelayHealthSnapshot(
        Map<String, RelayMetrics> metrics,
        Map<String, EvictedRelay> evictedRelays,
        Instant capturedAt
) {
    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException if any parameter is null (message includes parameter name)
     */
    public RelayHealthSnapshot {
        // Only the references are checked; the maps are not copied, so the snapshot is only as
        // immutable as the maps passed in.
        Objects.requireNonNull(metrics, "metrics");
        Objects.requireNonNull(evictedRelays, "evictedRelays");
        Objects.requireNonNull(capturedAt, "capturedAt");
    }

    /**
     * Checks if this snapshot contains any data.
     *
     * @return true if both metrics and evictedRelays are empty
     */
    public boolean isEmpty() {
        return metrics.isEmpty() && evictedRelays.isEmpty();
    }
}
