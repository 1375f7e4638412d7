/*
 * Summarizes unspent proofs for one unit. It resolves the mint URL, requires the H2 backend,
 * initializes the service handed to the superclass, fetches an UnspentSummary and prints the total
 * with counts per denomination, in ascending order, as JSON or text.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.Map;
import java.util.TreeMap;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.MintingService;
import xyz.lanlevio.wallet.core.UnspentSummary;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "status", description = "Summarize unspent proofs by denomination. Requires H2 backend.")
public class StatusCmd extends WalletServiceCommand<MintingService> {

    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    public StatusCmd(MintingService service) {
        super(service);
    }

    @Override
    public void run() {
        // The loaded config only supplies the default mint; the unit always comes from the
        // required option.
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // Runs before service.init, so a non-H2 setup stops before the service is touched.
        CliUtils.ensureH2Backend();
        service.init(new WalletConfig(mintUrl, unit));
        UnspentSummary summary;
        try {
            summary = service.status(unit, mintUrl);
        } catch (UnsupportedOperationException e) {
            throw new ExecutionException(new CommandLine(this), e.getMessage());
        }
        // The TreeMap sorts denominations ascending, so {8:1, 1:3} prints 1 before 8.
        Map<Integer, Long> byAmount = new TreeMap<>(summary.getByAmount());
        if (parent != null && parent.jsonOutput) {
            StringBuilder json = new StringBuilder("{\"unit\":\"").append(unit).append("\",\"total\":")
                    .append(summary.getTotal()).append(",\"byAmount\":{");
            // The flag keeps a comma from leading the list; {1:3, 8:1} becomes
            // "byAmount":{"1":3,"8":1} with the keys quoted.
            boolean first = true;
            for (Map.Entry<Integer, Long> e : byAmount.entrySet()) {
                if (!first) json.append(',');
                first = false;
                json.append('"').append(e.getKey()).append("\":").append(e.getValue());
            }
            System.out.println(json.append("}}"));
        } else {
            System.out.println("Unspent total: " + summary.getTotal() + " " + unit);
            for (Map.Entry<Integer, Long> e : byAmount.entrySet()) {
                System.out.println("  " + e.getKey() + " x " + e.getValue());
            }
        }
    }
}
