package xyz.lanlevio.wallet.core.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Journal for blinded outputs a mint may have signed but whose unblinded proofs are not
 * yet stored.
 *
 * <p>An implementation holds <strong>live spend material</strong>: the secrets and
 * blinding factors that unblind a mint signature into a spendable proof. It must protect
 * them accordingly.
 *
 * <p>A batch is recorded with {@link #insert} before the mint call. Exclusive processing
 * of a batch is arranged with {@link #claim}: a claim fails while a live lease holds the
 * batch, and the guarded mutators ({@link #update}, {@link #removeClaimed},
 * {@link #abandon}, {@link #returnToCaller}) succeed only while the given token holds a
 * live claim. A lease that expires can be claimed again.
 *
 * <p>A batch is pending until it is abandoned or acknowledged; only pending batches are
 * returned by {@link #find} and {@link #listPending}.
 *
 * @see InMemoryPendingOutputStore
 */
public interface PendingOutputStore {

    /**
     * Records a pending batch.
     *
     * @throws IllegalStateException if a batch with the same id is already present.
     */
    void insert(PendingOutputBatch batch);

    /**
     * Replaces the stored batch with {@code batch} iff the batch is pending, has not been
     * returned to the caller, and is not held by a live claim.
     *
     * @param batch the handed-over copy; its {@code batchId()} names the stored entry.
     * @return {@code true} iff the batch was written; {@code false} otherwise.
     */
    boolean markHandedOver(PendingOutputBatch batch);

    /** Removes a batch together with any claim on it. No-op if it is not present. */
    void remove(String batchId);

    /**
     * Removes the batch unless it was returned to the caller.
     *
     * @return {@code true} iff the entry was removed; {@code false} if absent or returned.
     */
    boolean closeUnlessReturned(String batchId);

    /** The batch, if it is still pending. */
    Optional<PendingOutputBatch> find(String batchId);

    /**
     * The pending batches for a mint, oldest first, ties broken by batch id.
     */
    List<PendingOutputBatch> listPending(String mintUrl);

    /**
     * Attempts to claim a pending batch for {@code token}. Fails while any live claim holds
     * the batch, including one held by the same token; an expired claim can be taken over.
     *
     * @param batchId  the batch to claim.
     * @param token    the claimant identity.
     * @param lease    how long the claim lasts.
     * @return {@code true} iff the claim was acquired; {@code false} if the batch is gone,
     *         not pending, or held by a live claim.
     */
    boolean claim(String batchId, String token, Duration lease);

    /**
     * Rewrites the batch record iff the batch is pending and {@code token} holds a live
     * claim on it. The claim is preserved.
     *
     * @return {@code true} iff the record was rewritten; {@code false} otherwise.
     */
    boolean update(PendingOutputBatch batch, String token);

    /**
     * Removes the batch iff it is pending and {@code token} holds a live claim on it.
     * Guarded counterpart of {@link #remove}.
     *
     * @return {@code true} iff the batch was removed; {@code false} otherwise.
     */
    boolean removeClaimed(String batchId, String token);

    /**
     * Flags a pending batch as abandoned iff {@code token} holds a live claim on it. The
     * claim stays until {@link #release}.
     *
     * @return {@code true} iff the batch was flagged; {@code false} otherwise.
     */
    boolean abandon(String batchId, String token);

    /**
     * Records {@code batch} already flagged abandoned. If a batch with the same id is
     * present, that entry is flagged abandoned instead.
     */
    void insertAbandoned(PendingOutputBatch batch);

    /**
     * Rewrites the batch record and marks it returned to the caller iff the batch is
     * pending and {@code token} holds a live claim on it. The claim stays until
     * {@link #release}.
     *
     * @return {@code true} iff the entry now records returned; {@code false} otherwise.
     */
    boolean returnToCaller(PendingOutputBatch batch, String token);

    /**
     * Releases {@code token}'s claim on {@code batchId}, leaving the entry in place. A no-op
     * if {@code token} does not hold the claim.
     */
    void release(String batchId, String token);

    /**
     * Marks a returned batch as acknowledged and clears its claim. The entry is kept but is
     * no longer pending.
     *
     * @return {@code true} iff a returned, not yet acknowledged batch was acknowledged;
     *         {@code false} if absent, not returned, or already acknowledged.
     */
    boolean acknowledge(String batchId);
}
