package xyz.lanlevio.wallet.core.recovery;

import java.util.OptionalInt;
import java.util.Set;

import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.MintInvoiceNotPaidException;

/**
 * Classifies a mint failure raised while signing or executing an operation, so the recovery loop
 * can tell whether the mint refused the operation, already honoured it, or left the outcome
 * unknown.
 *
 * <p>Only an unpaid invoice or a known mint error code from the refused-before-signing set counts
 * as a refusal. A failure without a mint error code, or with a code this client does not
 * classify, is {@code UNKNOWN}.
 */
public enum MintRefusal {

    /**
     * The mint refused the operation before signing anything.
     */
    REFUSED,

    /**
     * The inputs were already spent or the quote was already issued, possibly by an earlier
     * attempt of this wallet.
     */
    SPENT_ELSEWHERE_OR_BY_US,

    /**
     * A failure this client does not classify: a timeout, a transport error, an unrecognised
     * mint error code.
     */
    UNKNOWN;

    /** Mint error code for an input proof that is already spent. */
    private static final int PROOF_ALREADY_USED = 11001;

    /** Mint error code for a quote that was already issued. */
    private static final int QUOTE_ALREADY_ISSUED = 20002;

    /**
     * Mint error codes that are treated as refusals made before signing.
     */
    private static final Set<Integer> REFUSED_BEFORE_SIGNING = Set.of(
            10001,
            11005,
            11007,
            11008,
            11013,
            11014,
            11015,
            12001,
            12002,
            20001,
            20003,
            20007,
            20008,
            90001,
            90004,
            90005,
            90007,
            90009,
            90010,
            90012,
            90020);

    /**
     * Classifies {@code failure} by its cause chain. An unpaid invoice is {@code REFUSED}; otherwise
     * the error code of the first {@code MintApiException} decides. A failure with no mint error
     * code is {@code UNKNOWN}.
     */
    public static MintRefusal of(Throwable failure) {
        // The unpaid-invoice check runs before the code lookup, so it wins even when a
        // MintApiException with a code also sits in the chain.
        if (causedBy(failure, MintInvoiceNotPaidException.class)) {
            return REFUSED;
        }
        // Only the first MintApiException in the chain counts; a code on a deeper cause is never
        // read.
        OptionalInt code = errorCode(failure);
        if (code.isEmpty()) {
            return UNKNOWN;
        }
        int value = code.getAsInt();
        // Already-spent and already-issued are checked ahead of the refusal set, so they stay
        // distinct from a plain refusal even if a code were listed in both.
        if (value == PROOF_ALREADY_USED || value == QUOTE_ALREADY_ISSUED) {
            return SPENT_ELSEWHERE_OR_BY_US;
        }
        // A code outside the refusal set falls to UNKNOWN rather than REFUSED, so an unrecognised
        // code is never read as a refusal.
        return REFUSED_BEFORE_SIGNING.contains(value) ? REFUSED : UNKNOWN;
    }

    private static boolean causedBy(Throwable failure, Class<? extends Throwable> type) {
        // Walks getCause() until null; a null failure yields false. A chain that loops back on
        // itself would not end.
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (type.isInstance(cursor)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the mint error code of the first {@code MintApiException} in the cause chain. */
    private static OptionalInt errorCode(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof MintApiException mintFailure) {
                // Returns whatever optional the exception carries, so a MintApiException without a
                // code also ends the search as empty.
                return mintFailure.getMintErrorCode();
            }
        }
        return OptionalInt.empty();
    }
}
