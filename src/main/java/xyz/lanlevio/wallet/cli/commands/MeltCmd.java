/*
 * Pays a BOLT11 invoice through the injected MeltService. It resolves the mint URL from --mint or
 * the config default and checks for the H2 backend. It then initializes the service with that mint
 * and unit and passes amount, unit, invoice and mint URL to melt in one MeltRequestContext.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.core.MeltRequestContext;
import xyz.lanlevio.wallet.core.MeltService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "melt", description = "Pay a BOLT11 invoice using tokens. Performs exact selection or swaps to exact and keeps change. Requires H2 backend.")
public class MeltCmd extends WalletServiceCommand<MeltService> {
    @Option(names = "--mint", description = "Mint base URL")
    String mint;
    @Option(names = "--unit", description = "Unit", required = true)
    String unit;
    @Option(names = "--amount", description = "Amount", required = true)
    long amount;
    @Option(names = "--invoice", description = "BOLT11 invoice", required = true)
    String invoice;

    public MeltCmd(MeltService service) { super(service); }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();

        // The backend check runs before init, so a wrong storage setting stops the command before
        // the service is touched.
        CliUtils.ensureH2Backend();

        service.init(new WalletConfig(mintUrl, unit));

        // Melt using selected proofs, preserving usable change with wallet context
        service.melt(new MeltRequestContext(amount, unit, invoice, mintUrl));
        // Reached only when melt returns normally; an exception from melt skips this message.
        System.out.println("Melted " + amount + " " + unit + " on " + mintUrl);
    }
}
