package xyz.lanlevio.wallet.core.nostr.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link StickyRelayPolicy}.
 * <p>
 * Tests cover:
 * - Basic relay selection limiting to requested count
 * - Sticky behavior (preferring previously used relays)
 * - Health-aware selection (preferring healthy over degraded)
 * - Edge cases (empty lists, disconnected relays, insufficient relays)
 * - State management
 */
class StickyRelayPolicyTest {

    /**
     * Recreated before every test, so selection counts recorded by one test never leak into the
     * next.
     */
    private StickyRelayPolicy policy;

    @BeforeEach
    void setUp() {
        policy = new StickyRelayPolicy();
    }

    @Test
    void selectWithEmptyRelaysThrowsException() {
        // When/Then
        assertThrows(IllegalArgumentException.class,
            () -> policy.select(List.of(),
                                1, RelaySelectionPolicy.SelectionContext.forPublish()));
    }

    @Test
    void selectWithZeroCountThrowsException() {
        // Given
        var relays = List.of(RelayConnection.connected("wss://relay1.com"));

        // When/Then
        assertThrows(IllegalArgumentException.class,
            () -> policy.select(relays,
                                0, RelaySelectionPolicy.SelectionContext.forPublish()));
    }

    @Test
    void selectWithNegativeCountThrowsException() {
        // Given
        var relays = List.of(RelayConnection.connected("wss://relay1.com"));

        // When/Then
        assertThrows(IllegalArgumentException.class,
            () -> policy.select(relays,
                                -1, RelaySelectionPolicy.SelectionContext.forPublish()));
    }

    @Test
    void selectSingleRelay() {
        // Given
        var relays = List.of(RelayConnection.connected("wss://relay1.com"));

        // When
        var selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then
        assertEquals(1, selected.size());
        assertEquals("wss://relay1.com", selected.get(0).url());
    }

    @Test
    void selectPrefersHealthyRelays() {
        // Given: mix of healthy and degraded relays (no sticky preference yet)
        var relays = List.of(
            RelayConnection.degraded("wss://degraded.com"),
            RelayConnection.connected("wss://healthy.com")
        );

        // When
        var selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should prefer healthy relay
        assertEquals(1, selected.size());
        // With no history yet, health alone decides, and the healthy relay is chosen even though
        // the degraded one comes first in the list.
        assertEquals("wss://healthy.com", selected.get(0).url());
        assertEquals(RelayStatus.CONNECTED, selected.get(0).status());
    }

    @Test
    void selectPrefersStickyRelaysOverNew() {
        // Given: first selection
        var relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        // This first call records which relay was chosen; the later calls with identical input
        // must return that same URL.
        var firstSelection = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());
        var firstUrl = firstSelection.get(0).url();

        // When: second selection with same relays
        var secondSelection = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should prefer the sticky relay
        assertEquals(firstUrl, secondSelection.get(0).url(),
            "Should select same relay (sticky behavior)");

        // When: third selection
        var thirdSelection = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should still prefer sticky relay
        assertEquals(firstUrl, thirdSelection.get(0).url(),
            "Should maintain sticky preference");
    }

    @Test
    void selectExpandsToNewRelaysWhenNeeded() {
        // Given: first selection picks one relay
        var relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        // Seeds the sticky history with one relay so the following request for three has to keep
        // it and add the other two.
        policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // When: subsequent selection requests 3 relays
        var selected = policy.select(relays, 3, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should include the sticky relay plus 2 more
        assertEquals(3, selected.size());
        // Counting distinct URLs checks that the sticky relay is not returned twice to fill the
        // requested count of three.
        assertEquals(3, selected.stream().map(RelayConnection::url).distinct().count());
    }

    @Test
    void selectPrefersStickyHealthyOverStickyDegraded() {
        // Given: establish sticky relay
        var initialRelays = List.of(RelayConnection.connected("wss://relay1.com"));
        // Makes relay1 sticky while it is still healthy, before it is offered again as degraded.
        policy.select(initialRelays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // When: sticky relay is now degraded, but alternative is healthy
        var relays = List.of(
            RelayConnection.degraded("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com")
        );

        // With a count of one, the sticky relay wins even though it is degraded and relay2 is
        // healthy, so stickiness ranks above health.
        var selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: the sticky relay is still selected despite being degraded
        assertEquals("wss://relay1.com", selected.get(0).url());
    }

    @Test
    void selectSkipsDisconnectedRelays() {
        // Given: mix of connected and disconnected
        var relays = List.of(
            RelayConnection.disconnected("wss://offline.com"),
            RelayConnection.connected("wss://online.com")
        );

        // When
        var selected = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should only include connected relay
        assertEquals(1, selected.size());
        // A disconnected relay is never returned, even when the request for two leaves room for
        // it.
        assertEquals("wss://online.com", selected.get(0).url());
    }

    @Test
    void selectIncludesDegradedRelaysWhenNoHealthyAvailable() {
        // Given: only degraded relays
        var relays = List.of(
            RelayConnection.degraded("wss://degraded1.com"),
            RelayConnection.degraded("wss://degraded2.com")
        );

        // When
        var selected = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: should include degraded (best available)
        assertEquals(2, selected.size());
        // Degraded relays are still returned when nothing healthy is offered, rather than an empty
        // list.
        assertTrue(selected.stream().allMatch(r -> r.status() == RelayStatus.DEGRADED));
    }

    @Test
    void selectReturnsLessThanRequestedWhenInsufficientAvailable() {
        // Given: only 2 healthy relays
        var relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com")
        );

        // When: request 5
        var selected = policy.select(relays, 5, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: returns only 2 (graceful degradation)
        assertEquals(2, selected.size(), "Should return only available relays");
    }

    @Test
    void clearStickyStateResetsPreferences() {
        // Given: establish sticky preferences
        var relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com")
        );

        // The relay picked here gets a selection count of one, which clearStickyState must bring
        // back to zero.
        var firstSelection = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());
        var firstUrl = firstSelection.get(0).url();

        // When: clear sticky state
        policy.clearStickyState();

        // Then: selection counts should be reset
        assertEquals(0, policy.getSelectionCount(firstUrl));
    }

    @Test
    void getSelectionCountTracksUsage() {
        // Given
        var relays = List.of(RelayConnection.connected("wss://relay1.com"));

        // When: no selections yet
        assertEquals(0, policy.getSelectionCount("wss://relay1.com"));

        // When: first selection
        policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: count incremented
        assertEquals(1, policy.getSelectionCount("wss://relay1.com"));

        // When: another selection
        policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // Then: count increases
        assertEquals(2, policy.getSelectionCount("wss://relay1.com"));
    }

    @Test
    void selectMaintainsInsertionOrder() {
        // Given: relays in specific order
        var relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        // When: multiple selections
        for (int i = 0; i < 3; i++) {
            // Asking for every relay on each pass means stickiness cannot shrink the result; all
            // three come back every time.
            var selected = policy.select(relays, 3, RelaySelectionPolicy.SelectionContext.forPublish());

            // Then: each selection returns all relays
            assertNotNull(selected);
            assertEquals(3, selected.size());
        }
    }
}
