// Stand-in for the nostrdb binding type Subscription: a live filter whose newly stored matching notes are queued and polled as note keys.
package xyz.lanlevio.nostrdb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Live subscription created by {@link Ndb#subscribe(Filter)}. Every note stored after it was
 * created that matches its filter is queued by note key; {@link #poll(int)} hands the keys out in
 * storage order.
 */
public final class Subscription implements AutoCloseable {

    private final Ndb ndb;
    private final Filter filter;
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private boolean closed;

    Subscription(Ndb ndb, Filter filter) {
        this.ndb = ndb;
        this.filter = filter;
    }

    /**
     * Takes up to {@code max} queued note keys; returns an empty list when none are queued or
     * {@code max} is not positive. The rest stay queued for later polls.
     */
    public synchronized List<Long> poll(int max) {
        if (closed) {
            throw new IllegalStateException("Subscription is closed");
        }
        List<Long> keys = new ArrayList<>();
        while (keys.size() < max && !pending.isEmpty()) {
            keys.add(pending.poll());
        }
        return keys;
    }

    synchronized void offer(long key, Note note) {
        if (!closed && filter.matches(note)) {
            pending.add(key);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            pending.clear();
        }
        ndb.removeSubscription(this);
    }
}
