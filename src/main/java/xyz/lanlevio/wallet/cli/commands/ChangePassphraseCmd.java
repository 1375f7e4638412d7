/*
 * Changes the encryption passphrase of the stored wallet data for one unit and mint. It works only
 * when the injected service is an H2WalletService, and otherwise fails with a picocli
 * ExecutionException.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "change-passphrase", description = "Change encryption passphrase. Requires H2 backend.")
public class ChangePassphraseCmd extends WalletServiceCommand<BalanceService> {

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    @Option(names = "--current", required = true)
    String current;

    @Option(names = "--next", required = true)
    String next;

    public ChangePassphraseCmd(BalanceService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        // Without --mint, the default mint URL from the loaded config is used.
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // The service is initialised for the chosen mint and the required unit before the
        // passphrase change is attempted.
        service.init(new WalletConfig(mintUrl, unit));
        if (service instanceof H2WalletService h2Service) {
            // The KDF name comes from the JVM system property wallet.kdf and is the empty string
            // when that property is unset.
            String kdf = System.getProperty("wallet.kdf", "");
            h2Service.changeEncryptionPassphrase(unit, mintUrl, current, next, kdf);
            System.out.println("Passphrase changed.");
        } else {
            // Any other backend stops the command here, and picocli reports the message with its
            // suggestion to set WALLET_STORAGE=h2.
            throw new CommandLine.ExecutionException(new CommandLine(this),
                    "H2 backend required. WALLET_STORAGE must be set to 'h2'. Suggestion: Export WALLET_STORAGE=h2 and retry.");
        }
    }
}
