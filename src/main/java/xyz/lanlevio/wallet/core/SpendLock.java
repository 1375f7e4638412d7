package xyz.lanlevio.wallet.core;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Serialises spend-side operations against each other. Re-entrant, so a
 * thread already holding it may take it again.
 */
final class SpendLock {

    private final ReentrantLock lock = new ReentrantLock();

    /** Acquires the lock, blocking while another thread holds it. */
    Held hold() {
        lock.lock();
        // The returned handle releases the lock once per close. Use it with try-with-resources,
        // and close each hold() once, since the lock is re-entrant.
        return lock::unlock;
    }

    /** Releases the lock on close. No checked exception. */
    interface Held extends AutoCloseable {
        /**
         * Narrowing close() to throw no checked exception lets try-with-resources skip a catch.
         */
        @Override
        void close();
    }
}
