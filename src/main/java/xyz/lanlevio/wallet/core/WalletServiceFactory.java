package xyz.lanlevio.wallet.core;

import java.util.Map;
import java.util.Optional;

/**
 * SPI factory for creating concrete wallet business services when provider modules are present.
 */
public interface WalletServiceFactory {
    /**
     * Return empty when this provider does not apply to the given environment, so the loader can
     * try the next factory.
     */
    Optional<BalanceService> create(final Map<String, String> env);
}
