/*
 * Tests drive RelayTelemetryCollector through a real RelayHealthMonitor and RelayReEvaluator,
 * which are rebuilt before each test. Each test records data by calling registerRelay,
 * recordConnectionAttempt and recordOperation on the monitor, and evictRelay on the re-evaluator,
 * and then reads a RelayTelemetry snapshot from collect(). The collector is disabled unless the
 * three-argument constructor is given true. With no recorded data, a disabled collector reports
 * zero counts. A null monitor or re-evaluator is rejected with NullPointerException.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link RelayTelemetryCollector}.
 */
class RelayTelemetryCollectorTest {

    /**
     * The collector reads from these two objects, and the tests write to them directly to set up
     * the data it sees.
     */
    private RelayHealthMonitor healthMonitor;
    private RelayReEvaluator reEvaluator;

    @BeforeEach
    void setUp() {
        // New instances for every test, so relays, operations and evictions from one test never
        // reach another.
        healthMonitor = new RelayHealthMonitor();
        reEvaluator = new RelayReEvaluator();
    }

    @Test
    void collectorDisabledByDefault() {
        // The two-argument constructor leaves collection disabled.
        RelayTelemetryCollector collector = new RelayTelemetryCollector(healthMonitor, reEvaluator);

        assertFalse(collector.isEnabled());
    }

    @Test
    void collectorCanBeEnabled() {
        // Passing true as the third argument enables collection.
        RelayTelemetryCollector collector = new RelayTelemetryCollector(healthMonitor, reEvaluator, true);

        assertTrue(collector.isEnabled());
    }

    @Test
    void collectReturnsEmptyWhenDisabled() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, false);

        // The monitor is empty here, and the disabled collector returns a snapshot of zero counts
        // rather than null.
        RelayTelemetry telemetry = collector.collect();

        assertEquals(0, telemetry.totalRelays());
        assertEquals(0, telemetry.connectedRelays());
        assertEquals(0, telemetry.evictedRelays());
    }

    @Test
    void collectGathersStatsWhenEnabled() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, true);

        // Register and use some relays
        healthMonitor.registerRelay("wss://relay1.example");
        // Every test registers a relay and records a successful connection before recording
        // operations on it.
        healthMonitor.recordConnectionAttempt("wss://relay1.example", true);
        for (int i = 0; i < 100; i++) {
            // 100 successful operations of 100 ms each.
            healthMonitor.recordOperation("wss://relay1.example", true, Duration.ofMillis(100));
        }

        healthMonitor.registerRelay("wss://relay2.example");
        healthMonitor.recordConnectionAttempt("wss://relay2.example", true);
        for (int i = 0; i < 100; i++) {
            // i < 50 makes the first 50 of the 100 operations succeed and the last 50 fail, each
            // at 500 ms.
            healthMonitor.recordOperation("wss://relay2.example", i < 50, Duration.ofMillis(500));
        }

        // Evict a relay
        reEvaluator.evictRelay("wss://evicted.example", 20.0);

        RelayTelemetry telemetry = collector.collect();

        // Only the two relays registered with the monitor are counted; the evicted URL was never
        // registered and appears only in evictedRelays, which is 1.
        assertEquals(2, telemetry.totalRelays());
        assertEquals(1, telemetry.evictedRelays());
        assertTrue(telemetry.averageHealthScore() > 0.0);
        // The average latency is an object value, and it is non-null because latencies were
        // recorded.
        assertNotNull(telemetry.averageLatencyMs());
        // 200 operations were recorded in total across both relays.
        assertTrue(telemetry.totalOperations() > 0);
    }

    @Test
    void collectAggregatesCorrectly() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, true);

        // Perfect relay: 100 success, no failures
        healthMonitor.registerRelay("wss://perfect.example");
        healthMonitor.recordConnectionAttempt("wss://perfect.example", true);
        for (int i = 0; i < 100; i++) {
            // A single relay with 100 successes and no failures keeps the expected averages exact.
            healthMonitor.recordOperation("wss://perfect.example", true, Duration.ofMillis(100));
        }

        RelayTelemetry telemetry = collector.collect();

        // One relay, 100 operations and 0 failures give a success rate of 100 / 100 = 1.0. The
        // average latency of 100 ms is checked to within 1 ms.
        assertEquals(1, telemetry.totalRelays());
        assertEquals(100, telemetry.totalOperations());
        assertEquals(0, telemetry.totalFailures());
        assertEquals(1.0, telemetry.overallSuccessRate(), 0.001);
        assertEquals(100.0, telemetry.averageLatencyMs(), 1.0);
    }

    @Test
    void collectCountsRelayStatuses() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, true);

        // Make one relay connected (high health)
        healthMonitor.registerRelay("wss://connected.example");
        healthMonitor.recordConnectionAttempt("wss://connected.example", true);
        for (int i = 0; i < 100; i++) {
            healthMonitor.recordOperation("wss://connected.example", true, Duration.ofMillis(100));
        }

        // Make another relay degraded (moderate health)
        healthMonitor.registerRelay("wss://degraded.example");
        healthMonitor.recordConnectionAttempt("wss://degraded.example", true);
        for (int i = 0; i < 100; i++) {
            // i < 70 gives 70 successes out of 100 operations at 500 ms, a weaker record than the
            // first relay.
            healthMonitor.recordOperation("wss://degraded.example", i < 70, Duration.ofMillis(500));
        }

        RelayTelemetry telemetry = collector.collect();

        // Only the relay count is exact; the test does not fix how the two relays split between
        // connected and degraded.
        assertEquals(2, telemetry.totalRelays());
        // At least one should be connected or degraded
        assertTrue(telemetry.connectedRelays() + telemetry.degradedRelays() >= 1);
    }

    @Test
    void collectAndLogWorksWhenEnabled() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, true);

        healthMonitor.registerRelay("wss://relay.example");
        healthMonitor.recordConnectionAttempt("wss://relay.example", true);
        // One operation is enough data for an enabled collector to have something to log.
        healthMonitor.recordOperation("wss://relay.example", true, Duration.ofMillis(100));

        // Should not throw
        assertDoesNotThrow(() -> collector.collectAndLog());
    }

    @Test
    void collectAndLogNoOpWhenDisabled() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, false);

        // Should not throw even with no data
        assertDoesNotThrow(() -> collector.collectAndLog());
    }

    @Test
    void telemetryWithoutLatency() {
        RelayTelemetryCollector collector = new RelayTelemetryCollector(
                healthMonitor, reEvaluator, true);

        // Record an operation without latency
        healthMonitor.registerRelay("wss://relay.example");
        healthMonitor.recordConnectionAttempt("wss://relay.example", true);
        // A null duration is accepted and records the operation without any latency sample.
        healthMonitor.recordOperation("wss://relay.example", true, null);

        RelayTelemetry telemetry = collector.collect();

        // With no latency samples, the average is null rather than 0.
        assertNull(telemetry.averageLatencyMs());
    }

    @Test
    void constructorRejectsNullMonitor() {
        // The two-argument constructor rejects a null health monitor.
        assertThrows(NullPointerException.class,
                () -> new RelayTelemetryCollector(null, reEvaluator));
    }

    @Test
    void constructorRejectsNullReEvaluator() {
        // A null re-evaluator is rejected in the same way.
        assertThrows(NullPointerException.class,
                () -> new RelayTelemetryCollector(healthMonitor, null));
    }
}
