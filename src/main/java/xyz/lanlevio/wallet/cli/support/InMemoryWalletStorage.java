/*
 * Keeps wallet states in a ConcurrentHashMap keyed by wallet id, so they last only as long as this
 * object.
 */
package xyz.lanlevio.wallet.cli.support;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.WalletState;

/**
 * Simple in-memory implementation of {@link WalletStorage}.
 * Thread-safe using ConcurrentHashMap.
 */
public final class InMemoryWalletStorage implements WalletStorage {

    /**
     * ConcurrentHashMap rejects null keys and values, so each method throws NullPointerException
     * on a null wallet id, and save also on a null state.
     */
    private final Map<String, WalletState> storage = new ConcurrentHashMap<>();

    @Override
    public Optional<WalletState> load(String walletId) {
        return Optional.ofNullable(storage.get(walletId));
    }

    @Override
    public void save(String walletId, WalletState state) {
        // Saving under an existing id replaces its state.
        storage.put(walletId, state);
    }

    @Override
    public boolean delete(String walletId) {
        // A second delete of the same id returns false.
        return storage.remove(walletId) != null;
    }

    @Override
    public boolean exists(String walletId) {
        return storage.containsKey(walletId);
    }

    @Override
    public String getStorageInfo() {
        return "in-memory (non-persistent)";
    }
}
