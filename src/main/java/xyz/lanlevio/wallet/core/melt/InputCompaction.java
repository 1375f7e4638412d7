package xyz.lanlevio.wallet.core.melt;

import xyz.lanlevio.wallet.core.api.InputFees;

/**
 * SPI for input compaction — merging small proofs into fewer,
 * larger ones so that melt operations stay within the mint's
 * {@code max_inputs} limit.
 *
 * <p>Implementations should consolidate proofs when the wallet
 * holds more proofs than the mint allows in a single melt
 * request. The {@link #NO_MERGING} singleton is a convenience
 * for standalone/offline usage where swap-to-merge is
 * unavailable; it declares safe defaults and performs no
 * operation.
 */
public interface InputCompaction {

    /**
     * Returns the maximum number of inputs a single melt
     * transaction may contain.
     *
     * @return positive max-inputs limit
     */
    int maxInputs();

    /**
     * Attempts to compact proofs at the given mint so that a
     * subsequent melt can stay within {@link #maxInputs()}.
     *
     * @param mintUrl mint URL whose proofs are candidates
     * @param unit    currency unit
     * @param amount  target melt amount
     * @param fees    optional fee information
     */
    void compactFor(String mintUrl, String unit,
                    long amount,
                    InputFees fees);

    /** No-op default for standalone/offline usage. */
    InputCompaction NO_MERGING = new InputCompaction() {
        @Override
        public int maxInputs() {
            // Fixed limit used when no mint-specific value is known; a melt needing more than 1000
            // inputs gets no help from this instance.
            return 1000;
        }

        // Does nothing, so a caller must not assume the proof count dropped after calling it.
        @Override
        public void compactFor(String mintUrl, String unit,
                               long amount,
                               InputFees fees) {
            // no-op
        }
    };
}
