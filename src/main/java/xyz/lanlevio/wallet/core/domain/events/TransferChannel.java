package xyz.lanlevio.wallet.core.domain.events;

/**
 * Logical channel used for a transfer.
 */
public enum TransferChannel {
    /**
     * Constant names are part of the public contract; renaming one breaks code that matches on it.
     */
    LIGHTNING,
    P2PK
}
