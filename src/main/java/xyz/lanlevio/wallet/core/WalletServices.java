package xyz.lanlevio.wallet.core;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Entry point for obtaining wallet services through the service loader.
 * Delegates to a loaded provider if available; otherwise throws if none found.
 */
public final class WalletServices {
    private WalletServices() {}

    /**
     * Create a BalanceService using the system environment. Throws IllegalStateException if no factory found.
     */
    public static BalanceService createDefault() {
        return createDefault(System.getenv());
    }

    /**
     * Create a BalanceService using the provided environment map. Throws IllegalStateException if no factory found.
     */
    public static BalanceService createDefault(final Map<String, String> env) {
        ServiceLoader<WalletServiceFactory> loader = ServiceLoader.load(WalletServiceFactory.class);
        // Factories are tried in ServiceLoader discovery order and the first non-empty result
        // wins, so with several providers on the classpath their order decides which service is
        // used.
        for (WalletServiceFactory f : loader) {
            Optional<BalanceService> s = f.create(env);
            if (s.isPresent()) return s.get();
        }
        // Thrown both when no factory is on the classpath and when every factory declines the
        // environment.
        throw new IllegalStateException("No WalletServiceFactory found for environment");
    }
}
