package xyz.lanlevio.wallet.core;

import java.util.OptionalInt;
import java.util.Set;

import xyz.lanlevio.wallet.core.api.MintApiException;

/**
 * Classifies a failed swap by the mint error code it carries.
 */
enum SwapOutcome {
    /**
     * The mint refused the swap before signing.
     */
    REFUSED,
    /**
     * The inputs are already spent or pending.
     */
    CONSUMED,
    /**
     * No conclusion could be drawn from the failure.
     */
    UNKNOWN;

    /**
     * Mint error codes meaning the inputs are already spent (11001) or
     * pending (11003).
     */
    private static final Set<Integer> ALREADY_CONSUMED = Set.of(
            11001,
            11003
    );

    /**
     * Mint error codes meaning the swap was refused before signing.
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
            90001,
            90009,
            90010,
            90012,
            90020);

    /** The outcome a failure represents. */
    static SwapOutcome of(Throwable failure) {
        // A failure with no MintApiException anywhere in its cause chain is UNKNOWN.
        OptionalInt code = errorCode(failure);
        if (code.isEmpty()) {
            return UNKNOWN;
        }
        if (ALREADY_CONSUMED.contains(code.getAsInt())) {
            return CONSUMED;   // checked first, so it outranks REFUSED
        }
        // A code in neither set is UNKNOWN, so an unknown code is never treated as a refusal.
        return REFUSED_BEFORE_SIGNING.contains(code.getAsInt()) ? REFUSED : UNKNOWN;
    }

    /** {@code true} when the outcome is known for certain. */
    boolean isConclusive() {
        return this != UNKNOWN;
    }

    static OptionalInt errorCode(Throwable failure) {
        // Walk the cause chain: the mint failure may arrive wrapped.
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof MintApiException mintFailure) {
                return mintFailure.getMintErrorCode();
            }
        }
        return OptionalInt.empty();
    }
}
