/*
 * Asks a mint for a melt quote and prints it. A new CashuWalletMintApi over a fresh RestTemplate
 * makes the request, and the injected BalanceService is never used. The mint URL comes from --mint
 * or the config default. Output is either a hand-built JSON object or a summary line followed by
 * the raw mint response. A MintApiException becomes a picocli ExecutionException that keeps the
 * cause.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;

@Command(name = "melt-quote", description = "Request a melt quote")
public class MeltQuoteCmd extends WalletServiceCommand<BalanceService> {
    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    @Option(names = "--amount", description = "Amount", required = true)
    long amount;

    @Option(names = "--invoice", description = "BOLT11 invoice", required = true)
    String invoice;

    public MeltQuoteCmd(BalanceService service) { super(service); }

    @Override
    public void run() {
        // A new API client and RestTemplate are built on every run; no connection state is shared
        // with other commands.
        MintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
        String mintUrl = mint != null ? mint : WalletConfig.load().defaultMintUrl();
        try {
            var q = api.quoteMelt(mintUrl, unit, amount, invoice);
            if (parent != null && parent.jsonOutput) {
                // quoteId and unit are written as JSON strings and amount and feeReserve as bare
                // numbers, for example {"quoteId":"q1","amount":100,"unit":"sat","feeReserve":2}.
                System.out.println("{\"quoteId\":\"" + q.quoteId() + "\",\"amount\":" + q.amount() + ",\"unit\":\"" + q.unit() + "\",\"feeReserve\":" + q.feeReserve() + "}");
            } else {
                System.out.println("Melt quote: " + q.quoteId() + " amount=" + q.amount() + " " + q.unit() + " feeReserve=" + q.feeReserve());
                // The raw response is printed only in plain mode, after the summary line.
                System.out.println(q.rawJson());
            }
        } catch (MintApiException e) {
            // Only MintApiException is converted here; other runtime exceptions from quoteMelt
            // propagate unchanged.
            throw new picocli.CommandLine.ExecutionException(new CommandLine(this),
                    "Failed to request melt quote. " + e.getMessage() + " Suggestion: Verify the mint URL, amount, and invoice, then retry.", e);
        }
    }
}
