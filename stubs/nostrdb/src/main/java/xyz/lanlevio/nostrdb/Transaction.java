// Stand-in for the nostrdb binding type Transaction: a read transaction over the in-memory note store.
package xyz.lanlevio.nostrdb;

/**
 * Read transaction. It sees the notes that were stored when it began (notes are numbered by an
 * increasing key, and the transaction remembers the highest key at its start); notes stored later
 * stay invisible to it. Using a closed transaction fails with {@link IllegalStateException}.
 */
public final class Transaction implements AutoCloseable {

    private final long highestVisibleKey;
    private volatile boolean closed;

    Transaction(long highestVisibleKey) {
        this.highestVisibleKey = highestVisibleKey;
    }

    long highestVisibleKey() {
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }
        return highestVisibleKey;
    }

    @Override
    public void close() {
        closed = true;
    }
}
