package xyz.lanlevio.wallet.core;

public interface MintingService extends BalanceService {
    /** Mint tokens of the given amount and unit at the given mint. */
    void mint(long amount, String unit, String mintUrl);

    /** Mint with prior payment verification (quote already confirmed paid). */
    default void mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
        // Unless overridden, the quote id is dropped and this behaves like a plain mint.
        mint(amount, unit, mintUrl); // fallback: delegate to mint
    }

    /** Mint with quote, skipping the payment check — caller already confirmed payment. */
    default void mintWithQuoteSkipPaymentCheck(String quoteId, long amount, String unit, String mintUrl) {
        // Unless overridden, this falls back to mintWithQuote, and through it to mint.
        mintWithQuote(quoteId, amount, unit, mintUrl); // fallback: delegate normally
    }

    /** Consolidate unspent proofs for the active unit/mint. */
    default void consolidate(String unit, String mintUrl) {
        // Unless overridden, consolidate, status and verify all throw
        // UnsupportedOperationException, so callers must handle it.
        throw new UnsupportedOperationException("consolidate not supported by this storage backend");
    }

    /** Summarize unspent proofs for the unit/mint. */
    default UnspentSummary status(String unit, String mintUrl) {
        throw new UnsupportedOperationException("status not supported by this storage backend");
    }

    /** Verify stored proofs against their mint. */
    default VerifySummary verify(String unit, String mintUrl) {
        throw new UnsupportedOperationException("verify not supported by this storage backend");
    }
}
