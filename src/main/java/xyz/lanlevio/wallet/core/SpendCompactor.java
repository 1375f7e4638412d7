package xyz.lanlevio.wallet.core;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the wallet's smallest spendable proofs to reduce how many inputs a
 * spend needs, repeating until the spend fits within {@code maxInputs}.
 *
 * @param <P> the wallet's proof type; the compactor never inspects a proof
 */
final class SpendCompactor<P> {

    private static final Logger LOG = LoggerFactory.getLogger(SpendCompactor.class);

    /** Most inputs a spend may need, and most proofs merged at once. */
    private final int maxInputs;
    private final Wallet<P> wallet;

    SpendCompactor(int maxInputs, Wallet<P> wallet) {
        // maxInputs is used both as the cap on inputs and as the chunk size, so it must be at
        // least 2.
        if (maxInputs < 2) {
            // Below two a "chunk" is one proof, and merging it changes nothing.
            throw new IllegalArgumentException("maxInputs must be at least 2, got " + maxInputs);
        }
        this.maxInputs = maxInputs;
        this.wallet = Objects.requireNonNull(wallet, "wallet");
    }

    /**
     * Merges proofs until a spend needs no more than {@code maxInputs} inputs.
     * Returns the number of merges it performed.
     *
     * <p>Stops without error when fewer than two proofs are left to merge, and
     * throws {@link IllegalStateException} when a merge fails to reduce what
     * the spend needs.
     */
    int compactUntilSpendable() {
        int merged = 0;
        // Needing at most maxInputs inputs at the start means no merge at all, and the method
        // returns 0.
        int needed = wallet.proofsNeededForSpend();
        while (needed > maxInputs) {
            List<P> chunk = wallet.smallestSpendable(maxInputs);
            // A chunk of zero or one proof cannot reduce the count, so the method returns with the
            // spend still over the cap and no error.
            if (chunk.size() < 2) {
                // Nothing left to merge: report it and leave the overflow to the caller.
                LOG.warn("spend_compactor nothing_left_to_merge needed={} max_inputs={} merged={}",
                        needed, maxInputs, merged);
                return merged;
            }
            // An exception from merge propagates as is, and earlier merges are left in place.
            wallet.merge(chunk);
            merged++;

            int nowNeeded = wallet.proofsNeededForSpend();
            // One line per merge so progress is visible.
            LOG.info("spend_compactor chunk_merged index={} inputs={} needed_before={} needed_after={}",
                    merged, chunk.size(), needed, nowNeeded);

            // This guard requires needed to fall strictly each round. Because needed is a finite
            // int, the loop ends.
            if (nowNeeded >= needed) {
                // A merge that makes no progress would loop forever; stop instead.
                throw new IllegalStateException("merging proofs did not reduce what the spend"
                        + " needs (" + needed + " before, " + nowNeeded + " after); refusing to"
                        + " keep swapping");
            }
            needed = nowNeeded;
        }
        return merged;
    }

    /**
     * The wallet operations a compaction needs, and nothing else.
     */
    interface Wallet<P> {
        /** Inputs a spend needs right now. */
        int proofsNeededForSpend();

        /** Up to {@code maxCount} of the smallest spendable proofs. */
        List<P> smallestSpendable(int maxCount);

        /** Swaps {@code chunk} to consolidate it. */
        void merge(List<P> chunk);
    }
}
