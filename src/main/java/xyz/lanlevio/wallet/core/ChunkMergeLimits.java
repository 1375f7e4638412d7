package xyz.lanlevio.wallet.core;

import java.time.Duration;
import java.util.Objects;

/**
 * Sizing for pre-spend chunk merges.
 *
 * <p>A merge consolidates a chunk of proofs through the mint's swap endpoint.
 * A swap is sent again only when the mint's answer was not conclusive; answers
 * the mint actually gave are never re-asked.
 *
 * @param maxInputsPerSwap ceiling on inputs per merge swap, at least 2
 * @param replayAttempts   attempts at the swap, counting the first one
 * @param replayBackoff    base delay between attempts, multiplied by the
 *     number of attempts already made
 */
record ChunkMergeLimits(int maxInputsPerSwap, int replayAttempts, Duration replayBackoff) {

    /**
     * Up to 1000 inputs per swap, three attempts, with waits of 500 ms and then 1000 ms between
     * them.
     */
    static final ChunkMergeLimits DEFAULT =
            new ChunkMergeLimits(1000, 3, Duration.ofMillis(500));

    ChunkMergeLimits {
        // Fewer than two inputs would leave nothing to consolidate.
        if (maxInputsPerSwap < 2) {
            throw new IllegalArgumentException(
                    "maxInputsPerSwap must be at least 2, got " + maxInputsPerSwap);
        }
        // One attempt means the swap is sent once and never replayed.
        if (replayAttempts < 1) {
            throw new IllegalArgumentException(
                    "replayAttempts must be at least 1, got " + replayAttempts);
        }
        // A zero backoff is allowed and means replays follow without waiting.
        Objects.requireNonNull(replayBackoff, "replayBackoff");
    }
}
