/*
 * Adds to the balance service a single melt operation driven by a MeltRequestContext.
 */
package xyz.lanlevio.wallet.core;

public interface MeltService extends BalanceService {
    void melt(MeltRequestContext ctx);
}
