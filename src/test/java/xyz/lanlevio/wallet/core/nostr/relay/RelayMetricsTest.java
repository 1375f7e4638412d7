package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RelayMetrics is immutable. Each with* call returns a new instance, and the constructor enforces
 * non-negative counters with successes never above totals.
 */
class RelayMetricsTest {

    @Test
    void constructorValidatesSuccessfulOperations() {
        // When/Then: Negative successful operations should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    -1L, // Invalid
                    10L,
                    0L,
                    0L,
                    Instant.now()
            );
        });
    }

    @Test
    void constructorValidatesTotalOperations() {
        // When/Then: Negative total operations should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    0L,
                    -1L, // Invalid
                    0L,
                    0L,
                    Instant.now()
            );
        });
    }

    /**
     * Successes equal to the total are allowed. Only successes strictly greater than the total are
     * rejected.
     */
    @Test
    void constructorValidatesSuccessfulNotGreaterThanTotal() {
        // When/Then: Successful operations > total should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    100L, // Success
                    50L,  // Total (less than success)
                    0L,
                    0L,
                    Instant.now()
            );
        });
    }

    @Test
    void constructorValidatesSuccessfulConnections() {
        // When/Then: Negative successful connections should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    0L,
                    0L,
                    -1L, // Invalid
                    10L,
                    Instant.now()
            );
        });
    }

    @Test
    void constructorValidatesConnectionAttempts() {
        // When/Then: Negative connection attempts should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    0L,
                    0L,
                    0L,
                    -1L, // Invalid
                    Instant.now()
            );
        });
    }

    /**
     * Connections follow the same rule as operations: successful connections may never exceed
     * attempts.
     */
    @Test
    void constructorValidatesConnectionSuccessNotGreaterThanAttempts() {
        // When/Then: Successful connections > attempts should throw IAE
        assertThrows(IllegalArgumentException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    0L,
                    0L,
                    10L, // Success
                    5L,  // Attempts (less than success)
                    Instant.now()
            );
        });
    }

    /**
     * The relay URL and capturedAt are mandatory. Latency is the only constructor argument that
     * may be null.
     */
    @Test
    void constructorRejectsNullRelayUrl() {
        // When/Then: Null relay URL should throw NPE
        assertThrows(NullPointerException.class, () -> {
            new RelayMetrics(
                    null,
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    Instant.now()
            );
        });
    }

    @Test
    void constructorRejectsNullCapturedAt() {
        // When/Then: Null capturedAt should throw NPE
        assertThrows(NullPointerException.class, () -> {
            new RelayMetrics(
                    "wss://relay.example",
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    null
            );
        });
    }

    /**
     * A null p95Latency is how the scorer tells that no latency data exists yet. It must not
     * become Duration.ZERO, because that would score as perfect latency.
     */
    @Test
    void initialCreatesZeroedMetrics() {
        // Given: An initial relay URL
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        // Then: All metrics should be zeroed
        assertEquals("wss://relay.example", metrics.relayUrl());
        assertNull(metrics.p95Latency());
        assertEquals(0L, metrics.successfulOperations());
        assertEquals(0L, metrics.totalOperations());
        assertEquals(0L, metrics.successfulConnections());
        assertEquals(0L, metrics.connectionAttempts());
        assertNotNull(metrics.capturedAt());
    }

    @Test
    void failureRateCalculation() {
        // Given: Metrics with 75 successful out of 100 total
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                75L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        // When: Calculate failure rate
        double failureRate = metrics.failureRate();

        // Then: 25 failures / 100 total = 0.25
        assertEquals(0.25, failureRate, 0.001);
    }

    /**
     * With zero total operations, both rates return 0.0 instead of dividing by zero. So
     * failureRate() is not 1 minus successRate() when there is no data.
     */
    @Test
    void failureRateZeroWhenNoOperations() {
        // Given: Metrics with no operations
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        // When: Calculate failure rate
        double failureRate = metrics.failureRate();

        // Then: Failure rate should be 0.0
        assertEquals(0.0, failureRate, 0.001);
    }

    @Test
    void successRateCalculation() {
        // Given: Metrics with 80 successful out of 100 total
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                80L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        // When: Calculate success rate
        double successRate = metrics.successRate();

        // Then: 80 / 100 = 0.8
        assertEquals(0.8, successRate, 0.001);
    }

    @Test
    void successRateZeroWhenNoOperations() {
        // Given: Metrics with no operations
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        // When: Calculate success rate
        double successRate = metrics.successRate();

        // Then: Success rate should be 0.0
        assertEquals(0.0, successRate, 0.001);
    }

    @Test
    void connectionSuccessRateCalculation() {
        // Given: Metrics with 7 successful connections out of 10 attempts
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L,
                0L,
                7L,
                10L,
                Instant.now()
        );

        // When: Calculate connection success rate
        double successRate = metrics.connectionSuccessRate();

        // Then: 7 / 10 = 0.7
        assertEquals(0.7, successRate, 0.001);
    }

    /**
     * A zero-attempt guard like the one for operations avoids a NaN from 0 / 0.
     */
    @Test
    void connectionSuccessRateZeroWhenNoAttempts() {
        // Given: Metrics with no connection attempts
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        // When: Calculate connection success rate
        double successRate = metrics.connectionSuccessRate();

        // Then: Connection success rate should be 0.0
        assertEquals(0.0, successRate, 0.001);
    }

    @Test
    void hasSufficientDataReturnsFalseInitially() {
        // Given: Initial metrics with no data
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        // When: Check if sufficient data exists
        boolean hasData = metrics.hasSufficientData();

        // Then: Should be false
        assertFalse(hasData);
    }

    /**
     * Both counters must be non-zero for hasSufficientData() to return true. Having only one kind
     * of data is not enough.
     */
    @Test
    void hasSufficientDataReturnsFalseWithOnlyConnections() {
        // Given: Metrics with connections but no operations
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L,
                0L,
                5L,
                10L,
                Instant.now()
        );

        // When: Check if sufficient data exists
        boolean hasData = metrics.hasSufficientData();

        // Then: Should be false (requires both operations and connections)
        assertFalse(hasData);
    }

    @Test
    void hasSufficientDataReturnsFalseWithOnlyOperations() {
        // Given: Metrics with operations but no connections
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                10L,
                10L,
                0L,
                0L,
                Instant.now()
        );

        // When: Check if sufficient data exists
        boolean hasData = metrics.hasSufficientData();

        // Then: Should be false
        assertFalse(hasData);
    }

    @Test
    void hasSufficientDataReturnsTrueWithBoth() {
        // Given: Metrics with both operations and connections
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                10L,
                10L,
                5L,
                10L,
                Instant.now()
        );

        // When: Check if sufficient data exists
        boolean hasData = metrics.hasSufficientData();

        // Then: Should be true
        assertTrue(hasData);
    }

    @Test
    void withOperationSuccessIncrementsCounters() {
        // Given: Initial metrics
        RelayMetrics initial = RelayMetrics.initial("wss://relay.example");

        // When: Add a successful operation with latency
        RelayMetrics updated = initial.withOperation(true, Duration.ofMillis(100));

        // Then: Should increment both success and total, and set latency
        assertEquals(1L, updated.successfulOperations());
        assertEquals(1L, updated.totalOperations());
        assertEquals(Duration.ofMillis(100), updated.p95Latency());
    }

    /**
     * A failed operation still records its latency, so slow failures affect the stored value.
     */
    @Test
    void withOperationFailureIncrementsOnlyTotal() {
        // Given: Initial metrics
        RelayMetrics initial = RelayMetrics.initial("wss://relay.example");

        // When: Add a failed operation with latency
        RelayMetrics updated = initial.withOperation(false, Duration.ofMillis(200));

        // Then: Should only increment total, but should also set latency
        assertEquals(0L, updated.successfulOperations());
        assertEquals(1L, updated.totalOperations());
        assertEquals(Duration.ofMillis(200), updated.p95Latency());
    }

    /**
     * A null latency keeps the previous value instead of clearing it, while the counters still
     * advance: 5/10 becomes 6/11.
     */
    @Test
    void withOperationNullLatencyPreservesExisting() {
        // Given: Metrics with existing latency
        RelayMetrics initial = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(100),
                5L,
                10L,
                5L,
                10L,
                Instant.now()
        );

        // When: Add operation without latency
        RelayMetrics updated = initial.withOperation(true, null);

        // Then: Should preserve existing latency
        assertEquals(Duration.ofMillis(100), updated.p95Latency());
        assertEquals(6L, updated.successfulOperations());
        assertEquals(11L, updated.totalOperations());
    }

    @Test
    void withConnectionAttemptSuccessIncrementsCounters() {
        // Given: Initial metrics
        RelayMetrics initial = RelayMetrics.initial("wss://relay.example");

        // When: Add a successful connection
        RelayMetrics updated = initial.withConnectionAttempt(true);

        // Then: Should increment both success and total connections
        assertEquals(1L, updated.successfulConnections());
        assertEquals(1L, updated.connectionAttempts());
    }

    @Test
    void withConnectionAttemptFailureIncrementsOnlyTotal() {
        // Given: Initial metrics
        RelayMetrics initial = RelayMetrics.initial("wss://relay.example");

        // When: Add a failed connection
        RelayMetrics updated = initial.withConnectionAttempt(false);

        // Then: Should only increment total connections
        assertEquals(0L, updated.successfulConnections());
        assertEquals(1L, updated.connectionAttempts());
    }

    /**
     * The stored "p95" latency is simply the most recent sample. After 50, 100 and 500 ms it is
     * 500 ms, not a percentile computed over all three.
     */
    @Test
    void multipleUpdatesChain() {
        // Given: Initial metrics
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example")
                .withConnectionAttempt(true)
                .withOperation(true, Duration.ofMillis(50))
                .withOperation(true, Duration.ofMillis(100))
                .withOperation(false, Duration.ofMillis(500));

        // Then: All metrics should reflect the changes
        assertEquals(2L, metrics.successfulOperations());
        assertEquals(3L, metrics.totalOperations());
        assertEquals(1L, metrics.successfulConnections());
        assertEquals(1L, metrics.connectionAttempts());
        assertEquals(Duration.ofMillis(500), metrics.p95Latency());
    }

    /**
     * Each with* call stamps a fresh capturedAt rather than copying the old one. The sleep ensures
     * the clock has moved past "before" on coarse timers.
     */
    @Test
    void capturedAtUpdatesOnMutation() {
        // Given: Initial metrics
        Instant before = Instant.now();
        RelayMetrics initial = RelayMetrics.initial("wss://relay.example");

        // Add small delay to ensure timestamp changes
        try {
            // If the thread is interrupted, the sleep may end early. The assertion then relies on
            // the clock having advanced anyway.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Ignore interrupted
        }

        // When: Add an operation
        RelayMetrics updated = initial.withOperation(true, Duration.ofMillis(100));

        // Then: capturedAt should be updated
        assertTrue(updated.capturedAt().isAfter(before));
    }

    @Test
    void edgeCaseAllOperationsSucceed() {
        // Given: All operations succeed
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                100L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        // Then: Failure rate should be 0.0
        assertEquals(0.0, metrics.failureRate(), 0.001);
        // And: Success rate should be 1.0
        assertEquals(1.0, metrics.successRate(), 0.001);
    }

    /**
     * 0 of 100 is a real measurement, unlike the empty case, so the failure rate here is 1.0.
     */
    @Test
    void edgeCaseAllOperationsFail() {
        // Given: All operations fail
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        // Then: Failure rate should be 1.0
        assertEquals(1.0, metrics.failureRate(), 0.001);
        // And: Success rate should be 0.0
        assertEquals(0.0, metrics.successRate(), 0.001);
    }

    @Test
    void edgeCaseAllConnectionsSucceed() {
        // Given: All connections succeed
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L,
                0L,
                10L,
                10L,
                Instant.now()
        );

        // Then: Connection success rate should be 1.0
        assertEquals(1.0, metrics.connectionSuccessRate(), 0.001);
    }

    @Test
    void edgeCaseAllConnectionsFail() {
        // Given: All connections fail
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L,
                0L,
                0L,
                10L,
                Instant.now()
        );

        // Then: Connection success rate should be 0.0
        assertEquals(0.0, metrics.connectionSuccessRate(), 0.001);
    }
}
