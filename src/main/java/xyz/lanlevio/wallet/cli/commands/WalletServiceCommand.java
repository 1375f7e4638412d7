package xyz.lanlevio.wallet.cli.commands;

import xyz.lanlevio.wallet.core.BalanceService;

/**
 * Base of the commands that run against a wallet service. The service is handed in by
 * {@code WalletCliConfiguration.create()}, which picks it from the subclass constructor's
 * parameter type.
 *
 * @param <T> the service view the command needs
 */
public abstract class WalletServiceCommand<T extends BalanceService> implements Runnable {

    /**
     * The service is set once in the constructor. Each subclass reads it typed as its own service
     * view.
     */
    protected final T service;

    protected WalletServiceCommand(T service) {
        this.service = service;
    }
}
