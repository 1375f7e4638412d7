/*
 * Loads the wallet config, initialises the balance service with it and prints the total for each
 * unit. The output is either a JSON object or one "amount unit" line per unit, chosen by the
 * parent command's --json flag.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.Map;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.Balance;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "balance", description = "Show balances per unit")
public class BalanceCmd extends WalletServiceCommand<BalanceService> {

    @ParentCommand
    WalletMain parent;

    public BalanceCmd(BalanceService service) {
        super(service);
    }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        service.init(config);
        Balance bal = service.balance();
        // parent is null when the command is run without WalletMain as its parent, and text output
        // is then used.
        if (parent != null && parent.jsonOutput) {
            StringBuilder jsonBuilder = new StringBuilder();
            // The JSON is built by hand and keeps the map's iteration order. For example, totals
            // {sat=100, usd=5} give {"balances":{"sat":100,"usd":5}} followed by a newline.
            jsonBuilder.append("{\"balances\":{");
            boolean first = true;
            for (Map.Entry<String, Long> e : bal.totalsByUnit().entrySet()) {
                if (!first) jsonBuilder.append(',');
                first = false;
                jsonBuilder.append('"').append(e.getKey()).append("\":").append(e.getValue());
            }
            jsonBuilder.append("}}\n");
            System.out.print(jsonBuilder.toString());
        } else {
            // Text mode prints one line per unit, such as "100 sat".
            for (Map.Entry<String, Long> e : bal.totalsByUnit().entrySet()) {
                System.out.println(e.getValue() + " " + e.getKey());
            }
        }
    }
}
