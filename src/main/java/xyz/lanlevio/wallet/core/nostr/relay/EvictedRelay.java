package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Immutable record representing a relay that has been evicted due to poor health.
 *
 * <p>Stores eviction metadata including timestamp and retry information
 * for exponential backoff when attempting to readd relays to the pool.
 *
 * <h2>Exponential Backoff Logic</h2>
 * <p>Retry eligibility is determined by:
 * {@code next_retry_time = evictedAt + (retryInterval * 2^retryCount)}
 *
 * <p>Example with 5-minute base interval:
 * <ul>
 *   <li>1st retry: 5 minutes after eviction (2^0 * 5min)</li>
 *   <li>2nd retry: 10 minutes after eviction (2^1 * 5min)</li>
 *   <li>3rd retry: 20 minutes after eviction (2^2 * 5min)</li>
 *   <li>4th retry: 40 minutes after eviction (2^3 * 5min)</li>
 *   <li>5th retry: 80 minutes after eviction (2^4 * 5min)</li>
 * </ul>
 *
 * @param relayUrl The URL of the evicted relay
 * @param evictedAt When this relay was evicted
 * @param evictionScore Health score at time of eviction (0-100)
 * @param retryCount Number of retry attempts so far (0 = first retry)
 */
public record EvictedRelay(
        String relayUrl,
        Instant evictedAt,
        double evictionScore,
        int retryCount) {

    /**
     * A shift of 63 would reach the sign bit of a long, so 62 is the largest shift that keeps the
     * multiplier positive.
     */
    private static final int MAX_BACKOFF_SHIFT = 62;

    /**
     * Creates a new eviction record with validation.
     *
     * @param relayUrl The relay URL (required)
     * @param evictedAt The eviction timestamp (required)
     * @param evictionScore The health score at eviction (must be 0-100)
     * @param retryCount The retry count (must be >= 0)
     * @throws NullPointerException if relayUrl or evictedAt is null
     * @throws IllegalArgumentException if scores/counts are invalid
     */
    public EvictedRelay {
        Objects.requireNonNull(relayUrl, "relayUrl");
        Objects.requireNonNull(evictedAt, "evictedAt");

        // Applies the same 0-100 range the health monitor uses for its threshold; NaN fails
        // neither comparison and is accepted.
        if (evictionScore < 0.0 || evictionScore > 100.0) {
            throw new IllegalArgumentException(
                "evictionScore must be between 0 and 100: " + evictionScore);
        }

        // Zero is allowed and means no retry has failed yet, so the first wait is one base
        // interval.
        if (retryCount < 0) {
            throw new IllegalArgumentException(
                "retryCount cannot be negative: " + retryCount);
        }
    }

    /**
     * Creates an initial eviction record (first eviction).
     *
     * @param relayUrl The relay URL
     * @param evictionScore The health score at eviction
     * @return New eviction record with retry count = 0
     */
    public static EvictedRelay create(String relayUrl, double evictionScore) {
        // The eviction time is taken from the system clock here, and every later backoff is
        // measured from it.
        return new EvictedRelay(relayUrl, Instant.now(), evictionScore, 0);
    }

    /**
     * Creates an updated record for a failed retry attempt.
     *
     * @return New eviction record with incremented retry count
     */
    public EvictedRelay withRetry() {
        // evictedAt stays fixed, so each delay counts from the first eviction, not from the last
        // retry; e.g. with 5 minutes and retryCount 2, the relay is eligible 20 minutes after
        // eviction.
        return new EvictedRelay(relayUrl, evictedAt, evictionScore, retryCount + 1);
    }

    /**
     * Checks if this evicted relay is eligible for retry based on backoff schedule.
     *
     * <p>Uses exponential backoff: {@code interval * 2^retryCount}
     *
     * @param retryInterval Base retry interval (e.g., 5 minutes)
     * @return true if enough time has passed and relay can be retried
     */
    public boolean isEligibleForRetry(Duration retryInterval) {
        Objects.requireNonNull(retryInterval, "retryInterval");

        // Calculate exponential backoff delay
        long multiplier = 1L << Math.min(retryCount, MAX_BACKOFF_SHIFT); // Cap to prevent overflow
        // multipliedBy throws ArithmeticException if the product overflows Duration, and plus
        // throws if the result passes Instant's range, so large counts with a long interval fail
        // rather than wrap.
        Instant nextRetryTime = evictedAt.plus(retryInterval.multipliedBy(multiplier));

        // Strictly after: a check made at exactly nextRetryTime still returns false.
        return Instant.now().isAfter(nextRetryTime);
    }
}
