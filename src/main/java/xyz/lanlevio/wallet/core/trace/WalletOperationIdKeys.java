package xyz.lanlevio.wallet.core.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Factory for canonical {@code operationId} strings.
 *
 * <p>The format per operation type:
 * <ul>
 *   <li>mint: the mint quote ID as-is</li>
 *   <li>swap: the sorted, comma-joined y values of input proofs</li>
 *   <li>melt: the melt quote ID as-is</li>
 * </ul>
 *
 * <p>These keys are deterministic.
 */
public final class WalletOperationIdKeys {

    /**
     * Type labels. Mint, melt and melt_refund keys are all the bare quote ID, so keys are only
     * unique together with their type.
     */
    public static final String MINT_TYPE = "mint";
    public static final String SWAP_TYPE = "swap";
    public static final String MELT_TYPE = "melt";
    public static final String MELT_REFUND_TYPE = "melt_refund";

    private WalletOperationIdKeys() {
        // Utility class
    }

    /**
     * Canonical operationId for a mint: the mint quote ID verbatim.
     */
    public static String mintKey(String quoteId) {
        // The quote ID is returned untrimmed and unnormalized, so differing whitespace or case
        // yields a different key.
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("mintKey requires non-blank quoteId");
        }
        return quoteId;
    }

    /**
     * Canonical operationId for a swap: sorted, comma-joined input y values.
     * Y values are normalized to lowercase before sorting so two swap
     * calls with the same logical input set in different order produce the
     * same key.
     */
    public static String swapKey(List<String> inputYs) {
        if (inputYs == null || inputYs.isEmpty()) {
            throw new IllegalArgumentException("swapKey requires at least one input Y");
        }
        List<String> sorted = new ArrayList<>(inputYs.size());
        for (String y : inputYs) {
            if (y == null || y.isBlank()) {
                throw new IllegalArgumentException("swapKey input Y must be non-blank");
            }
            // Lowercasing before sorting makes the key independent of input order and hex case,
            // e.g. ["B2","a1"] gives "a1,b2". Duplicates are kept, so a repeated Y changes the
            // key.
            sorted.add(y.toLowerCase(Locale.ROOT));
        }
        Collections.sort(sorted);
        return String.join(",", sorted);
    }

    /**
     * Canonical operationId for a melt: the melt quote ID verbatim.
     */
    public static String meltKey(String quoteId) {
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("meltKey requires non-blank quoteId");
        }
        return quoteId;
    }

    /**
     * Canonical operationId for a refund event: the melt quote ID verbatim.
     */
    public static String meltRefundKey(String quoteId) {
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("meltRefundKey requires non-blank quoteId");
        }
        return quoteId;
    }
}
