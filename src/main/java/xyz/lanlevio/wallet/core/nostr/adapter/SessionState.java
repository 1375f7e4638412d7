package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutable state of a relay session: its lifecycle phase, writer lock and
 * count of in-flight writes.
 *
 * <p>The {@link ReentrantLock} and its {@link Condition} coordinate writers
 * with closing the session.</p>
 */
final class SessionState {

    /**
     * The session moves through these phases in order; it starts in OPENING from the constructor.
     */
    enum Phase { OPENING, OPEN, CLOSING, CLOSED }

    final String sessionId;
    final String relayUrl;
    /**
     * Volatile so phase changes are visible to threads that read it without holding writerLock.
     */
    volatile Phase phase;
    final ReentrantLock writerLock = new ReentrantLock();
    final Condition closedCondition = writerLock.newCondition();
    /**
     * LongAdder tolerates frequent concurrent increments from writers; sum() is not an atomic
     * snapshot when writes are in progress.
     */
    final LongAdder inFlightWriteCount = new LongAdder();

    SessionState(final String sessionId, final String relayUrl) {
        this.sessionId = sessionId;
        this.relayUrl = relayUrl;
        this.phase = Phase.OPENING;
    }

    @Override
    public String toString() {
        return "SessionState[id=" + sessionId + " relay=" + relayUrl + " phase=" + phase
            + " inFlight=" + inFlightWriteCount.sum() + "]";
    }
}
