package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test parks a separate waiter thread and drives the counter from the test thread, so every
 * wake-up path is exercised across threads.
 */
class InFlightCounterTest {

    /**
     * Far longer than the 10 s test timeout, so a waiter that only returns at its deadline fails
     * the test instead of passing.
     */
    private static final Duration LONG_WAIT = Duration.ofSeconds(60);
    /**
     * Short enough that the timed-out path returns quickly, with the counter never drained.
     */
    private static final Duration SHORT_WAIT = Duration.ofMillis(50);
    /**
     * Bounds each wait on a result future and the spin in awaitParked, so a lost wake-up surfaces
     * as a failure rather than a hang.
     */
    private static final long RESULT_WAIT_SECONDS = 5;

    @Test
    @Timeout(10)
    void waiterWakesWhenTheLastEventFinishes() throws Exception {
        InFlightCounter counter = new InFlightCounter();
        counter.increment();
        counter.increment();
        // Parked only after both increments, so the waiter starts its wait with two units in
        // flight and must not wake after the first decrement.
        ParkedWaiter waiter = ParkedWaiter.start(counter);

        // Two decrements take the count from 2 to 0; only the second should release the waiter.
        counter.decrement();
        counter.decrement();

        // The waiter's deadline is 60 s but the test times out after 10 s, so only a prompt
        // wake-up passes
        assertThat(waiter.outcome()).isEqualTo(InFlightCounter.DrainOutcome.DRAINED);
        assertThat(counter.current()).isZero();
    }

    @Test
    @Timeout(10)
    void waitGivesUpAfterTheTimeout() {
        InFlightCounter counter = new InFlightCounter();
        counter.increment();

        // Called on the test thread itself, so no waiter thread is needed for the timeout path.
        InFlightCounter.DrainOutcome outcome = counter.awaitDrained(SHORT_WAIT);

        assertThat(outcome).isEqualTo(InFlightCounter.DrainOutcome.TIMED_OUT);
    }

    @Test
    @Timeout(10)
    void releaseFreesWaitersAndFloorsAtZero() throws Exception {
        InFlightCounter counter = new InFlightCounter();
        counter.increment();
        ParkedWaiter waiter = ParkedWaiter.start(counter);

        // Release wakes the waiter even though the unit it counted has not finished.
        counter.release();
        counter.decrement(); // the late completion of the released unit

        assertThat(waiter.outcome()).isEqualTo(InFlightCounter.DrainOutcome.DRAINED);
        // After release and the late decrement the count reads zero, not -1.
        assertThat(counter.current()).isZero();
    }

    @Test
    @Timeout(10)
    void interruptEndsTheWaitAndIsPreserved() throws Exception {
        InFlightCounter counter = new InFlightCounter();
        counter.increment();
        ParkedWaiter waiter = ParkedWaiter.start(counter);

        // Interrupt the parked thread rather than changing the counter, so only the interrupt can
        // end the wait.
        waiter.thread.interrupt();

        assertThat(waiter.outcome()).isEqualTo(InFlightCounter.DrainOutcome.INTERRUPTED);
        // The waiter reads its own interrupt flag after awaitDrained returns, which shows the flag
        // was restored, not swallowed.
        assertThat(waiter.stillInterrupted.get(RESULT_WAIT_SECONDS, TimeUnit.SECONDS)).isTrue();
    }

    /**
     * A thread parked in {@link InFlightCounter#awaitDrained(Duration)} with the {@link #LONG_WAIT}
     * deadline. {@code start} returns only once the thread has been seen sleeping, so the test
     * acts on the counter after the waiter has begun its wait.
     */
    private record ParkedWaiter(
            Thread thread,
            CompletableFuture<InFlightCounter.DrainOutcome> result,
            CompletableFuture<Boolean> stillInterrupted) {

        static ParkedWaiter start(InFlightCounter counter) throws InterruptedException {
            CompletableFuture<InFlightCounter.DrainOutcome> result = new CompletableFuture<>();
            CompletableFuture<Boolean> stillInterrupted = new CompletableFuture<>();
            Thread thread = new Thread(() -> {
                result.complete(counter.awaitDrained(LONG_WAIT));
                // Read on the waiter thread right after awaitDrained, before anything else could
                // clear or set the flag.
                stillInterrupted.complete(Thread.currentThread().isInterrupted());
            });
            thread.setDaemon(true);
            thread.start();
            // Without this, the test could decrement or interrupt before the waiter enters its
            // wait, and the wake-up path would go untested.
            awaitParked(thread);
            return new ParkedWaiter(thread, result, stillInterrupted);
        }

        InFlightCounter.DrainOutcome outcome() throws Exception {
            return result.get(RESULT_WAIT_SECONDS, TimeUnit.SECONDS);
        }

        /**
         * Spins until the thread is observed in {@link Thread.State#TIMED_WAITING}, failing if
         * that takes longer than {@link #RESULT_WAIT_SECONDS} seconds.
         */
        private static void awaitParked(Thread thread) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(RESULT_WAIT_SECONDS);
            // TIMED_WAITING is the state the thread is in once parked with a deadline, as the
            // LONG_WAIT wait does.
            while (thread.getState() != Thread.State.TIMED_WAITING) {
                assertThat(System.nanoTime()).as("waiter parked").isLessThan(deadline);
                // A hint to the CPU inside the busy loop; the loop stays short because the waiter
                // parks almost at once.
                Thread.onSpinWait();
            }
        }
    }
}
