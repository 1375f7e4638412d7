package xyz.lanlevio.wallet.core.exception;

import java.util.List;

import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.proof.NewProof;

/**
 * A token contained a mix of proofs the wallet could import and proofs it could not.
 *
 * <p>Carries both the import result for the part that succeeded and the
 * retryable/unresolved lists for the part that did not, so callers can act on either.
 */
public final class PartialReceiptException extends WalletOperationException {

    private static final String SUGGESTION =
        "Part of the token is already in the wallet. Retry with the retryable proofs only; "
        + "retrying the whole token fails on the part already received.";

    /**
     * Transient fields are dropped if the exception is serialized, so accessors return null after
     * deserialization.
     */
    private final transient ReceiveService.ImportResult received;
    private final transient List<NewProof> retryableProofs;
    private final transient List<NewProof> unresolvedProofs;

    public PartialReceiptException(
        String mintUrl,
        ReceiveService.ImportResult received,
        List<NewProof> retryableProofs,
        List<NewProof> unresolvedProofs,
        Throwable cause
    ) {
        // Marked retryable because the retryable proofs can be resubmitted on their own; the
        // amounts come from received and both lists, so none may be null.
        super("PROOF_IMPORT_PARTIAL", true,
            "Received " + received.importedAmount() + " of a token from " + mintUrl
            + "; " + amountOf(retryableProofs) + " can be retried and "
            + amountOf(unresolvedProofs) + " is unresolved",
            SUGGESTION, cause);
        this.received = received;
        // Defensive copies keep the lists immutable and fixed after construction; List.copyOf
        // rejects null elements.
        this.retryableProofs = List.copyOf(retryableProofs);
        this.unresolvedProofs = List.copyOf(unresolvedProofs);
    }

    /** The partial result: what was received from this token. */
    public ReceiveService.ImportResult received() {
        return received;
    }

    /** Convenience for {@code received().importedAmount()}. */
    public long receivedAmount() {
        return received.importedAmount();
    }

    /** Proofs that can be retried. */
    public List<NewProof> retryableProofs() {
        return retryableProofs;
    }

    /** Proofs whose outcome is unresolved. */
    public List<NewProof> unresolvedProofs() {
        return unresolvedProofs;
    }

    private static long amountOf(List<NewProof> proofs) {
        // Example: retryable proofs of amounts 8 and 2 are reported as 10 in the message.
        return proofs.stream().mapToLong(NewProof::amount).sum();
    }
}
