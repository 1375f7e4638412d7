package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Immutable container for segregated relay selections.
 * <p>
 * Holds WRITE relays and READ relays as separate lists, so that publish operations
 * only use WRITE relays and subscriptions only use READ relays.
 */
public class RelaySet {

    private final List<RelayConnection> writeRelays;
    private final List<RelayConnection> readRelays;
    private final List<RelayConnection> allRelays;

    /**
     * Creates a segregated relay set.
     *
     * @param writeRelays WRITE relays (used for publishing)
     * @param readRelays  READ relays (used for subscriptions)
     */
    public RelaySet(Collection<RelayConnection> writeRelays, Collection<RelayConnection> readRelays) {
        Objects.requireNonNull(writeRelays, "writeRelays");
        Objects.requireNonNull(readRelays, "readRelays");

        // List.copyOf rejects null elements and detaches this set from later changes to the
        // caller's collection, so the getters can hand out these lists directly.
        this.writeRelays = List.copyOf(writeRelays);
        this.readRelays = List.copyOf(readRelays);

        // Build allRelays, avoiding duplicates
        Set<String> writeUrls = this.writeRelays.stream()
                .map(RelayConnection::url)
                .collect(Collectors.toSet());
        // Write relays come first in allRelays, then read relays whose URL is not already a write
        // URL; a relay listed in both appears once, taking its write-side instance. Duplicates
        // within a single list are not removed.
        List<RelayConnection> combined = new ArrayList<>(this.writeRelays);
        this.readRelays.stream()
                .filter(r -> !writeUrls.contains(r.url()))
                .forEach(combined::add);
        this.allRelays = List.copyOf(combined);
    }

    /**
     * Creates a unified relay set (same relays for both READ and WRITE).
     *
     * @param relays the relays to use for both operations
     */
    public RelaySet(Collection<RelayConnection> relays) {
        // Both lists hold the same elements, so isSegregated() returns false and allRelays equals
        // the input list.
        this(relays, relays);
    }

    /**
     * Gets the WRITE relays.
     *
     * @return immutable list of write relays
     */
    public List<RelayConnection> writeRelays() {
        return writeRelays;
    }

    /**
     * Gets the READ relays.
     *
     * @return immutable list of read relays
     */
    public List<RelayConnection> readRelays() {
        return readRelays;
    }

    /**
     * Gets all relays (WRITE + READ, deduplicated).
     *
     * @return immutable list of all relays
     */
    public List<RelayConnection> allRelays() {
        return allRelays;
    }

    /**
     * Gets the relays for a specific operation type.
     *
     * @param operationType the operation type
     * @return the appropriate relay list (WRITE for PUBLISH, READ otherwise)
     */
    public List<RelayConnection> getRelaysFor(RelaySelectionPolicy.OperationType operationType) {
        Objects.requireNonNull(operationType, "operationType");
        // Every operation type other than PUBLISH is served by the read relays, including any
        // types added later.
        return operationType == RelaySelectionPolicy.OperationType.PUBLISH ? writeRelays : readRelays;
    }

    /**
     * Gets the total number of unique relays.
     *
     * @return count of all relays
     */
    public int totalRelayCount() {
        return allRelays.size();
    }

    /**
     * Checks if write and read sets differ.
     *
     * @return true if write and read lists are not the same
     */
    public boolean isSegregated() {
        // This is an ordered element comparison, so the same relays in a different order count as
        // segregated.
        return !writeRelays.equals(readRelays);
    }

    /**
     * Creates a new RelaySet with updated status information.
     * <p>
     * Relays are matched by URL; relays without an update are kept as they are.
     *
     * @param updatedRelays the updated relay connections
     * @return a new RelaySet with updated statuses
     */
    public RelaySet withUpdatedStatuses(Collection<RelayConnection> updatedRelays) {
        Objects.requireNonNull(updatedRelays, "updatedRelays");

        // When two updates share a URL, the later one in iteration order wins instead of throwing
        // a duplicate-key exception. Updates for URLs not in this set are ignored.
        Map<String, RelayConnection> statusMap = updatedRelays.stream()
                .collect(Collectors.toMap(RelayConnection::url, r -> r, (r1, r2) -> r2));

        List<RelayConnection> updatedWrite = writeRelays.stream()
                .map(r -> statusMap.getOrDefault(r.url(), r))
                .toList();

        List<RelayConnection> updatedRead = readRelays.stream()
                .map(r -> statusMap.getOrDefault(r.url(), r))
                .toList();

        // Rebuilding through the constructor recomputes allRelays, so its deduplication reflects
        // the updated instances.
        return new RelaySet(updatedWrite, updatedRead);
    }

    @Override
    public String toString() {
        if (isSegregated()) {
            return String.format("RelaySet[write=%d, read=%d, total=%d]",
                    writeRelays.size(), readRelays.size(), totalRelayCount());
        }
        // The unified form reports only the total, which equals each list's size when the lists
        // are equal.
        return String.format("RelaySet[unified=%d]", totalRelayCount());
    }
}
