/*
 * Returns the file-backed balance service when WALLET_STORAGE is unset or equals file in any
 * letter case, and no service for any other value.
 */
package xyz.lanlevio.wallet.storage.file;

import java.util.Map;
import java.util.Optional;

import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.WalletServiceFactory;

public final class FileWalletServiceFactory implements WalletServiceFactory {
    @Override
    public Optional<BalanceService> create(Map<String, String> env) {
        String storage = env.get("WALLET_STORAGE");
        if (storage != null && !storage.equalsIgnoreCase("file")) {
            return Optional.empty();
        }
        return Optional.of(new FileWalletService());
    }
}
