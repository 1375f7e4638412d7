/*
 * Reports a zero balance under a single unit: the configured default unit once init has supplied
 * one, otherwise "sat".
 */
package xyz.lanlevio.wallet.core;

import java.util.HashMap;
import java.util.Map;

public class InMemoryWalletService implements BalanceService {
    private WalletConfig config;

    @Override
    public void init(WalletConfig config) {
        this.config = config;
    }

    @Override
    public Balance balance() {
        Map<String, Long> m = new HashMap<>();
        String unit = (config != null && config.defaultUnit() != null) ? config.defaultUnit() : "sat";
        m.put(unit, 0L);
        return new Balance(m);
    }
}
