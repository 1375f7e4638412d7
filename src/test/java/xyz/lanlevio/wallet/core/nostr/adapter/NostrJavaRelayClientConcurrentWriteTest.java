package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nostr.event.message.CloseMessage;
import nostr.event.message.EventMessage;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * Checks the contract that at most one write to a relay's WebSocket is in flight at any
 * moment, using a recording stub in place of the WebSocket client.
 *
 * <p>The first test measures the peak number of concurrent writes under high concurrency
 * against an unsynchronised stub; the second is a sequential sanity check.</p>
 */
@Disabled("Re-enable once SessionState is wired into NostrJavaRelayClient")
final class NostrJavaRelayClientConcurrentWriteTest {

    /**
     * 100 threads × 1000 writes gives 100 000 writes, enough for overlaps to show against the
     * unsynchronised stub.
     */
    private static final int CONCURRENT_THREADS = 100;
    private static final int ITERATIONS = 1000;

    /** One simulated write with its start and end nanosecond timestamps. */
    private static final class WriteRecord {
        final long startNanos;
        /**
         * Volatile because the writing thread sets it after the record is already in the shared
         * queue.
         */
        volatile long endNanos;
        final String frameType;

        WriteRecord(final long startNanos, final String frameType) {
            this.startNanos = startNanos;
            this.frameType = frameType;
        }
    }

    private static final class RecordingWebSocketClient {
        final ConcurrentLinkedQueue<WriteRecord> records = new ConcurrentLinkedQueue<>();
        final AtomicInteger peakInFlight = new AtomicInteger();
        private final AtomicInteger inFlight = new AtomicInteger();

        /**
         * Simulates a frame write without any synchronisation, recording the peak number of
         * concurrently running calls in {@code peakInFlight}. The 50-microsecond sleep stands
         * in for the socket write so overlapping calls are detected.
         */
        void send(final String frameType) {
            final int current = inFlight.incrementAndGet();
            // Keeps the highest value seen; with max, a late smaller update cannot lower the peak.
            peakInFlight.accumulateAndGet(current, Math::max);
            final WriteRecord record = new WriteRecord(System.nanoTime(), frameType);
            // Added before the sleep, so records also holds writes that are still running.
            records.add(record);
            try {
                // Sleep takes nanoseconds as the second argument, so this asks for 50 000 ns, that
                // is 50 µs.
                Thread.sleep(0, 50_000); // 50 microseconds simulated socket write
            } catch (final InterruptedException e) {
                // Restores the flag and still runs the finally block, so inFlight drops even for
                // an interrupted write.
                Thread.currentThread().interrupt();
            } finally {
                record.endNanos = System.nanoTime();
                inFlight.decrementAndGet();
            }
        }
    }

    @Test
    @DisplayName("100 concurrent writes × 1000 iterations — zero overlap")
    void structuralBaseline_NoMutex_FAILS() throws InterruptedException {
        final RecordingWebSocketClient stub = new RecordingWebSocketClient();
        final ExecutorService pool = Executors.newFixedThreadPool(CONCURRENT_THREADS);
        final CountDownLatch startGate = new CountDownLatch(1);
        // One count per write, not per thread, so the wait ends only when all 100 000 writes are
        // done.
        final CountDownLatch doneGate = new CountDownLatch(CONCURRENT_THREADS * ITERATIONS);

        try {
            for (int i = 0; i < CONCURRENT_THREADS; i++) {
                final int threadIdx = i;
                pool.submit(() -> {
                    try {
                        startGate.await();
                        for (int it = 0; it < ITERATIONS; it++) {
                            // Mix frame types across threads.
                            final String frame = switch ((threadIdx + it) % 4) {
                                case 0 -> EventMessage.class.getSimpleName();
                                case 1 -> ReqMessage.class.getSimpleName();
                                case 2 -> CloseMessage.class.getSimpleName();
                                default -> "AUTH";
                            };
                            stub.send(frame);
                            doneGate.countDown();
                        }
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }

            // Releasing all threads at the same moment makes their writes overlap instead of
            // running one after another as threads start.
            startGate.countDown();
            assertTrue(doneGate.await(60, TimeUnit.SECONDS),
                    "all writes must finish");
        } finally {
            // Runs even when the await fails, so no pool threads stay behind for other tests.
            pool.shutdownNow();
        }

        // The structural assertion — at most one write to the
        // session's WebSocket may be in flight at any moment.
        assertEquals(1, stub.peakInFlight.get(),
                "At most one write may be in flight on a "
                        + "session at any moment. Observed peak: "
                        + stub.peakInFlight.get()
                        + ". A write lock in the client should bring this back to 1.");
    }

    @Test
    @DisplayName("smoke — sequential calls always pass (sanity, not regression)")
    void sequentialCallsAlwaysSerialized() {
        final RecordingWebSocketClient stub = new RecordingWebSocketClient();
        for (int i = 0; i < 100; i++) {
            stub.send("EVENT");
        }
        // A single thread never has two calls open, so the peak is exactly 1 with no lock at all.
        assertEquals(1, stub.peakInFlight.get(),
                "sequential calls cannot overlap by definition");
        assertEquals(100, stub.records.size());
    }
}
