/*
 * Source of per-unit wallet balances, configured through init.
 */
package xyz.lanlevio.wallet.core;

public interface BalanceService {
    void init(WalletConfig config);
    Balance balance();
}
