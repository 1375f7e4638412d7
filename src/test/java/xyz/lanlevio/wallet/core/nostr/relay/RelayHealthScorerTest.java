package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelayHealthScorerTest {

    /**
     * Scores run from 0 to 100, so a tolerance of 0.1 absorbs floating-point error without hiding
     * a whole-point change in the weighting.
     */
    private static final double DELTA = 0.1;

    /**
     * At or under the latency target, every component is at its maximum, so the weighted total
     * must come out at exactly 100.
     */
    @Test
    void calculateScoreForPerfectRelay() {
        // Given: Perfect metrics - fast latency, 100% success rate, 100% availability
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(100), // Fast latency (below 500ms target)
                100L, // All successful
                100L,
                10L,  // All connections successful
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Should be near perfect score (100)
        assertEquals(100.0, score, DELTA);
        assertEquals(RelayStatus.CONNECTED, scorer.determineStatus());
    }

    /**
     * A 4 s latency falls between the 500 ms target and the 5000 ms maximum. Perfect success and
     * availability still keep the relay DEGRADED, not DISCONNECTED.
     */
    @Test
    void calculateScoreForSlowRelay() {
        // Given: Slow latency but still usable
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofSeconds(4), // 4 seconds
                100L, // Perfect success rate
                100L,
                10L,  // Perfect availability
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Overall score should be below CONNECTED threshold due to latency
        assertTrue(score < 70.0, "Slow relay should be below CONNECTED threshold");
        // With success and availability at 100%, they alone contribute 60 points, so this lower
        // bound holds for any latency.
        assertTrue(score >= 30.0, "Slow relay should still be DEGRADED");
        assertEquals(RelayStatus.DEGRADED, scorer.determineStatus());
    }

    /**
     * At 200 ms latency, 50% success and 50% availability, the weighting gives 40 + 20 + 10 = 70,
     * which lands inside the asserted range.
     */
    @Test
    void calculateScoreForUnreliableRelay() {
        // Given: Good latency but poor reliability
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(200), // Fast
                50L, // Only 50% success rate
                100L,
                5L,   // Only 50% availability
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Overall score should be at least DEGRADED but not near perfect
        assertTrue(score >= 30.0, "Unreliable relay should be at least DEGRADED");
        assertTrue(score < 90.0, "Unreliable relay should not be near perfect");
    }

    /**
     * With latency above the maximum, this gives 0 + 0.4 * 10 + 0.2 * 10 = 6, well under the
     * DISCONNECTED cut-off of 30.
     */
    @Test
    void calculateScoreForFailingRelay() {
        // Given: Poor performance across all metrics
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofSeconds(6), // Very slow
                10L, // Only 10% success rate
                100L,
                1L,  // Only 10% availability
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Overall score should be below DEGRADED threshold
        assertTrue(score < 30.0, "Failing relay should be DISCONNECTED");
        assertEquals(RelayStatus.DISCONNECTED, scorer.determineStatus());
    }

    /**
     * With latency missing, the latency component falls back to 50. At a 0.4 weight that costs 20
     * points, so the total is 80. That is still at or above 70, so the relay counts as CONNECTED.
     */
    @Test
    void calculateScoreWithNoLatencyData() {
        // Given: Metrics without latency data
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null, // No latency data
                100L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Missing latency lowers the overall score to 80
        assertEquals(80.0, score, DELTA);
        assertEquals(RelayStatus.CONNECTED, scorer.determineStatus());
    }

    /**
     * With no operations and no connection attempts, each component uses the default of 50, so the
     * overall score is 50. This differs from RelayMetrics.successRate(), which returns 0.0 when
     * there is no data. If the scorer used that raw rate, this case would drop to DISCONNECTED.
     */
    @Test
    void calculateScoreWithNoOperationData() {
        // Given: Metrics without operation data
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,
                0L, // No operations yet
                0L,
                0L,
                0L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Should use default scores for missing data
        assertEquals(50.0, score, DELTA);
        assertEquals(RelayStatus.DEGRADED, scorer.determineStatus());
    }

    /**
     * The target is inclusive: exactly 500 ms must still earn the full latency component.
     */
    @Test
    void latencyScoreAtTargetSLO() {
        // Given: Latency exactly at 500ms SLO target
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(500),
                100L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Latency should be perfect at SLO boundary
        assertEquals(100.0, score, DELTA);
    }

    /**
     * The asserted range of 60 to 75 only pins the latency component between 0 and 37.5. It does
     * not require a linear decline between target and maximum, so a change of curve can pass this
     * test.
     */
    @Test
    void latencyScoreBetweenTargetAndMax() {
        // Given: Latency between 500ms (target) and 5000ms (max)
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(2750), // Midpoint
                100L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Overall score should be in the degraded range
        assertTrue(score >= 60.0 && score <= 75.0, "Score should be in degraded range");
        // The DEGRADED status also requires the midpoint score to stay under the 70 CONNECTED
        // cut-off.
        assertEquals(RelayStatus.DEGRADED, scorer.determineStatus());
    }

    /**
     * Beyond the maximum, the latency component bottoms out at 0. Only the other 60 points remain,
     * and it never goes negative.
     */
    @Test
    void latencyScoreAboveMaxTolerable() {
        // Given: Latency exceeding 5000ms max tolerable
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofSeconds(10), // 10 seconds - way above max
                100L,
                100L,
                10L,
                10L,
                Instant.now()
        );

        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Calculate score
        double score = scorer.calculateScore();

        // Then: Overall score should be 60
        assertEquals(60.0, score, DELTA);
    }

    /**
     * These three cases fix the success-rate weight at 0.4. Dropping from 100% to 75% costs 10
     * points, and 25% costs 30 points.
     */
    @Test
    void successRateScoreDirectlyProportional() {
        // Given: Various success rates
        // All at perfect latency (100ms) to isolate success rate impact
        // Test 100% success
        RelayMetrics perfect = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 100L, 100L, 10L, 10L, Instant.now());
        assertEquals(100.0, new RelayHealthScorer(perfect).calculateScore(), DELTA);

        // Test 75% success
        RelayMetrics good = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 75L, 100L, 10L, 10L, Instant.now());
        double goodScore = new RelayHealthScorer(good).calculateScore();
        assertEquals(90.0, goodScore, DELTA);

        // Test 25% success
        RelayMetrics poor = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 25L, 100L, 10L, 10L, Instant.now());
        double poorScore = new RelayHealthScorer(poor).calculateScore();
        assertEquals(70.0, poorScore, DELTA);
    }

    /**
     * These cases fix the availability weight at 0.2. At 50% availability the score loses 10
     * points, and at 0% it loses 20.
     */
    @Test
    void availabilityScoreDirectlyProportional() {
        // Given: Various availability rates
        // All at perfect latency (100ms) and success rate (100%) to isolate availability impact
        // Test 100% availability
        RelayMetrics perfect = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 100L, 100L, 10L, 10L, Instant.now());
        assertEquals(100.0, new RelayHealthScorer(perfect).calculateScore(), DELTA);

        // Test 50% availability
        RelayMetrics degraded = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 100L, 100L, 5L, 10L, Instant.now());
        double degradedScore = new RelayHealthScorer(degraded).calculateScore();
        assertEquals(90.0, degradedScore, DELTA);

        // Test 0% availability
        RelayMetrics unavailable = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 100L, 100L, 0L, 10L, Instant.now());
        double unavailableScore = new RelayHealthScorer(unavailable).calculateScore();
        assertEquals(80.0, unavailableScore, DELTA);
    }

    /**
     * The weights are latency 0.4, success 0.4 and availability 0.2, and these cases probe each
     * cut-off in turn.
     */
    @Test
    void statusThresholdsCorrectlyClassify() {
        // Test all status threshold boundaries

        // At the CONNECTED threshold
        RelayMetrics atConnectedThreshold = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 50L, 100L, 5L, 10L, Instant.now());
        // This case gives 40 + 20 + 10 = 70 exactly, so the CONNECTED test must be score >= 70,
        // not score > 70.
        assertEquals(RelayStatus.CONNECTED, new RelayHealthScorer(atConnectedThreshold).determineStatus());

        // Just below the CONNECTED threshold
        RelayMetrics justBelowConnected = new RelayMetrics(
                "wss://relay.example", Duration.ofMillis(100), 49L, 100L, 5L, 10L, Instant.now());
        // 49% success gives 40 + 19.6 + 10 = 69.6, just under the CONNECTED line.
        assertEquals(RelayStatus.DEGRADED, new RelayHealthScorer(justBelowConnected).determineStatus());

        // Still DEGRADED with slow latency
        RelayMetrics atDegradedThreshold = new RelayMetrics(
                "wss://relay.example", Duration.ofSeconds(4), 50L, 100L, 5L, 10L, Instant.now());
        // With success and availability at 50%, the floor is 20 + 10 = 30 even if latency scores
        // 0. That keeps this case at or above the DEGRADED cut-off of 30.
        assertEquals(RelayStatus.DEGRADED, new RelayHealthScorer(atDegradedThreshold).determineStatus());

        // Below the DEGRADED threshold (DISCONNECTED)
        RelayMetrics justBelowDegraded = new RelayMetrics(
                "wss://relay.example", Duration.ofSeconds(6), 47L, 100L, 5L, 10L, Instant.now());
        // Above-maximum latency gives 0 + 18.8 + 10 = 28.8, which is below 30.
        assertEquals(RelayStatus.DISCONNECTED, new RelayHealthScorer(justBelowDegraded).determineStatus());
    }

    @Test
    void toScoreSummaryIncludesAllComponents() {
        // Given: Some metrics
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(200),
                80L,
                100L,
                8L,
                10L,
                Instant.now()
        );

        // Only the labels are checked here, not the numbers, so changing the number format will
        // not break this test.
        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Get score summary
        String summary = scorer.toScoreSummary();

        // Then: Summary should contain all components with expected labels
        assertTrue(summary.contains("overall="));
        assertTrue(summary.contains("latency="));
        assertTrue(summary.contains("successRate="));
        assertTrue(summary.contains("availability="));
        assertTrue(summary.contains("status="));
        assertTrue(summary.contains("CONNECTED") || summary.contains("DEGRADED") || summary.contains("DISCONNECTED"));
    }

    /**
     * Null metrics are rejected when the scorer is constructed, not later when a score is first
     * computed.
     */
    @Test
    void constructorRejectsNullMetrics() {
        // When/Then: Passing null metrics should throw NPE
        assertThrows(NullPointerException.class, () -> {
            new RelayHealthScorer(null);
        });
    }

    /**
     * The accessor must return metrics equal to those passed in. Equality is all that is asserted,
     * not identity.
     */
    @Test
    void metricsAccessor() {
        // Given: A scorer with specific metrics
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");
        RelayHealthScorer scorer = new RelayHealthScorer(metrics);

        // When: Get metrics
        RelayMetrics retrieved = scorer.metrics();

        // Then: Should return the same metrics
        assertEquals(metrics, retrieved);
    }
}
