package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Selects relay subsets with deterministic stickiness and failover ordering.
 * <p>
 * Remembers how often each relay URL has been selected. Selection priority:
 * <ol>
 *   <li>Already-selected relays that are healthy (sticky)</li>
 *   <li>Already-selected relays that are degraded (sticky fallback)</li>
 *   <li>Available healthy relays (fill gaps)</li>
 *   <li>Remaining available degraded relays (overflow)</li>
 * </ol>
 * <p>
 * <b>Thread-safe:</b> Uses ConcurrentHashMap for sticky state.
 */
public class StickyRelayPolicy implements RelaySelectionPolicy {

    /**
     * This maps each URL to its selection count. Entries are only added or incremented, never
     * removed except by clearStickyState(), so any relay picked once stays sticky.
     */
    private final Map<String, Integer> stickyRelays = new ConcurrentHashMap<>();

    @Override
    public List<RelayConnection> select(Collection<RelayConnection> availableRelays,
                                        int requestedCount,
                                        SelectionContext context) {
        Objects.requireNonNull(availableRelays, "availableRelays");
        Objects.requireNonNull(context, "context");

        if (availableRelays.isEmpty()) {
            throw new IllegalArgumentException("availableRelays cannot be empty");
        }

        if (requestedCount <= 0) {
            throw new IllegalArgumentException("requestedCount must be > 0, got: " + requestedCount);
        }

        // Separate relays by category
        Set<RelayConnection> selected = new LinkedHashSet<>();
        List<RelayConnection> stickyHealthy = new ArrayList<>();
        List<RelayConnection> stickyDegraded = new ArrayList<>();
        List<RelayConnection> newHealthy = new ArrayList<>();
        List<RelayConnection> newDegraded = new ArrayList<>();

        for (RelayConnection relay : availableRelays) {
            // Unavailable relays are skipped before classification, so the result can be shorter
            // than requestedCount, or empty, when too few relays are usable.
            if (!relay.isAvailable()) {
                continue; // Skip disconnected/unavailable
            }

            // Stickiness is matched by URL, not by object identity, so a refreshed RelayConnection
            // for a known URL is still sticky.
            boolean isSticky = stickyRelays.containsKey(relay.url());

            if (relay.isHealthy()) {
                if (isSticky) {
                    stickyHealthy.add(relay);
                } else {
                    newHealthy.add(relay);
                }
            } else {
                if (isSticky) {
                    stickyDegraded.add(relay);
                } else {
                    newDegraded.add(relay);
                }
            }
        }

        // Fill in priority order
        addUpTo(selected, stickyHealthy, requestedCount);

        if (selected.size() < requestedCount) {
            addUpTo(selected, stickyDegraded, requestedCount - selected.size());
        }

        if (selected.size() < requestedCount) {
            addUpTo(selected, newHealthy, requestedCount - selected.size());
        }

        if (selected.size() < requestedCount) {
            addUpTo(selected, newDegraded, requestedCount - selected.size());
        }

        // Update sticky state
        List<RelayConnection> result = List.copyOf(selected);
        result.forEach(relay ->
                stickyRelays.merge(relay.url(), 1, Integer::sum)
        );

        return result;
    }

    /**
     * Adds relays from source list into destination up to limit.
     */
    private void addUpTo(Set<RelayConnection> destination, List<RelayConnection> source, int limit) {
        // The limit counts only relays actually inserted; a relay that is already in the
        // destination does not use up a slot.
        int added = 0;
        for (RelayConnection relay : source) {
            if (added >= limit) {
                break;
            }
            if (destination.add(relay)) {
                added++;
            }
        }
    }

    /**
     * Clears sticky state.
     */
    public void clearStickyState() {
        stickyRelays.clear();
    }

    /**
     * Returns the number of times a relay has been selected.
     */
    public int getSelectionCount(String relayUrl) {
        return stickyRelays.getOrDefault(relayUrl, 0);
    }
}
