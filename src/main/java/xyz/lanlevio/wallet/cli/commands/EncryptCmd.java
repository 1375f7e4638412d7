/*
 * Turns on encryption of stored secrets for one mint and unit. The mint URL comes from the option
 * or the saved config, and the H2 backend must be selected through WALLET_STORAGE. The passphrase
 * comes from the option, the WALLET_PASSPHRASE variable or a console prompt. The command then
 * initialises the service and hands the work to H2WalletService.migrateToEncryption. Each failed
 * precondition ends the command with a picocli ExecutionException.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.Console;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "encrypt", description = "Enable encryption for stored secrets. Requires H2 backend.")
public class EncryptCmd extends WalletServiceCommand<BalanceService> {

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", required = true, description = "Unit")
    String unit;

    @Option(names = "--passphrase", description = "Passphrase (or set WALLET_PASSPHRASE)")
    String pass;

    public EncryptCmd(BalanceService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // WALLET_STORAGE defaults to "file" when unset, so this check fails unless the variable is
        // explicitly h2 (any case). It runs before any passphrase prompt.
        if (!"h2".equalsIgnoreCase(System.getenv().getOrDefault("WALLET_STORAGE", "file"))) {
            throw new ExecutionException(new CommandLine(this), "encrypt requires WALLET_STORAGE=h2");
        }
        String passphrase = pass != null ? pass : System.getenv().getOrDefault("WALLET_PASSPHRASE", "");
        // The prompt is only tried when neither the flag nor the variable gave a value. With no
        // console attached, for example under piped input, passphrase stays empty and the next
        // check rejects it.
        if (passphrase.isEmpty()) {
            Console console = System.console();
            if (console != null) {
                char[] chars = console.readPassword("Enter passphrase: ");
                passphrase = chars != null ? new String(chars) : "";
            }
        }
        if (passphrase.isEmpty()) {
            throw new ExecutionException(new CommandLine(this), "Passphrase required. No passphrase provided via flag or prompt. Suggestion: Provide --passphrase, set WALLET_PASSPHRASE, or use the interactive prompt.");
        }
        // Migrate existing secrets to encrypted storage
        service.init(new WalletConfig(mintUrl, unit));
        // The environment check alone does not guarantee that the injected service is the H2
        // implementation, so the type is checked again before migrating.
        if (service instanceof H2WalletService h2Service) {
            migrateSecretsToEncryptedStorage(h2Service, unit, mintUrl, passphrase);
            System.out.println("Encryption enabled and secrets migrated.");
        } else {
            throw new ExecutionException(new CommandLine(this),
                    "H2 backend required. WALLET_STORAGE must be set to 'h2'. Suggestion: Export WALLET_STORAGE=h2 and retry.");
        }
    }

    private void migrateSecretsToEncryptedStorage(H2WalletService service, String unit, String mintUrl, String passphrase) {
        service.migrateToEncryption(unit, mintUrl, passphrase);
    }
}
