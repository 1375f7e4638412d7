/*
 * Requests a mint quote for a positive amount and stores its id for the mint command. Amounts of
 * zero or less are rejected before any network call. The mint is queried through a fresh
 * CashuWalletMintApi, and the result is printed as JSON or as a summary plus the raw response. The
 * id is then written to quotes/last-quote-id under the wallet home, replacing any earlier one,
 * which is where MintCmd looks when no --quote-id is given.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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

@Command(name = "mint-quote", description = "Request a mint quote")
public class MintQuoteCmd extends WalletServiceCommand<BalanceService> {
    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    @Option(names = "--amount", description = "Amount", required = true)
    long amount;

    public MintQuoteCmd(BalanceService service) { super(service); }

    @Override
    public void run() {
        // Checked before the API client is built, so an amount of 0 or -5 fails without contacting
        // the mint.
        if (amount <= 0) {
            throw new picocli.CommandLine.ExecutionException(new CommandLine(this),
                    "Invalid amount: " + amount + ". Amount must be a positive integer greater than zero. Suggestion: Provide a valid positive amount.");
        }
        MintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
        String mintUrl = mint != null ? mint : WalletConfig.load().defaultMintUrl();
        try {
            var q = api.quoteMint(mintUrl, unit, amount);
            if (parent != null && parent.jsonOutput) {
                // quoteId and unit are written as JSON strings and amount as a bare number, for
                // example {"quoteId":"q1","amount":100,"unit":"sat"}.
                System.out.println("{\"quoteId\":\"" + q.quoteId() + "\",\"amount\":" + q.amount() + ",\"unit\":\"" + q.unit() + "\"}");
            } else {
                System.out.println("Mint quote: " + q.quoteId() + " amount=" + q.amount() + " " + q.unit());
                System.out.println(q.rawJson());
            }
            // Runs only after a successful quote and printout; a MintApiException skips it, so the
            // previously cached id stays.
            persistQuoteId(q.quoteId());
        } catch (MintApiException e) {
            throw new picocli.CommandLine.ExecutionException(new CommandLine(this),
                    "Failed to request mint quote. " + e.getMessage() + " Suggestion: Verify the mint URL and amount, then retry.", e);
        }
    }

    private void persistQuoteId(String quoteId) {
        // A null or blank id returns early, so the file from an earlier quote is left as it was.
        if (quoteId == null || quoteId.isBlank()) {
            return;
        }
        Path dir = xyz.lanlevio.wallet.core.StoragePaths.walletHome().resolve("quotes");
        try {
            // Creates the quotes directory on first use and does nothing if it already exists.
            Files.createDirectories(dir);
            // With default options writeString creates or truncates the file, so only the latest
            // id is kept. Trimming here matches the trim applied when MintCmd reads the file.
            Files.writeString(dir.resolve("last-quote-id"), quoteId.trim(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure only warns; the quote has already been printed, so its id can still
            // be passed by hand with --quote-id.
            System.err.println("⚠️  Failed to persist quote id for reuse: " + e.getMessage());
        }
    }
}
