/*
 * Tests RelayHealthMonitor only through its public methods, starting each test from a fresh
 * monitor with the default threshold. A test either registers relays by URL or lets the record
 * calls add them, then feeds in connection attempts and timed operations. It reads back per-relay
 * RelayMetrics, scores, statuses and the eviction and summary maps, and all of these are looked up
 * by the exact URL string. The eviction tests drive a relay to one extreme of performance with a
 * loop of 100 operations, then check whether its score falls under the threshold.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelayHealthMonitorTest {

    /**
     * Rebuilt by setUp before every test, so relays registered in one test never reach another.
     */
    private RelayHealthMonitor monitor;

    @BeforeEach
    void setUp() {
        monitor = new RelayHealthMonitor();
    }

    @Test
    void constructorWithDefaultThreshold() {
        RelayHealthMonitor defaultMonitor = new RelayHealthMonitor();
        // The no-argument constructor must report exactly 30.0, compared as a double, and the
        // eviction tests below rely on that default.
        assertEquals(30.0, defaultMonitor.getEvictionThreshold());
    }

    @Test
    void constructorWithCustomThreshold() {
        RelayHealthMonitor customMonitor = new RelayHealthMonitor(50.0);
        assertEquals(50.0, customMonitor.getEvictionThreshold());
    }

    @Test
    void constructorRejectsInvalidThreshold() {
        // Values just outside 0 to 100 on either side must be rejected when the monitor is built,
        // not later when it is used.
        assertThrows(IllegalArgumentException.class, () -> new RelayHealthMonitor(-1.0));
        assertThrows(IllegalArgumentException.class, () -> new RelayHealthMonitor(101.0));
    }

    @Test
    void registerRelayCreatesInitialMetrics() {
        monitor.registerRelay("wss://relay.example");

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertNotNull(metrics);
        // Registering alone yields a non-null metrics record with zeroed counters, so callers can
        // read metrics before any traffic arrives.
        assertEquals(0, metrics.totalOperations());
        assertEquals(0, metrics.connectionAttempts());
    }

    @Test
    void registerRelayIsIdempotent() {
        monitor.registerRelay("wss://relay.example");
        monitor.registerRelay("wss://relay.example");

        // A second registration of the same URL must not add another entry, so the count stays at
        // one.
        assertEquals(1, monitor.getRelayCount());
    }

    @Test
    void recordConnectionAttemptUpdatesMetrics() {
        monitor.registerRelay("wss://relay.example");

        monitor.recordConnectionAttempt("wss://relay.example", true);

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertEquals(1, metrics.connectionAttempts());
        // A successful attempt raises both the attempt counter and the success counter by one.
        assertEquals(1, metrics.successfulConnections());
    }

    @Test
    void recordConnectionFailureUpdatesMetrics() {
        monitor.registerRelay("wss://relay.example");

        monitor.recordConnectionAttempt("wss://relay.example", false);

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertEquals(1, metrics.connectionAttempts());
        // A failed attempt still counts as an attempt but leaves the success counter at zero.
        assertEquals(0, metrics.successfulConnections());
    }

    @Test
    void recordOperationUpdatesMetrics() {
        monitor.registerRelay("wss://relay.example");

        monitor.recordOperation("wss://relay.example", true, Duration.ofMillis(100));

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertEquals(1, metrics.totalOperations());
        assertEquals(1, metrics.successfulOperations());
        // With a single sample, the 95th-percentile latency is that one duration, 100 ms.
        assertEquals(Duration.ofMillis(100), metrics.p95Latency());
    }

    @Test
    void recordOperationFailureUpdatesMetrics() {
        monitor.registerRelay("wss://relay.example");

        monitor.recordOperation("wss://relay.example", false, Duration.ofMillis(500));

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertEquals(1, metrics.totalOperations());
        assertEquals(0, metrics.successfulOperations());
        // Latency is kept for failed operations too, so the lone 500 ms failure alone sets p95.
        assertEquals(Duration.ofMillis(500), metrics.p95Latency());
    }

    @Test
    void calculateScoreForRegisteredRelay() {
        monitor.registerRelay("wss://relay.example");
        monitor.recordConnectionAttempt("wss://relay.example", true);
        monitor.recordOperation("wss://relay.example", true, Duration.ofMillis(100));

        Double score = monitor.calculateScore("wss://relay.example");

        assertNotNull(score);
        // Only the range is checked, so the exact formula can change as long as scores stay
        // between 0 and 100 inclusive.
        assertTrue(score >= 0.0 && score <= 100.0);
    }

    @Test
    void calculateScoreReturnsNullForUnregisteredRelay() {
        Double score = monitor.calculateScore("wss://unknown.example");

        // Asking about an unknown URL gives null instead of a default score.
        assertNull(score);
    }

    @Test
    void determineStatusForRegisteredRelay() {
        monitor.registerRelay("wss://relay.example");
        monitor.recordConnectionAttempt("wss://relay.example", true);
        monitor.recordOperation("wss://relay.example", true, Duration.ofMillis(100));

        RelayStatus status = monitor.determineStatus("wss://relay.example");

        // Only non-null is asserted; which status one fast success maps to is left open.
        assertNotNull(status);
    }

    @Test
    void determineStatusReturnsNullForUnregisteredRelay() {
        RelayStatus status = monitor.determineStatus("wss://unknown.example");

        assertNull(status);
    }

    @Test
    void getRelaysForEvictionIncludesFailingRelays() {
        monitor.registerRelay("wss://failing.example");
        monitor.recordConnectionAttempt("wss://failing.example", true);

        // Record very poor performance
        for (int i = 0; i < 100; i++) {
            // Only the first 10 of 100 operations succeed, a 10% success rate, and every one takes
            // 6 seconds, so both success and latency pull the score down.
            monitor.recordOperation("wss://failing.example", i < 10, Duration.ofSeconds(6));
        }

        Map<String, Double> evictionCandidates = monitor.getRelaysForEviction();

        assertTrue(evictionCandidates.containsKey("wss://failing.example"));
        // The map value is the relay's score, and it must lie below the threshold, here the
        // default 30.0.
        assertTrue(evictionCandidates.get("wss://failing.example") < monitor.getEvictionThreshold());
    }

    @Test
    void getRelaysForEvictionExcludesHealthyRelays() {
        monitor.registerRelay("wss://healthy.example");
        monitor.recordConnectionAttempt("wss://healthy.example", true);

        // Record excellent performance
        for (int i = 0; i < 100; i++) {
            // 100 successes at 100 ms each must keep the score at or above the threshold.
            monitor.recordOperation("wss://healthy.example", true, Duration.ofMillis(100));
        }

        Map<String, Double> evictionCandidates = monitor.getRelaysForEviction();

        assertFalse(evictionCandidates.containsKey("wss://healthy.example"));
    }

    @Test
    void getRelaysForEvictionExcludesRelaysWithInsufficientData() {
        monitor.registerRelay("wss://new.example");

        // No operations yet
        Map<String, Double> evictionCandidates = monitor.getRelaysForEviction();

        // With no operations and no attempts recorded, the relay must stay out of the map, so a
        // new relay is not evicted before any data exists.
        assertFalse(evictionCandidates.containsKey("wss://new.example"));
    }

    @Test
    void getHealthSummaryIncludesAllRelays() {
        monitor.registerRelay("wss://relay1.example");
        monitor.registerRelay("wss://relay2.example");

        Map<String, Double> summary = monitor.getHealthSummary();

        // The summary has one entry per registered relay, including relays with no recorded
        // traffic.
        assertEquals(2, summary.size());
        assertTrue(summary.containsKey("wss://relay1.example"));
        assertTrue(summary.containsKey("wss://relay2.example"));
    }

    @Test
    void removeRelayRemovesFromMonitoring() {
        monitor.registerRelay("wss://relay.example");

        boolean removed = monitor.removeRelay("wss://relay.example");

        assertTrue(removed);
        // Removal drops the relay from the count and from the metrics lookup, which then returns
        // null.
        assertEquals(0, monitor.getRelayCount());
        assertNull(monitor.getMetrics("wss://relay.example"));
    }

    @Test
    void removeRelayReturnsFalseForUnregistered() {
        boolean removed = monitor.removeRelay("wss://unknown.example");

        // Removing an unknown URL reports false rather than throwing.
        assertFalse(removed);
    }

    @Test
    void resetMetricsCreatesCleanState() {
        monitor.registerRelay("wss://relay.example");
        monitor.recordOperation("wss://relay.example", true, Duration.ofMillis(100));

        // The relay stays registered, but its metrics are replaced by initial values.
        monitor.resetMetrics("wss://relay.example");

        RelayMetrics metrics = monitor.getMetrics("wss://relay.example");
        assertEquals(0, metrics.totalOperations());
        assertEquals(0, metrics.connectionAttempts());
        // With no latency samples left, p95 is null rather than zero.
        assertNull(metrics.p95Latency());
    }

    @Test
    void getRelayCountReturnsCorrectCount() {
        assertEquals(0, monitor.getRelayCount());

        monitor.registerRelay("wss://relay1.example");
        assertEquals(1, monitor.getRelayCount());

        monitor.registerRelay("wss://relay2.example");
        assertEquals(2, monitor.getRelayCount());

        monitor.removeRelay("wss://relay1.example");
        assertEquals(1, monitor.getRelayCount());
    }

    @Test
    void recordOperationAutoRegistersRelay() {
        // No registerRelay call comes first; recording an operation adds the relay on demand.
        monitor.recordOperation("wss://new.example", true, Duration.ofMillis(100));

        RelayMetrics metrics = monitor.getMetrics("wss://new.example");
        assertNotNull(metrics);
        assertEquals(1, metrics.totalOperations());
    }

    @Test
    void recordConnectionAttemptAutoRegistersRelay() {
        monitor.recordConnectionAttempt("wss://new.example", true);

        RelayMetrics metrics = monitor.getMetrics("wss://new.example");
        assertNotNull(metrics);
        assertEquals(1, metrics.connectionAttempts());
    }

    @Test
    void methodsRejectNullRelayUrl() {
        assertThrows(NullPointerException.class, () -> monitor.registerRelay(null));
        assertThrows(NullPointerException.class, () -> monitor.recordConnectionAttempt(null, true));
        // A null duration is passed here as well, so this line alone does not show which argument
        // raises the exception.
        assertThrows(NullPointerException.class, () -> monitor.recordOperation(null, true, null));
        assertThrows(NullPointerException.class, () -> monitor.getMetrics(null));
        assertThrows(NullPointerException.class, () -> monitor.calculateScore(null));
        assertThrows(NullPointerException.class, () -> monitor.determineStatus(null));
        assertThrows(NullPointerException.class, () -> monitor.removeRelay(null));
        assertThrows(NullPointerException.class, () -> monitor.resetMetrics(null));
    }
}
