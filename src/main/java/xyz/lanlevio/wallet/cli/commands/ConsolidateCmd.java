/*
 * Merges the wallet's proofs for one unit and mint through MintingService.consolidate, then prints
 * a confirmation line.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.core.MintingService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "consolidate", description = "Consolidate proofs into binary denominations within the active keyset. Requires H2 backend.")
public class ConsolidateCmd extends WalletServiceCommand<MintingService> {

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    public ConsolidateCmd(MintingService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // The H2 backend check runs before service init, so the command fails before the service
        // is touched.
        CliUtils.ensureH2Backend();
        service.init(new WalletConfig(mintUrl, unit));
        // The mint is --mint when given, and otherwise the config's default mint URL.
        service.consolidate(unit, mintUrl);
        System.out.println("Consolidation complete for unit " + unit + " on " + mintUrl);
    }
}
