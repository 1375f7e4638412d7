package xyz.lanlevio.wallet.storage.h2;

import java.util.Map;
import java.util.Optional;

import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletServiceFactory;

/**
 * {@link WalletServiceFactory} that provides an {@link H2WalletService} when
 * the {@code WALLET_STORAGE} environment variable is set to {@code h2}.
 */
public final class H2WalletServiceFactory implements WalletServiceFactory {

    /**
     * Creates an {@link H2WalletService} if the environment configuration
     * requests the H2 storage backend.
     *
     * @param env environment variables
     * @return optional {@code BalanceService} for H2 backend
     */
    @Override
    public Optional<BalanceService> create(Map<String, String> env) {
        // The literal is the receiver so a missing WALLET_STORAGE (null from get) yields false
        // instead of throwing; the match ignores case, so "H2" also selects this backend.
        if ("h2".equalsIgnoreCase(env.get("WALLET_STORAGE"))) {
            return Optional.of(new H2WalletService());
        }
        // Empty lets another factory supply the service.
        return Optional.empty();
    }
}
