package xyz.lanlevio.wallet.core.nostr.cashu;

/**
 * Kind of a wallet history entry. The constant names are what history content carries.
 */
public enum WalletHistoryType
{
    /**
     * The written ty value is the constant name, so renaming a constant stops existing history
     * from being read.
     */
    MINT,
    MELT,
    SWAP_IN,
    SWAP_OUT,
    RECEIVE,
    SEND
}
