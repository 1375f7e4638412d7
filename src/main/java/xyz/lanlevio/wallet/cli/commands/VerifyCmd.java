/*
 * Follows the same steps as status (resolve mint, require H2, init the service) but asks the
 * service to verify the stored proofs. It prints how many proofs there are in total and how many
 * have encrypted or plaintext secrets.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.MintingService;
import xyz.lanlevio.wallet.core.VerifySummary;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "verify", description = "Verify stored proofs and report how their secrets are stored. Requires H2 backend.")
public class VerifyCmd extends WalletServiceCommand<MintingService> {

    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    public VerifyCmd(MintingService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        // An explicit --mint overrides the configured default; the unit is always required.
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // Checked before service.init, so a non-H2 setup fails without initializing the service.
        CliUtils.ensureH2Backend();
        service.init(new WalletConfig(mintUrl, unit));
        VerifySummary summary;
        try {
            summary = service.verify(unit, mintUrl);
        } catch (UnsupportedOperationException e) {
            throw new ExecutionException(new CommandLine(this), e.getMessage());
        }
        if (parent != null && parent.jsonOutput) {
            // Prints the three counts from VerifySummary.
            System.out.println("{\"total\":" + summary.total() + ",\"encrypted\":" + summary.encrypted()
                    + ",\"plaintext\":" + summary.plaintext() + "}");
        } else {
            System.out.println(summary.total() + " proofs: " + summary.encrypted() + " encrypted, "
                    + summary.plaintext() + " plaintext");
        }
    }
}
