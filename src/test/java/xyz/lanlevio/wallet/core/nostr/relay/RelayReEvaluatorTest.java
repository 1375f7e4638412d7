/*
 * Unit tests for how RelayReEvaluator tracks evicted relays. A relay is evicted with a score and
 * becomes eligible for retry once the retry interval has passed, as long as its retry count is
 * below the maximum. It leaves tracking only through promoteRelay or abandonRelay. Each test gets
 * a fresh default evaluator from setUp, while timing tests build their own evaluator with a 10 ms
 * interval and sleep 50 ms, so eligibility is reached without long waits. performReEvaluation
 * calls a handler for each eligible URL, counts the attempts and records a retry, and it keeps the
 * relay tracked whether the handler returns or throws.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelayReEvaluatorTest {

    /**
     * Replaced before every test, so eviction state never leaks from one test into the next.
     */
    private RelayReEvaluator evaluator;

    @BeforeEach
    void setUp() {
        evaluator = new RelayReEvaluator();
    }

    @Test
    void constructorWithDefaultSettings() {
        RelayReEvaluator defaultEvaluator = new RelayReEvaluator();

        assertEquals(RelayReEvaluator.DEFAULT_RETRY_INTERVAL, defaultEvaluator.getRetryInterval());
        // The default maximum is expected to be exactly 5 retries.
        assertEquals(5, defaultEvaluator.getMaxRetryCount());
    }

    @Test
    void constructorWithCustomSettings() {
        Duration customInterval = Duration.ofMinutes(10);
        int customMaxRetries = 3;

        RelayReEvaluator customEvaluator = new RelayReEvaluator(customInterval, customMaxRetries);

        assertEquals(customInterval, customEvaluator.getRetryInterval());
        assertEquals(customMaxRetries, customEvaluator.getMaxRetryCount());
    }

    @Test
    void constructorRejectsNegativeMaxRetries() {
        // Only a negative maximum is checked here; a maximum of zero is not exercised.
        assertThrows(IllegalArgumentException.class, () ->
            new RelayReEvaluator(Duration.ofMinutes(5), -1)
        );
    }

    @Test
    void evictRelayTracksEviction() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        assertTrue(evaluator.isEvicted("wss://relay.example"));
        assertEquals(1, evaluator.getEvictedCount());
    }

    @Test
    void evictRelayCreatesRecord() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        EvictedRelay record = evaluator.getEvictionRecord("wss://relay.example");

        assertNotNull(record);
        assertEquals("wss://relay.example", record.relayUrl());
        assertEquals(25.0, record.evictionScore());
        // A new record starts at zero retries and keeps the URL and score exactly as passed in.
        assertEquals(0, record.retryCount());
    }

    @Test
    void getEligibleForRetryReturnsEmptyInitially() {
        // Just evicted, not yet eligible
        evaluator.evictRelay("wss://relay.example", 25.0);

        // With the default interval, a relay evicted a moment ago has not waited long enough, so
        // the map is empty.
        Map<String, EvictedRelay> eligible = evaluator.getEligibleForRetry();

        assertTrue(eligible.isEmpty());
    }

    @Test
    void getEligibleForRetryWithShortInterval() {
        // Create evaluator with very short interval
        RelayReEvaluator shortIntervalEvaluator = new RelayReEvaluator(Duration.ofMillis(10), 5);

        shortIntervalEvaluator.evictRelay("wss://relay.example", 25.0);

        // Wait for interval to pass
        try {
            // Sleeping 50 ms against a 10 ms interval leaves a fivefold margin for clock and
            // scheduler granularity; an interrupt could end the sleep early and make the assertion
            // flaky.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Ignore
        }

        Map<String, EvictedRelay> eligible = shortIntervalEvaluator.getEligibleForRetry();

        assertEquals(1, eligible.size());
        assertTrue(eligible.containsKey("wss://relay.example"));
    }

    @Test
    void getEligibleForRetryExcludesMaxRetries() {
        // Create evaluator with very short interval and low max retries
        RelayReEvaluator shortIntervalEvaluator = new RelayReEvaluator(Duration.ofMillis(10), 2);

        shortIntervalEvaluator.evictRelay("wss://relay.example", 25.0);
        shortIntervalEvaluator.recordRetryAttempt("wss://relay.example");
        // Two recorded attempts equal the maximum of 2, so the relay is excluded even though its
        // interval has elapsed, which shows eligibility needs a count strictly below the maximum.
        shortIntervalEvaluator.recordRetryAttempt("wss://relay.example");

        // Wait for interval to pass
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Ignore
        }

        Map<String, EvictedRelay> eligible = shortIntervalEvaluator.getEligibleForRetry();

        assertTrue(eligible.isEmpty(), "Relays with max retries exceeded should not be eligible");
    }

    @Test
    void recordRetryAttemptIncrementsCount() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        evaluator.recordRetryAttempt("wss://relay.example");

        EvictedRelay record = evaluator.getEvictionRecord("wss://relay.example");
        // Each call adds exactly one to the record's retry count.
        assertEquals(1, record.retryCount());
    }

    @Test
    void recordRetryAttemptMultipleTimes() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        evaluator.recordRetryAttempt("wss://relay.example");
        evaluator.recordRetryAttempt("wss://relay.example");
        evaluator.recordRetryAttempt("wss://relay.example");

        EvictedRelay record = evaluator.getEvictionRecord("wss://relay.example");
        // Three calls give a count of 3, so the increments accumulate on the same record instead
        // of resetting it.
        assertEquals(3, record.retryCount());
    }

    @Test
    void recordRetryAttemptForNonEvictedRelay() {
        // Should not throw, just ignore
        evaluator.recordRetryAttempt("wss://unknown.example");

        // An attempt recorded for an unknown URL is dropped silently and does not create a record.
        assertNull(evaluator.getEvictionRecord("wss://unknown.example"));
    }

    @Test
    void promoteRelayRemovesFromTracking() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        // Returns true only because a record existed; the record is removed, so the evicted count
        // falls back to 0.
        boolean promoted = evaluator.promoteRelay("wss://relay.example");

        assertTrue(promoted);
        assertFalse(evaluator.isEvicted("wss://relay.example"));
        assertEquals(0, evaluator.getEvictedCount());
    }

    @Test
    void promoteRelayReturnsFalseForNonEvicted() {
        boolean promoted = evaluator.promoteRelay("wss://unknown.example");

        assertFalse(promoted);
    }

    @Test
    void abandonRelayRemovesFromTracking() {
        evaluator.evictRelay("wss://relay.example", 25.0);

        // Abandoning behaves like promoting in these assertions: it returns true and drops the
        // record.
        boolean abandoned = evaluator.abandonRelay("wss://relay.example");

        assertTrue(abandoned);
        assertFalse(evaluator.isEvicted("wss://relay.example"));
        assertEquals(0, evaluator.getEvictedCount());
    }

    @Test
    void abandonRelayReturnsFalseForNonEvicted() {
        boolean abandoned = evaluator.abandonRelay("wss://unknown.example");

        assertFalse(abandoned);
    }

    @Test
    void isEvictedReturnsFalseForNonEvicted() {
        assertFalse(evaluator.isEvicted("wss://unknown.example"));
    }

    @Test
    void getEvictionRecordReturnsNullForNonEvicted() {
        assertNull(evaluator.getEvictionRecord("wss://unknown.example"));
    }

    @Test
    void performReEvaluationWithNoEligibleRelays() {
        // Evict relay but it's not eligible yet
        evaluator.evictRelay("wss://relay.example", 25.0);

        AtomicInteger handlerCalls = new AtomicInteger();

        // No relay has passed the default interval, so the handler is never invoked and zero
        // attempts are reported.
        int attempted = evaluator.performReEvaluation(url -> handlerCalls.incrementAndGet());

        assertEquals(0, attempted);
        assertEquals(0, handlerCalls.get());
    }

    @Test
    void performReEvaluationWithEligibleRelays() {
        // Create evaluator with very short interval
        RelayReEvaluator shortIntervalEvaluator = new RelayReEvaluator(Duration.ofMillis(10), 5);

        shortIntervalEvaluator.evictRelay("wss://relay1.example", 25.0);
        shortIntervalEvaluator.evictRelay("wss://relay2.example", 28.0);

        // Wait for interval to pass
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Ignore
        }

        AtomicInteger handlerCalls = new AtomicInteger();

        // Both relays passed the interval, so the handler runs once per URL and the returned count
        // matches the number of handler calls.
        int attempted = shortIntervalEvaluator.performReEvaluation(url -> handlerCalls.incrementAndGet());

        assertEquals(2, attempted);
        assertEquals(2, handlerCalls.get());
    }

    @Test
    void performReEvaluationRecordsRetryAttempts() {
        RelayReEvaluator shortIntervalEvaluator = new RelayReEvaluator(Duration.ofMillis(10), 5);

        shortIntervalEvaluator.evictRelay("wss://relay.example", 25.0);

        // Wait for interval to pass
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Ignore
        }

        shortIntervalEvaluator.performReEvaluation(url -> {
            // Handler that just completes
        });

        EvictedRelay record = shortIntervalEvaluator.getEvictionRecord("wss://relay.example");
        // The record still exists after the handler returns normally, so re-evaluation only
        // records the attempt and does not promote the relay by itself.
        assertEquals(1, record.retryCount());
    }

    @Test
    void performReEvaluationHandlesExceptions() {
        RelayReEvaluator shortIntervalEvaluator = new RelayReEvaluator(Duration.ofMillis(10), 5);

        shortIntervalEvaluator.evictRelay("wss://relay.example", 25.0);

        // Wait for interval to pass
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Ignore
        }

        // Should not throw
        int attempted = shortIntervalEvaluator.performReEvaluation(url -> {
            // The exception stays inside performReEvaluation: the relay still counts as attempted
            // and stays evicted.
            throw new RuntimeException("Simulated failure");
        });

        assertEquals(1, attempted);
        // Relay should still be evicted since handler threw
        assertTrue(shortIntervalEvaluator.isEvicted("wss://relay.example"));
    }

    @Test
    void methodsRejectNull() {
        // Every public entry point rejects a null URL, the handler or the interval with
        // NullPointerException, rather than ignoring it the way an unknown URL is ignored.
        assertThrows(NullPointerException.class, () ->
            evaluator.evictRelay(null, 25.0)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.recordRetryAttempt(null)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.promoteRelay(null)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.abandonRelay(null)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.isEvicted(null)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.getEvictionRecord(null)
        );
        assertThrows(NullPointerException.class, () ->
            evaluator.performReEvaluation(null)
        );
        assertThrows(NullPointerException.class, () ->
            new RelayReEvaluator(null, 5)
        );
    }

    @Test
    void getEvictedCountReflectsState() {
        assertEquals(0, evaluator.getEvictedCount());

        evaluator.evictRelay("wss://relay1.example", 25.0);
        assertEquals(1, evaluator.getEvictedCount());

        evaluator.evictRelay("wss://relay2.example", 28.0);
        assertEquals(2, evaluator.getEvictedCount());

        // Promoting one of two evicted relays lowers the count by exactly one and leaves the other
        // one tracked.
        evaluator.promoteRelay("wss://relay1.example");
        assertEquals(1, evaluator.getEvictedCount());
    }
}
