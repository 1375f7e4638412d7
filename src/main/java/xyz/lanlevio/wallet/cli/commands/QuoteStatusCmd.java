/*
 * Checks whether a melt quote has been paid and prints the answer on one line, either as plain
 * text or as a small JSON object. The quote ID comes from the positional argument or `--quote`,
 * and the mint URL from `--mint` or the configured default. A fresh `CashuWalletMintApi` makes the
 * single `meltQuotePaid` call. A `MintApiException` is printed to stderr and rethrown as a picocli
 * `ExecutionException`.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;

/**
 * Checks the payment status of a melt quote (NUT-05).
 */
@CommandLine.Command(name = "quote-status", description = "Check the payment status of a melt quote (NUT-05)")
public class QuoteStatusCmd extends WalletServiceCommand<BalanceService> {
    @CommandLine.ParentCommand
    WalletMain parent;

    /**
     * Arity 0..1 makes the positional argument optional so that `--quote` can be used instead;
     * when both are given, a non-blank positional value wins.
     */
    @CommandLine.Parameters(index = "0", description = "Quote ID to check", arity = "0..1")
    String quoteIdParam;

    @CommandLine.Option(names = {"--quote", "-q"}, description = "Quote ID to check (alternative to positional argument)")
    String quoteIdOption;

    @CommandLine.Option(names = "--mint", description = "Mint base URL")
    String mint;

    @CommandLine.Option(names = "--unit", description = "Unit (default: sat)")
    String unit = "sat";

    public QuoteStatusCmd(final BalanceService balanceService) {
        super(balanceService);
    }

    @Override
    public void run() {
        // Resolve quote ID from either positional or option
        String quoteId = quoteIdParam != null && !quoteIdParam.isBlank() ? quoteIdParam : quoteIdOption;

        // Neither source gave a usable ID, so the command stops here, before any config load or
        // network call.
        if (quoteId == null || quoteId.isBlank()) {
            throw new CommandLine.ExecutionException(
                new CommandLine(this),
                "Quote ID is required. Provide either: 'quote-status <quote-id>' or 'quote-status --quote <quote-id>'"
            );
        }

        // The config file is only read when no `--mint` was passed.
        String mintUrl = mint != null ? mint : WalletConfig.load().defaultMintUrl();
        MintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
        try {
            boolean paid = api.meltQuotePaid(mintUrl, unit, quoteId);
            // `parent` is injected by picocli only when this runs as a subcommand; the null check
            // falls back to text output otherwise.
            if (parent != null && parent.jsonOutput) {
                // For quote `abc` that is paid, this prints
                // `{"quoteId":"abc","paid":true,"status":"PAID"}`.
                System.out.println("{\"quoteId\":\"" + quoteId + "\",\"paid\":" + paid + ",\"status\":\"" + (paid ? "PAID" : "UNPAID") + "\"}");
            } else {
                System.out.println("Quote " + quoteId + " status: " + (paid ? "PAID \u2705" : "UNPAID \u23f3"));
            }
        } catch (MintApiException e) {
            // The mint error is shown to the user first, then wrapped with its cause so picocli
            // reports a failed execution.
            System.err.println("\u274c Failed to check quote status: " + e.getMessage());
            throw new CommandLine.ExecutionException(
                new CommandLine(this),
                "Failed to check quote status for quote " + quoteId + ". " +
                "Suggestion: Verify the quote ID is correct and the mint is accessible.",
                e
            );
        }
    }
}
