package xyz.lanlevio.wallet.cli.recovery;

import xyz.lanlevio.cashu.wallet.client.service.WalletRecoveryService;
import xyz.lanlevio.cashu.wallet.client.service.WalletRecoveryServiceImpl;

/**
 * Factory for creating {@link WalletRecoveryService} instances.
 *
 * @see WalletRecoveryService
 * @see WalletRecoveryServiceImpl
 */
public class WalletRecoveryServiceFactory {

    /**
     * Creates a wallet recovery service for the given mint URL.
     *
     * @param mintUrl the mint URL; must not be null or blank
     * @return a configured {@link WalletRecoveryServiceImpl}
     * @throws IllegalArgumentException if {@code mintUrl} is null or blank
     */
    public WalletRecoveryService create(String mintUrl) {
        // Blank URLs are rejected, and a valid URL is trimmed before use, so surrounding
        // whitespace never reaches the service.
        if (mintUrl == null || mintUrl.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Mint URL cannot be null or empty. Suggestion: Provide a valid mint URL like http://localhost:8889");
        }

        return new WalletRecoveryServiceImpl(mintUrl.trim());
    }
}
