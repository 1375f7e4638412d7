/*
 * Tests pin down the contract of RelaySet. It is built either from separate write and read
 * connection lists or from one unified list. It exposes unmodifiable write, read and combined
 * views, sends PUBLISH to the write list and SUBSCRIBE and QUERY to the read list, and returns a
 * copy with new statuses through withUpdatedStatuses. A relay whose URL is in both lists counts
 * once in the total and in the combined list, which puts write relays first. Empty lists are
 * accepted, while null lists or arguments throw NullPointerException.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link RelaySet}.
 */
class RelaySetTest {

    // ========== Constructor with Separate Read/Write Relays ==========

    @Test
    void constructorWithSeparateReadWriteRelays() {
        // Two write URLs and two read URLs with no URL in common, so the expected total below is 2
        // + 2 = 4.
        List<RelayConnection> writeRelays = List.of(
                RelayConnection.connected("wss://write1.example.com"),
                RelayConnection.connected("wss://write2.example.com")
        );
        List<RelayConnection> readRelays = List.of(
                RelayConnection.connected("wss://read1.example.com"),
                RelayConnection.connected("wss://read2.example.com")
        );

        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        assertEquals(2, relaySet.writeRelays().size());
        assertEquals(2, relaySet.readRelays().size());
        // The total is the plain sum here only because no relay appears in both lists.
        assertEquals(4, relaySet.totalRelayCount());
        // Built from two different lists, the set reports itself as segregated.
        assertTrue(relaySet.isSegregated());
    }

    // ========== Constructor with Unified Relays ==========

    @Test
    void constructorWithUnifiedRelays() {
        List<RelayConnection> relays = List.of(
                RelayConnection.connected("wss://relay1.example.com"),
                RelayConnection.connected("wss://relay2.example.com")
        );

        // The single-list constructor uses the same relays for both roles, so each view below
        // holds the same two entries.
        RelaySet relaySet = new RelaySet(relays);

        assertEquals(2, relaySet.writeRelays().size());
        assertEquals(2, relaySet.readRelays().size());
        // The total is 2, not 2 + 2, because each relay serves both roles and is counted once.
        assertEquals(2, relaySet.totalRelayCount());
        // A set built from one list is not segregated, which also selects the "unified=" form
        // checked in toStringForUnifiedSet.
        assertFalse(relaySet.isSegregated());
    }

    // ========== Constructor with Overlapping Read/Write ==========

    @Test
    void constructorWithOverlappingReadWriteRelays() {
        List<RelayConnection> writeRelays = List.of(
                RelayConnection.connected("wss://shared.example.com"),
                RelayConnection.connected("wss://write-only.example.com")
        );
        List<RelayConnection> readRelays = List.of(
                RelayConnection.connected("wss://shared.example.com"),
                RelayConnection.connected("wss://read-only.example.com")
        );

        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        // Each role keeps its full list of two, so the shared relay stays in both views and is
        // merged only in the total.
        assertEquals(2, relaySet.writeRelays().size());
        assertEquals(2, relaySet.readRelays().size());
        assertEquals(3, relaySet.totalRelayCount()); // shared.example.com deduplicated
        // Overlapping lists still count as segregated, because the two lists differ in their other
        // entries.
        assertTrue(relaySet.isSegregated());
    }

    // ========== Constructor Validation ==========

    @Test
    void constructorAllowsEmptyWriteRelaysForDegradedMode() {
        // Empty relay sets are allowed for degraded mode operation
        List<RelayConnection> writeRelays = List.of();
        List<RelayConnection> readRelays = List.of(RelayConnection.connected("wss://read.example.com"));

        // No assertThrows here: building with an empty write list must succeed, and the read side
        // stays usable.
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        assertTrue(relaySet.writeRelays().isEmpty());
        assertEquals(1, relaySet.readRelays().size());
    }

    @Test
    void constructorAllowsEmptyReadRelaysForDegradedMode() {
        // Empty relay sets are allowed for degraded mode operation
        List<RelayConnection> writeRelays = List.of(RelayConnection.connected("wss://write.example.com"));
        List<RelayConnection> readRelays = List.of();

        // This mirrors the previous test: an empty read list is accepted and the write side keeps
        // its single relay.
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        assertEquals(1, relaySet.writeRelays().size());
        assertTrue(relaySet.readRelays().isEmpty());
    }

    @Test
    void constructorAllowsBothEmptyRelaysForDegradedMode() {
        // Both empty is allowed for total degraded mode operation
        List<RelayConnection> writeRelays = List.of();
        List<RelayConnection> readRelays = List.of();

        // Even with both lists empty, construction succeeds.
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        assertTrue(relaySet.writeRelays().isEmpty());
        assertTrue(relaySet.readRelays().isEmpty());
        // The combined view and the count must agree on empty input: an empty list and 0, not an
        // exception.
        assertTrue(relaySet.allRelays().isEmpty());
        assertEquals(0, relaySet.totalRelayCount());
    }

    @Test
    void constructorRejectsNullWriteRelays() {
        List<RelayConnection> readRelays = List.of(RelayConnection.connected("wss://read.example.com"));

        // A null list is rejected with NullPointerException rather than treated as empty.
        assertThrows(NullPointerException.class, () -> new RelaySet(null, readRelays));
    }

    @Test
    void constructorRejectsNullReadRelays() {
        List<RelayConnection> writeRelays = List.of(RelayConnection.connected("wss://write.example.com"));

        // The null check also covers the read argument, so the two-list constructor checks both.
        assertThrows(NullPointerException.class, () -> new RelaySet(writeRelays, null));
    }

    // ========== getRelaysFor() ==========

    @Test
    void getRelaysForPublishReturnsWriteRelays() {
        List<RelayConnection> writeRelays = List.of(RelayConnection.connected("wss://write.example.com"));
        List<RelayConnection> readRelays = List.of(RelayConnection.connected("wss://read.example.com"));
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        // assertEquals compares lists element by element in order, so the result must match the
        // write list without being the same instance.
        List<RelayConnection> result = relaySet.getRelaysFor(RelaySelectionPolicy.OperationType.PUBLISH);

        assertEquals(writeRelays, result);
    }

    @Test
    void getRelaysForSubscribeReturnsReadRelays() {
        List<RelayConnection> writeRelays = List.of(RelayConnection.connected("wss://write.example.com"));
        List<RelayConnection> readRelays = List.of(RelayConnection.connected("wss://read.example.com"));
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        // Subscriptions draw from the read relays, never from the write relays.
        List<RelayConnection> result = relaySet.getRelaysFor(RelaySelectionPolicy.OperationType.SUBSCRIBE);

        assertEquals(readRelays, result);
    }

    @Test
    void getRelaysForQueryReturnsReadRelays() {
        List<RelayConnection> writeRelays = List.of(RelayConnection.connected("wss://write.example.com"));
        List<RelayConnection> readRelays = List.of(RelayConnection.connected("wss://read.example.com"));
        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        // QUERY is routed like SUBSCRIBE, to the read relays.
        List<RelayConnection> result = relaySet.getRelaysFor(RelaySelectionPolicy.OperationType.QUERY);

        assertEquals(readRelays, result);
    }

    @Test
    void getRelaysForRejectsNull() {
        RelaySet relaySet = new RelaySet(List.of(RelayConnection.connected("wss://relay.example.com")));

        // A null operation type throws instead of falling back to some default list.
        assertThrows(NullPointerException.class, () -> relaySet.getRelaysFor(null));
    }

    // ========== allRelays() ==========

    @Test
    void allRelaysReturnsUnmodifiableList() {
        RelaySet relaySet = new RelaySet(List.of(RelayConnection.connected("wss://relay.example.com")));

        List<RelayConnection> allRelays = relaySet.allRelays();

        // The combined list rejects changes, so a caller that needs to edit it must copy it first.
        assertThrows(UnsupportedOperationException.class, () -> allRelays.add(RelayConnection.connected("wss://new.example.com")));
    }

    // ========== writeRelays() and readRelays() Immutability ==========

    @Test
    void writeRelaysReturnsUnmodifiableList() {
        RelaySet relaySet = new RelaySet(List.of(RelayConnection.connected("wss://relay.example.com")));

        List<RelayConnection> writeRelays = relaySet.writeRelays();

        // The write view is also unmodifiable, even though the set was built from a list that is
        // itself immutable.
        assertThrows(UnsupportedOperationException.class, () -> writeRelays.add(RelayConnection.connected("wss://new.example.com")));
    }

    @Test
    void readRelaysReturnsUnmodifiableList() {
        RelaySet relaySet = new RelaySet(List.of(RelayConnection.connected("wss://relay.example.com")));

        List<RelayConnection> readRelays = relaySet.readRelays();

        // The read view follows the same rule as the write view.
        assertThrows(UnsupportedOperationException.class, () -> readRelays.add(RelayConnection.connected("wss://new.example.com")));
    }

    // ========== withUpdatedStatuses() ==========

    @Test
    void withUpdatedStatusesUpdatesExistingRelays() {
        RelaySet relaySet = new RelaySet(
                List.of(RelayConnection.connected("wss://write.example.com")),
                List.of(RelayConnection.connected("wss://read.example.com"))
        );

        // The updates reuse the existing URLs with new statuses, so they are matched to relays by
        // URL and not added as new entries.
        Collection<RelayConnection> updatedRelays = List.of(
                RelayConnection.degraded("wss://write.example.com"),
                RelayConnection.disconnected("wss://read.example.com")
        );

        // The result is a new RelaySet that is read below; the original set is not checked here.
        RelaySet updated = relaySet.withUpdatedStatuses(updatedRelays);

        // The write relay now reports DEGRADED and the read relay DISCONNECTED, so the update
        // reaches both role lists.
        assertEquals(RelayStatus.DEGRADED, updated.writeRelays().get(0).status());
        assertEquals(RelayStatus.DISCONNECTED, updated.readRelays().get(0).status());
    }

    @Test
    void withUpdatedStatusesPreservesRelaysNotInUpdate() {
        RelaySet relaySet = new RelaySet(
                List.of(RelayConnection.connected("wss://write1.example.com"),
                        RelayConnection.connected("wss://write2.example.com")),
                List.of(RelayConnection.connected("wss://read.example.com"))
        );

        // Only write1 is in the update, which leaves write2 and the read relay as they were.
        Collection<RelayConnection> updatedRelays = List.of(
                RelayConnection.degraded("wss://write1.example.com")
        );

        RelaySet updated = relaySet.withUpdatedStatuses(updatedRelays);

        assertEquals(RelayStatus.DEGRADED, updated.writeRelays().get(0).status());
        // write2 keeps CONNECTED and stays at index 1, so relays missing from the update keep both
        // their status and their position.
        assertEquals(RelayStatus.CONNECTED, updated.writeRelays().get(1).status());
    }

    @Test
    void withUpdatedStatusesRejectsNull() {
        RelaySet relaySet = new RelaySet(List.of(RelayConnection.connected("wss://relay.example.com")));

        // A null update collection throws NullPointerException rather than being treated as an
        // empty update.
        assertThrows(NullPointerException.class, () -> relaySet.withUpdatedStatuses(null));
    }

    // ========== toString() ==========

    @Test
    void toStringForSegregatedSet() {
        RelaySet relaySet = new RelaySet(
                List.of(RelayConnection.connected("wss://write1.example.com"),
                        RelayConnection.connected("wss://write2.example.com")),
                List.of(RelayConnection.connected("wss://read.example.com"))
        );

        String result = relaySet.toString();

        // The segregated form prints each role's count and the deduplicated total, here 2 + 1 = 3.
        assertTrue(result.contains("write=2"));
        assertTrue(result.contains("read=1"));
        assertTrue(result.contains("total=3"));
    }

    @Test
    void toStringForUnifiedSet() {
        RelaySet relaySet = new RelaySet(List.of(
                RelayConnection.connected("wss://relay1.example.com"),
                RelayConnection.connected("wss://relay2.example.com")
        ));

        String result = relaySet.toString();

        // The unified form prints one count under "unified=" and leaves out both per-role labels.
        assertTrue(result.contains("unified=2"));
        assertFalse(result.contains("write="));
        assertFalse(result.contains("read="));
    }

    // ========== allRelays() Order ==========

    @Test
    void allRelaysOrderPrefersWriteRelays() {
        List<RelayConnection> writeRelays = List.of(
                RelayConnection.connected("wss://write1.example.com"),
                RelayConnection.connected("wss://write2.example.com")
        );
        List<RelayConnection> readRelays = List.of(
                RelayConnection.connected("wss://read1.example.com"),
                RelayConnection.connected("wss://read2.example.com")
        );

        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        List<RelayConnection> allRelays = relaySet.allRelays();

        // Write relays should come first
        assertEquals("wss://write1.example.com", allRelays.get(0).url());
        // Only the first two positions are checked; the order of the read relays after them is not
        // asserted.
        assertEquals("wss://write2.example.com", allRelays.get(1).url());
    }

    @Test
    void allRelaysDeduplicatesSharedRelays() {
        List<RelayConnection> writeRelays = List.of(
                RelayConnection.connected("wss://shared.example.com"),
                RelayConnection.connected("wss://write.example.com")
        );
        List<RelayConnection> readRelays = List.of(
                RelayConnection.connected("wss://shared.example.com"),
                RelayConnection.connected("wss://read.example.com")
        );

        RelaySet relaySet = new RelaySet(writeRelays, readRelays);

        List<RelayConnection> allRelays = relaySet.allRelays();

        // Two write relays plus two read relays, minus the one shared relay, gives 3 entries.
        assertEquals(3, allRelays.size());
        long sharedCount = allRelays.stream()
                .filter(r -> r.url().equals("wss://shared.example.com"))
                .count();
        assertEquals(1, sharedCount, "Shared relay should appear exactly once");
    }
}
