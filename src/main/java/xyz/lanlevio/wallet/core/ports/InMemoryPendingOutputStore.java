package xyz.lanlevio.wallet.core.ports;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Non-durable {@link PendingOutputStore} backed by a {@link HashMap}. It does not survive
 * a restart.
 *
 * <p>Each batch and its claim live in ONE {@link Row} keyed by batch id, so a batch can
 * never be seen without its claim. All methods are {@code synchronized}; the CAS methods
 * check-and-set under the same monitor, and time is read through an injectable
 * {@link Clock} so lease expiry is testable without sleeping.
 *
 * @see PendingOutputStore
 */
public final class InMemoryPendingOutputStore implements PendingOutputStore {

    /**
     * One batch row: the batch record, its lifecycle flags, and the claim — all under the
     * single store monitor.
     */
    private static final class Row {
        private PendingOutputBatch batch;
        private boolean abandoned;
        private boolean acknowledged;
        private boolean returned;
        private String claimedBy;
        private Instant claimExpiresAt;

        Row(PendingOutputBatch batch) {
            this.batch = batch;
        }

        boolean isPending() {
            return !abandoned && !acknowledged;
        }

        /**
         * Both fields must be set and the expiry must be strictly after now. A lease that ends
         * exactly at now counts as expired, so it can be claimed again at that instant.
         */
        boolean claimIsLive(Instant now) {
            return claimedBy != null && claimExpiresAt != null && claimExpiresAt.isAfter(now);
        }
    }

    private final Map<String, Row> rows = new HashMap<>();

    private final Clock clock;

    /** A store backed by the system clock. */
    public InMemoryPendingOutputStore() {
        this(Clock.systemUTC());
    }

    /**
     * @param clock the time source for lease expiry — a test clock makes lease expiry
     *              deterministic without sleeping.
     */
    public InMemoryPendingOutputStore(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public synchronized void insert(PendingOutputBatch batch) {
        // The id must be unique. Re-inserting an existing batch throws instead of resetting its
        // flags and claim.
        if (rows.containsKey(batch.batchId())) {
            throw new IllegalStateException(
                "a pending batch with id " + batch.batchId() + " already exists");
        }
        rows.put(batch.batchId(), new Row(batch));
    }

    @Override
    public synchronized boolean markHandedOver(PendingOutputBatch handedOver) {
        Row row = rows.get(handedOver.batchId());
        // A handover is refused while any live claim holds the row, even one whose token the
        // caller does not know, so it cannot overwrite a record that a claimant is rewriting. A
        // returned batch is refused too, because its outputs already went back to the caller.
        if (row == null || !row.isPending() || row.returned || row.claimIsLive(now())) {
            return false;
        }
        row.batch = handedOver;
        return true;
    }

    @Override
    public synchronized void remove(String batchId) {
        // The row carries its own claim, so removing it can never orphan a live lease.
        rows.remove(batchId);
    }

    @Override
    public synchronized boolean closeUnlessReturned(String batchId) {
        Row row = rows.get(batchId);
        // A returned row is kept so the caller can still acknowledge it. Rows that are not pending
        // but were not returned are removed.
        if (row == null || row.returned) {
            return false;
        }
        rows.remove(batchId);
        return true;
    }

    @Override
    public synchronized Optional<PendingOutputBatch> find(String batchId) {
        Row row = rows.get(batchId);
        return row != null && row.isPending()
            ? Optional.of(row.batch)
            : Optional.empty();
    }

    @Override
    public synchronized List<PendingOutputBatch> listPending(String mintUrl) {
        List<PendingOutputBatch> forMint = new ArrayList<>();
        for (Row row : rows.values()) {
            if (row.isPending() && row.batch.mintUrl().equals(mintUrl)) {
                forMint.add(row.batch);
            }
        }
        // Sorting by createdAt and then batchId gives a stable order even when two batches share a
        // timestamp.
        forMint.sort(Comparator.comparing(PendingOutputBatch::createdAt)
            .thenComparing(PendingOutputBatch::batchId));
        // The list is a fresh copy built under the monitor, so changing it does not touch the
        // store.
        return forMint;
    }

    /** Number of abandoned batches. */
    public synchronized int abandonedCount() {
        // Abandoned rows stay in the map, so this count keeps growing until they are removed.
        return (int) rows.values().stream().filter(row -> row.abandoned).count();
    }

    /** Number of batches the caller has acknowledged. */
    public synchronized int acknowledgedCount() {
        return (int) rows.values().stream().filter(row -> row.acknowledged).count();
    }

    @Override
    public synchronized boolean claim(String batchId, String token, Duration lease) {
        Row row = rows.get(batchId);
        Instant now = now();
        // A live claim blocks everyone, including the token that holds it. Re-claiming does not
        // extend a lease; the holder must release first or wait for expiry.
        if (row == null || !row.isPending() || row.claimIsLive(now)) {
            return false;   // gone, not pending, or a live claim holds it
        }
        row.claimedBy = token;
        // The expiry is read from the injected clock. For example, a claim made at 10:00:00 with a
        // 30 s lease is live until 10:00:30 and expired from then on.
        row.claimExpiresAt = now.plus(lease);
        return true;
    }

    @Override
    public synchronized boolean update(PendingOutputBatch batch, String token) {
        Row row = heldBy(batch.batchId(), token);
        if (row == null) {
            return false;
        }
        row.batch = batch;
        return true;
    }

    @Override
    public synchronized boolean removeClaimed(String batchId, String token) {
        if (heldBy(batchId, token) == null) {
            return false;
        }
        rows.remove(batchId);
        return true;
    }

    @Override
    public synchronized boolean abandon(String batchId, String token) {
        Row row = heldBy(batchId, token);
        if (row == null) {
            return false;
        }
        // After this the row is no longer pending, so find and listPending stop returning it. The
        // claim still blocks claim until it is released or expires.
        row.abandoned = true;   // claim stays; release(batchId, token) clears it
        return true;
    }

    @Override
    public synchronized void insertAbandoned(PendingOutputBatch batch) {
        // If the id already exists, the stored batch is kept and only flagged. The argument's
        // contents are dropped in that case.
        rows.computeIfAbsent(batch.batchId(), id -> new Row(batch)).abandoned = true;
    }

    @Override
    public synchronized boolean returnToCaller(PendingOutputBatch batch, String token) {
        Row row = heldBy(batch.batchId(), token);
        if (row == null) {
            return false;
        }
        row.batch = batch;
        // The row stays pending after this. Only acknowledge ends that, and closeUnlessReturned
        // now refuses to remove it.
        row.returned = true;    // claim stays; release(batchId, token) clears it
        return true;
    }

    @Override
    public synchronized void release(String batchId, String token) {
        Row row = rows.get(batchId);
        // A token that does not hold the claim changes nothing, so a stale worker cannot free a
        // lease that has since passed to another token.
        if (row != null && token.equals(row.claimedBy)) {
            row.claimedBy = null;
            row.claimExpiresAt = null;
        }
    }

    @Override
    public synchronized boolean acknowledge(String batchId) {
        Row row = rows.get(batchId);
        // Acknowledging twice returns false the second time, so only one caller sees success.
        if (row == null || !row.returned || row.acknowledged) {
            return false;   // gone, not returned, or already acknowledged
        }
        row.acknowledged = true;
        // Clearing claimedBy alone ends the claim, because claimIsLive needs it to be non-null.
        // The expiry stays but no longer matters.
        row.claimedBy = null;
        return true;
    }

    /** The row for the batch iff it is pending and the token's claim is held and live; else null. */
    private Row heldBy(String batchId, String token) {
        Row row = rows.get(batchId);
        // The claim is checked before the caller acts, so a claimant whose lease has lapsed loses
        // every guarded mutator, even if nobody has taken the batch over yet.
        if (row == null || !row.isPending() || !token.equals(row.claimedBy)
                || !row.claimIsLive(now())) {
            return null;
        }
        return row;
    }

    private Instant now() {
        return clock.instant();
    }
}
