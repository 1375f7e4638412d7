package xyz.lanlevio.wallet.core;

/**
 * Minting operations capability: mint tokens and (optionally) consolidate.
 */
public interface MintingService extends BalanceService {
  /**
   * Mints tokens for the requested amount and unit from the specified mint.
   * @param amount the amount to mint
   * @param unit the currency unit
   * @param mintUrl specific mint URL to use
   */
  void mint(long amount, String unit, String mintUrl);

  /**
   * Mints tokens for a specific quote ID from the specified mint.
   * @param quoteId the quote ID to mint against
   * @param amount the amount to mint
   * @param unit the currency unit
   * @param mintUrl specific mint URL to use
   */
  default void mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
    // Default: delegate to regular mint, ignoring the quote ID
    mint(amount, unit, mintUrl);
  }

  /**
   * Consolidates proofs if supported by the implementation.
   * @param unit the currency unit
   * @param mintUrl specific mint URL to use
   */
  default void consolidate(String unit, String mintUrl) {
    // Only a backend that overrides this method can consolidate; callers should expect this
    // exception otherwise.
    throw new UnsupportedOperationException("consolidate not supported by this storage backend");
  }

  /**
   * Returns a summary of unspent proofs if supported.
   * @param unit the currency unit
   * @param mintUrl specific mint URL to use
   * @return a structured status summary
   */
  default UnspentSummary status(String unit, String mintUrl) {
    // Throws unless the implementation overrides it; callers must handle
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("status not supported by this storage backend");
  }

  /**
   * Runs verification if supported.
   * @param unit the currency unit
   * @param mintUrl specific mint URL to use
   * @return verification summary
   */
  default VerifySummary verify(String unit, String mintUrl) {
    // Throws unless the implementation overrides it, the same as status and consolidate.
    throw new UnsupportedOperationException("verify not supported by this storage backend");
  }
}
