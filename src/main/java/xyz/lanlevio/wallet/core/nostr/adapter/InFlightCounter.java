package xyz.lanlevio.wallet.core.nostr.adapter;

import java.time.Duration;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An in-flight operation counter that can be drained with a bounded wait
 * across many threads.
 *
 * <p>Backed by a {@link ReentrantLock} plus a {@link Condition}: the condition
 * signals the drainer when the count hits zero.
 */
final class InFlightCounter {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition drained = lock.newCondition();
    private int count;

    /** Increment the in-flight count. */
    void increment() {
        lock.lock();
        try {
            count++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Decrement the in-flight count, signalling any waiting drainer when the
     * count hits zero. {@code decrement} on an already-zero count does not
     * go negative; callers should still pair every decrement with a
     * try/finally to avoid drift.
     */
    void decrement() {
        lock.lock();
        try {
            // Clamp at zero so a decrement after release() cannot leave the count negative and
            // block later drains.
            count = Math.max(0, count - 1);
            if (count == 0) {
                // signalAll rather than signal, because several drainers may be waiting and each
                // must see the zero.
                drained.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Force-release every in-flight slot. After this call returns,
     * {@link #current()} reports zero, every waiting drainer is woken, and
     * any subsequent {@link #decrement()} will be clamped at zero rather
     * than driving the counter negative.
     */
    void release() {
        lock.lock();
        try {
            count = 0;
            drained.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Snapshot of the current count. */
    int current() {
        lock.lock();
        try {
            // Read under the lock so the value written by other threads is visible.
            return count;
        } finally {
            lock.unlock();
        }
    }

    /** Outcome of a bounded drain. */
    enum DrainOutcome { DRAINED, TIMED_OUT, INTERRUPTED }

    /**
     * Block until the count hits zero, or until the given timeout elapses,
     * or until the calling thread is interrupted. Interruption re-sets the
     * thread's interrupted flag -- callers should treat the
     * {@code INTERRUPTED} outcome accordingly.
     *
     * @param timeout maximum time to wait; non-positive timeouts behave
     *        like an immediate check
     * @return DRAINED if the count hit zero, TIMED_OUT if the timeout
     *        elapsed first, INTERRUPTED if the calling thread was
     *        interrupted while waiting
     */
    DrainOutcome awaitDrained(Duration timeout) {
        // Converted before locking, so a Duration too large for long nanoseconds fails without
        // holding the lock.
        long remainingNs = timeout.toNanos();
        lock.lock();
        try {
            // Recheck after every wakeup, since another thread may increment again before this
            // waiter reacquires the lock.
            while (count > 0) {
                if (remainingNs <= 0L) {
                    return DrainOutcome.TIMED_OUT;
                }
                // awaitNanos returns the time left, so a spurious or early wakeup resumes with the
                // remaining budget rather than restarting the full timeout.
                remainingNs = drained.awaitNanos(remainingNs);
            }
            return DrainOutcome.DRAINED;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is restored here for callers
            // further up the stack.
            Thread.currentThread().interrupt();
            return DrainOutcome.INTERRUPTED;
        } finally {
            lock.unlock();
        }
    }
}
