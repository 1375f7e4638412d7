package xyz.lanlevio.wallet.core.recovery;

import java.util.List;

import xyz.lanlevio.wallet.core.ports.PendingOutputBatch;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * The outcome of one output recovery run.
 *
 * Recovered outputs whose outcome the wallet core cannot observe are reported
 * back, with their correlation ids, to whoever started the operation.
 *
 * @param recoveredToWallet outputs this run recovered into the wallet
 * @param forCaller         recovered outputs handed back to the caller
 * @param stillPending      obligations left open
 * @param abandoned         batches abandoned this run
 */
public record OutputRecoveryReport(
        long recoveredToWallet,
        List<RecoveredOutputs> forCaller,
        int stillPending,
        int abandoned) {

    public OutputRecoveryReport {
        // List.copyOf makes the list immutable and throws on a null list or a null element, so a
        // report never holds a null forCaller.
        forCaller = List.copyOf(forCaller);
    }

    /** True when nothing is left for the caller and no obligation remains open. */
    public boolean isSettled() {
        // Abandoned batches do not count against settlement; only outputs still owed to the caller
        // or open obligations do.
        return forCaller.isEmpty() && stillPending == 0;
    }

    /**
     * Proofs recovered for one pending output batch, labelled with the
     * correlation id of the operation that produced it (may be null).
     */
    public record RecoveredOutputs(
            String batchId,
            PendingOutputBatch.Operation operation,
            String mintUrl,
            String unit,
            List<ProofRecord> proofs,
            String correlationId) {

        public RecoveredOutputs {
            // The proofs are copied into an immutable list, so later changes to the caller's list
            // do not reach the record; a null list or null proof throws here.
            proofs = List.copyOf(proofs);
        }

        /** Constructor without a correlation id. */
        public RecoveredOutputs(String batchId, PendingOutputBatch.Operation operation,
                                String mintUrl, String unit, List<ProofRecord> proofs) {
            // The correlation id is null in this case, which the component docs allow.
            this(batchId, operation, mintUrl, unit, proofs, null);
        }

        /**
         * toString leaves out correlationId and the proofs themselves, so logging a record only
         * shows the batch id, operation and proof count.
         */
        @Override
        public String toString() {
            // correlationId and the proofs themselves are left out of toString
            return "RecoveredOutputs[batchId=" + batchId + ", operation=" + operation
                    + ", proofs=" + proofs.size() + "]";
        }
    }
}
