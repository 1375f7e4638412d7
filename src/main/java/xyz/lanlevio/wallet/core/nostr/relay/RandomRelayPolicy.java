package xyz.lanlevio.wallet.core.nostr.relay;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Random relay selection policy with health-aware prioritization.
 *
 * <p>Selects relays randomly while prioritizing healthy relays for better reliability.
 * Falls back to degraded relays only when healthy relays are insufficient.
 *
 * @see RelaySelectionPolicy
 */
public class RandomRelayPolicy implements RelaySelectionPolicy {

    private final Random random;

    /**
     * Creates a policy with secure random source.
     */
    public RandomRelayPolicy() {
        // SecureRandom keeps the order unpredictable; the other constructor lets tests fix the
        // sequence.
        this(new SecureRandom());
    }

    /**
     * Creates a policy with a supplied random source (for testing).
     *
     * @param random The random source (must not be null)
     * @throws NullPointerException if random is null
     */
    public RandomRelayPolicy(Random random) {
        this.random = Objects.requireNonNull(random, "random");
    }

    @Override
    public List<RelayConnection> select(
            Collection<RelayConnection> availableRelays,
            int requestedCount,
            SelectionContext context) {

        Objects.requireNonNull(availableRelays, "availableRelays");
        Objects.requireNonNull(context, "context");

        // An empty input is an error, but a non-empty input with no available relays gives an
        // empty list.
        if (availableRelays.isEmpty()) {
            throw new IllegalArgumentException("availableRelays cannot be empty");
        }

        if (requestedCount <= 0) {
            throw new IllegalArgumentException(
                "requestedCount must be > 0, got: " + requestedCount);
        }

        // Separate healthy and degraded relays
        List<RelayConnection> healthyRelays = new ArrayList<>();
        List<RelayConnection> degradedRelays = new ArrayList<>();

        for (RelayConnection relay : availableRelays) {
            // Disconnected relays are skipped entirely, so the result may be shorter than
            // requestedCount.
            if (!relay.isAvailable()) {
                continue;
            }

            if (relay.isHealthy()) {
                healthyRelays.add(relay);
            } else {
                degradedRelays.add(relay);
            }
        }

        // Shuffle both groups
        Collections.shuffle(healthyRelays, random);
        // The degraded group is shuffled in its own turn, so it never mixes with the healthy group
        // in the order.
        Collections.shuffle(degradedRelays, random);

        // Prioritize healthy relays, fall back to degraded only if needed
        List<RelayConnection> selected = new ArrayList<>(
            healthyRelays.subList(0, Math.min(requestedCount, healthyRelays.size()))
        );

        // Add degraded relays if we haven't reached requested count
        int remaining = requestedCount - selected.size();
        // Degraded relays are added only after every healthy relay, e.g. with 2 healthy, 5
        // degraded and 4 requested, the result is 2 healthy then 2 random degraded.
        if (remaining > 0 && !degradedRelays.isEmpty()) {
            int degradedCount = Math.min(remaining, degradedRelays.size());
            selected.addAll(degradedRelays.subList(0, degradedCount));
        }

        // Returns an immutable copy so callers cannot alter it, and it is detached from the
        // subList views.
        return List.copyOf(selected);
    }
}
