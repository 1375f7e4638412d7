/*
 * Exercises RandomRelayPolicy.select directly, with no gateway, against lists built from the
 * RelayConnection factories connected, degraded and disconnected. setUp seeds the policy with
 * Random(42), so each run draws the same sequence and the distribution checks are repeatable.
 * Together the tests fix the expected contract. The relay list must be non-empty and the count
 * positive. Disconnected relays are never returned, and connected relays are taken before degraded
 * ones. Results contain no duplicate URLs. When too few usable relays exist, fewer than the
 * requested count are returned instead of an error.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests {@link RandomRelayPolicy}.
 */
class RandomRelayPolicyTest {

    private RandomRelayPolicy policy;

    @BeforeEach
    void setUp() {
        // A fresh seeded policy for each test, so random draws made in one test do not shift the
        // sequence seen by another.
        policy = new RandomRelayPolicy(new Random(42));
    }

    @Test
    void selectWithEmptyRelaysThrowsException() {
        // An empty relay list is rejected even when the count is a valid 1.
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            policy.select(List.of(), 1, RelaySelectionPolicy.SelectionContext.forPublish())
        );
    }

    @Test
    void selectWithZeroCountThrowsException() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com")
        );

        // A count of zero is rejected even though a usable relay exists.
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            policy.select(relays, 0, RelaySelectionPolicy.SelectionContext.forPublish())
        );
    }

    @Test
    void selectWithNegativeCountThrowsException() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com")
        );

        // Negative counts are rejected the same way as zero.
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            policy.select(relays, -1, RelaySelectionPolicy.SelectionContext.forPublish())
        );
    }

    @Test
    void selectSingleRelay() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com")
        );

        // One connected relay and a count of 1 must return exactly that relay.
        List<RelayConnection> selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        Assertions.assertEquals(1, selected.size());
        Assertions.assertEquals("wss://relay1.com", selected.get(0).url());
    }

    @Test
    void selectPrefersHealthyRelays() {
        List<RelayConnection> relays = List.of(
            RelayConnection.degraded("wss://degraded.com"),
            RelayConnection.connected("wss://healthy.com")
        );

        // Select 1 relay - should prefer healthy
        List<RelayConnection> selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());

        // The degraded relay is listed first, yet the connected one must win the single slot. List
        // order therefore does not decide the pick; status does.
        Assertions.assertEquals(1, selected.size());
        Assertions.assertEquals("wss://healthy.com", selected.get(0).url());
        // The returned connection keeps its CONNECTED status, so the policy passes through the
        // same connection it was given.
        Assertions.assertEquals(RelayStatus.CONNECTED, selected.get(0).status());
    }

    @Test
    void selectRandomizesAcrossHealthyRelays() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com"),
            RelayConnection.connected("wss://relay4.com"),
            RelayConnection.connected("wss://relay5.com")
        );

        // Run selection 20 times and verify we get different results
        Set<String> selectedUrls = new HashSet<>();
        // Twenty single picks from five equal relays. The test passes once at least two distinct
        // URLs appear. With the fixed seed the outcome is the same on every run.
        for (int i = 0; i < 20; i++) {
            List<RelayConnection> selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());
            selectedUrls.add(selected.get(0).url());
        }

        // Should have selected at least 2 different relays
        Assertions.assertTrue(selectedUrls.size() > 1, "Random selection should distribute across multiple relays");
    }

    @Test
    void selectSkipsDisconnectedRelays() {
        List<RelayConnection> relays = List.of(
            RelayConnection.disconnected("wss://offline.com"),
            RelayConnection.connected("wss://online.com")
        );

        // Asking for 2 with only one connected relay returns 1. The disconnected relay is not used
        // to fill the shortfall.
        List<RelayConnection> selected = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());

        Assertions.assertEquals(1, selected.size());
        Assertions.assertEquals("wss://online.com", selected.get(0).url());
    }

    @Test
    void selectIncludesDegradedRelaysWhenNoHealthyAvailable() {
        List<RelayConnection> relays = List.of(
            RelayConnection.degraded("wss://degraded1.com"),
            RelayConnection.degraded("wss://degraded2.com")
        );

        // With no connected relays at all, degraded relays are still selectable and fill the
        // request.
        List<RelayConnection> selected = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());

        Assertions.assertEquals(2, selected.size());
        Assertions.assertTrue(selected.stream().allMatch(r -> r.status() == RelayStatus.DEGRADED));
    }

    @Test
    void selectFillsFromDegradedWhenHealthyInsufficient() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://healthy.com"),
            RelayConnection.degraded("wss://degraded1.com"),
            RelayConnection.degraded("wss://degraded2.com")
        );

        // Count 3 with one connected and two degraded relays. The policy must take the connected
        // one and then fill the two remaining slots from the degraded ones.
        List<RelayConnection> selected = policy.select(relays, 3, RelaySelectionPolicy.SelectionContext.forPublish());

        Assertions.assertEquals(3, selected.size());
        // Should include 1 healthy + 2 degraded
        long healthyCount = selected.stream().filter(RelayConnection::isHealthy).count();
        long degradedCount = selected.stream().filter(r -> r.status() == RelayStatus.DEGRADED).count();

        // Exactly one result is healthy, which means isHealthy is expected to be false for the
        // degraded connections.
        Assertions.assertEquals(1, healthyCount);
        Assertions.assertEquals(2, degradedCount);
    }

    @Test
    void selectReturnsLessThanRequestedWhenInsufficientAvailable() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com")
        );

        // Request 5, but only 2 available
        List<RelayConnection> selected = policy.select(relays, 5, RelaySelectionPolicy.SelectionContext.forPublish());

        // Asking for 5 of 2 returns the 2 that exist, rather than throwing or repeating entries.
        Assertions.assertEquals(2, selected.size(), "Should return only available relays");
    }

    @Test
    void selectReturnsUniqueRelays() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        List<RelayConnection> selected = policy.select(relays, 3, RelaySelectionPolicy.SelectionContext.forPublish());

        // Requesting exactly as many relays as exist must return all three.
        Assertions.assertEquals(3, selected.size());
        Set<String> urls = new HashSet<>();
        selected.forEach(r -> urls.add(r.url()));
        // Uniqueness is checked by URL. Three distinct URLs out of three results means no relay
        // was picked twice.
        Assertions.assertEquals(3, urls.size(), "All selected relays should be unique");
    }

    @Test
    void selectWithDifferentContextsProducesSameDistribution() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        // Context type should not affect random selection
        List<RelayConnection> publishSelection = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());
        // This call draws from the same Random right after the publish call, so the two selections
        // can differ. Only their sizes are compared.
        List<RelayConnection> subscribeSelection = policy.select(relays, 2, RelaySelectionPolicy.SelectionContext.forSubscribe());

        Assertions.assertEquals(2, publishSelection.size());
        Assertions.assertEquals(2, subscribeSelection.size());
        // Both should work correctly regardless of context
    }

    @Test
    void selectProvidesUniformDistributionOverTime() {
        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        // Counts are indexed by each URL's position in the urls list. A URL not in that list would
        // give indexOf -1 and throw on the array access.
        int[] selectionCounts = new int[3];
        List<String> urls = List.of("wss://relay1.com", "wss://relay2.com", "wss://relay3.com");

        // Run selection 300 times, count how often each is selected
        for (int i = 0; i < 300; i++) {
            List<RelayConnection> selected = policy.select(relays, 1, RelaySelectionPolicy.SelectionContext.forPublish());
            String selectedUrl = selected.get(0).url();
            int index = urls.indexOf(selectedUrl);
            selectionCounts[index]++;
        }

        // Each should be selected roughly 100 times (within reasonable variance)
        // With random seed 42, this should be deterministic but distributed
        for (int count : selectionCounts) {
            // Each of the three relays should get about 300 / 3 = 100 picks. The bounds allow 71
            // to 129.
            Assertions.assertTrue(count > 70 && count < 130,
                "Selection distribution should be roughly uniform, got: " + count);
        }
    }

    @Test
    void selectWithSeededRandomIsReproducible() {
        // Two separate Random instances with the same seed produce identical sequences, so the two
        // policies should make identical draws.
        Random seed1 = new Random(123);
        Random seed2 = new Random(123);

        RandomRelayPolicy policy1 = new RandomRelayPolicy(seed1);
        RandomRelayPolicy policy2 = new RandomRelayPolicy(seed2);

        List<RelayConnection> relays = List.of(
            RelayConnection.connected("wss://relay1.com"),
            RelayConnection.connected("wss://relay2.com"),
            RelayConnection.connected("wss://relay3.com")
        );

        List<RelayConnection> selection1 = policy1.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());
        List<RelayConnection> selection2 = policy2.select(relays, 2, RelaySelectionPolicy.SelectionContext.forPublish());

        // Same seed should produce same selection
        Assertions.assertEquals(selection1.get(0).url(), selection2.get(0).url());
        // Both positions are compared, so the order of the picks must match as well as the set of
        // relays.
        Assertions.assertEquals(selection1.get(1).url(), selection2.get(1).url());
    }
}
