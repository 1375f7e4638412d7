/*
 * Reports how the stored proof secrets of one unit are layered at rest. It requires the H2
 * service, initializes it, loads the EncryptionService and unlocks it when encryption is enabled.
 * It then runs a ProofSecretLayerScan over the H2 DataSource with a SecretLayerClassifier built on
 * that service. Tallies for every SecretLayer are printed, and any deviations for this unit go to
 * stderr and fail the command.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.Console;
import java.util.List;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.db.ProofSecretLayerScan;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.ProofSecretLayerCensus;
import xyz.lanlevio.wallet.core.security.SecretLayer;
import xyz.lanlevio.wallet.core.security.SecretLayerClassifier;

/**
 * Reports how the stored proof secrets are layered at rest, per {@link SecretLayer}, and fails
 * when any proof is not in the layering the current configuration expects.
 */
@Command(name = "verify-encryption", description = "Check how stored proof secrets are encrypted at rest. Requires H2 backend.")
public class VerifyEncryptionCmd extends WalletServiceCommand<BalanceService> {

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", required = true, description = "Unit")
    String unit;

    /**
     * Read by passphrase(), which only runs when encryption is enabled.
     */
    @Option(names = "--passphrase", description = "Passphrase (or set WALLET_PASSPHRASE)")
    String pass;

    public VerifyEncryptionCmd(BalanceService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // The pattern binding provides h2Service for its DataSource below; the check comes before
        // init, so a non-H2 service is never initialized.
        if (!(service instanceof H2WalletService h2Service)) {
            throw new ExecutionException(new CommandLine(this),
                    "H2 backend required. WALLET_STORAGE must be set to 'h2'. Suggestion: Export WALLET_STORAGE=h2 and retry.");
        }
        service.init(new WalletConfig(mintUrl, unit));
        EncryptionService encryption = new EncryptionService();
        // Must run before isEnabled, which depends on the loaded settings.
        encryption.load();
        if (encryption.isEnabled()) {
            try {
                // When encryption is disabled, no passphrase is asked for, and the classifier gets
                // a locked service.
                encryption.unlock(passphrase());
            } catch (EncryptionException e) {
                // The EncryptionException is not attached as cause; only the hint message is
                // shown.
                throw new ExecutionException(new CommandLine(this), "Cannot unlock encryption: wrong passphrase?");
            }
        }
        ProofSecretLayerCensus census = new ProofSecretLayerScan(h2Service.getDataSource(),
                new SecretLayerClassifier(encryption)).census();
        System.out.println("Encryption " + (encryption.isEnabled() ? "enabled" : "disabled")
                + "; expected layering: " + census.expected().label());
        // Every layer is printed in enum order, including those with zero proofs.
        for (SecretLayer layer : SecretLayer.values()) {
            ProofSecretLayerCensus.Tally tally = census.tally(unit, layer);
            System.out.println("  " + layer.label() + ": " + tally.proofs() + " proofs, value " + tally.value() + " " + unit);
        }
        List<String> deviations = census.describeDeviations().stream()
                .filter(line -> line.startsWith("unit=" + unit + " "))
                .toList();
        if (!deviations.isEmpty()) {
            deviations.forEach(System.err::println);
            throw new ExecutionException(new CommandLine(this), deviations.size() + " deviation(s) from the expected layering");
        }
        System.out.println("All stored secrets for " + unit + " are " + census.expected().label() + ".");
    }

    /**
     * Resolution order: --passphrase, then WALLET_PASSPHRASE, then a console prompt. An empty
     * value from the option or the environment counts as absent.
     */
    private String passphrase() {
        String passphrase = pass != null ? pass : System.getenv().getOrDefault("WALLET_PASSPHRASE", "");
        Console console = System.console();
        // System.console() is null without an interactive terminal, so the prompt is skipped and
        // the empty check below throws.
        if (passphrase.isEmpty() && console != null) {
            char[] chars = console.readPassword("Enter passphrase: ");
            // readPassword returns null at end of input, which is treated as an empty passphrase.
            passphrase = chars != null ? new String(chars) : "";
        }
        if (passphrase.isEmpty()) {
            throw new ExecutionException(new CommandLine(this),
                    "Passphrase required. Suggestion: Provide --passphrase, set WALLET_PASSPHRASE, or use the interactive prompt.");
        }
        return passphrase;
    }
}
