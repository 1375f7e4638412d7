package xyz.lanlevio.wallet.core.backup;

import xyz.lanlevio.wallet.core.state.WalletState;

/**
 * Provides wallet state for backup operations.
 *
 * <p>Implementations typically fetch the current {@link WalletState} snapshot
 * from persistent storage or in-memory representations.
 */
@FunctionalInterface
public interface WalletStateProvider {
    /**
     * Loads the current wallet state.
     *
     * @return wallet state snapshot
     * @throws Exception if wallet state cannot be loaded
     */
    WalletState loadWalletState() throws Exception;
}
