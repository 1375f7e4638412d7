package xyz.lanlevio.wallet.core.ports;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Immutable record of the blinded outputs a mint call may have signed, journaled in a
 * {@link PendingOutputStore} so they can be recovered.
 *
 * @param batchId       local unique id for this journal entry.
 * @param mintUrl       the mint the call addresses.
 * @param unit          the currency unit of the operation.
 * @param operation     mint or swap.
 * @param inputProofIds ids of the proofs the operation spends.
 * @param outputs       the outputs not yet recovered. Slots leave this list as they are
 *                      recovered (see {@link #withOutputs(java.util.List)}).
 * @param createdAt     when the entry was written.
 * @param attempts      recovery attempts made so far.
 * @param handedOver    whether the outputs were handed over.
 * @param correlationId the diagnostic correlation id of the operation that journaled it;
 *                      {@code null} when there is none.
 */
public record PendingOutputBatch(
    String batchId,
    String mintUrl,
    String unit,
    Operation operation,
    List<Long> inputProofIds,
    List<PendingOutput> outputs,
    Instant createdAt,
    int attempts,
    boolean handedOver,
    String correlationId
) {

    /** The mint calls whose outputs are journaled. */
    public enum Operation {
        MINT,
        SWAP
    }

    /**
     * Compact constructor: rejects null components and takes immutable copies of the lists.
     */
    public PendingOutputBatch {
        Objects.requireNonNull(batchId, "batchId");
        Objects.requireNonNull(mintUrl, "mintUrl");
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(createdAt, "createdAt");
        // The lists are copied so the batch stays immutable. A null list, or a null element in it,
        // fails here even though the lists are not checked explicitly.
        inputProofIds = List.copyOf(inputProofIds);
        outputs = List.copyOf(outputs);
    }

    /**
     * Constructor for batches without a correlation id.
     */
    public PendingOutputBatch(
        String batchId,
        String mintUrl,
        String unit,
        Operation operation,
        List<Long> inputProofIds,
        List<PendingOutput> outputs,
        Instant createdAt,
        int attempts,
        boolean handedOver
    ) {
        // The correlation id is passed as null, which the record documents as meaning there is
        // none.
        this(batchId, mintUrl, unit, operation, inputProofIds, outputs, createdAt,
            attempts, handedOver, null);
    }

    /** A copy carrying only the given still-unresolved outputs. */
    public PendingOutputBatch withOutputs(List<PendingOutput> remaining) {
        // Everything except outputs is carried over unchanged, including attempts and the handover
        // flag. The remaining list is copied again by the compact constructor.
        return new PendingOutputBatch(
            batchId, mintUrl, unit, operation, inputProofIds, remaining, createdAt,
            attempts, handedOver, correlationId);
    }

    /** A copy recording one more recovery attempt. */
    public PendingOutputBatch withOneMoreAttempt() {
        // Only the counter changes; the same outputs are kept. For example, a batch at attempts 2
        // yields a copy at 3.
        return new PendingOutputBatch(
            batchId, mintUrl, unit, operation, inputProofIds, outputs, createdAt,
            attempts + 1, handedOver, correlationId);
    }

    /**
     * A copy recording that the outputs were handed over.
     */
    public PendingOutputBatch markHandedOver() {
        // This returns a new batch and leaves the original unchanged. The store keeps its old
        // record until the copy is written back with the store's markHandedOver.
        return new PendingOutputBatch(
            batchId, mintUrl, unit, operation, inputProofIds, outputs, createdAt,
            attempts, true, correlationId);
    }

    /** Avoid dumping secrets in logs. */
    @Override
    public String toString() {
        // Secrets are reachable through outputs, so only the output count is printed, never the
        // list itself.
        return "PendingOutputBatch[batchId=" + batchId + ", operation=" + operation
            + ", outputs=" + outputs.size() + ", attempts=" + attempts
            + ", handedOver=" + handedOver + "]";
    }
}
