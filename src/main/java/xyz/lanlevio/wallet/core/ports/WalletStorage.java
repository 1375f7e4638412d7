package xyz.lanlevio.wallet.core.ports;

import java.util.Optional;

import xyz.lanlevio.wallet.core.state.WalletState;

/**
 * Port for persisting a wallet's {@link WalletState} under a wallet id.
 *
 * <p>Implementations decide where the state lives (files, a database, memory) and report
 * their own failures as unchecked exceptions.
 */
public interface WalletStorage {

    /**
     * Loads the state stored for the wallet.
     *
     * @param walletId wallet identifier
     * @return the stored state, or empty when nothing is stored for the id
     */
    Optional<WalletState> load(String walletId);

    /**
     * Stores the state for the wallet, replacing any earlier state for the same id.
     *
     * @param walletId wallet identifier
     * @param state state to store
     */
    void save(String walletId, WalletState state);

    /**
     * Deletes the state stored for the wallet.
     *
     * @param walletId wallet identifier
     * @return true when stored state was removed
     */
    boolean delete(String walletId);

    /**
     * @param walletId wallet identifier
     * @return true when state is stored for the wallet
     */
    boolean exists(String walletId);

    /**
     * @return a short human-readable description of where the state is kept
     */
    String getStorageInfo();
}
