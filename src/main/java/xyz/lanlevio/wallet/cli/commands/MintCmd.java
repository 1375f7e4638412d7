/*
 * Mints tokens for a unit, either against a mint quote or without one. The quote id comes from
 * --quote-id after trimming, or else from quotes/last-quote-id under the wallet home, the file
 * that MintQuoteCmd writes. After mintWithQuote returns, that file is deleted so a later run does
 * not reuse the quote. The H2 check and service init run before either minting call.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.core.MintingService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "mint", description = "Mint tokens using binary denomination split. Requires H2 backend.")
public class MintCmd extends WalletServiceCommand<MintingService> {
    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    @Option(names = "--amount", description = "Amount", required = true)
    long amount;

    @Option(names = "--quote-id", description = "Use an existing mint quote ID returned by mint-quote")
    String quoteId;

    public MintCmd(MintingService service) { super(service); }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String resolvedMintUrl = mint != null ? mint : config.defaultMintUrl();

        // A blank --quote-id such as "  " becomes null, so the command falls back to the persisted
        // file just as if the option were absent.
        String normalizedQuoteId = normalizeQuoteId(quoteId);
        if (normalizedQuoteId == null) {
            normalizedQuoteId = loadPersistedQuoteId();
        }

        CliUtils.ensureH2Backend();

        service.init(new WalletConfig(resolvedMintUrl, unit));

        if (normalizedQuoteId != null) {
            service.mintWithQuote(normalizedQuoteId, amount, unit, resolvedMintUrl);
            // Deletion happens only after mintWithQuote returns, so a failed mint leaves the
            // cached id in place for a retry. An explicit --quote-id also clears the cached file.
            clearPersistedQuoteId();
            System.out.println("Minted " + amount + " " + unit + " on " + resolvedMintUrl + " using quote " + normalizedQuoteId);
        } else {
            // Without any quote id, the amount, unit and mint URL go to the service's plain mint
            // call.
            service.mint(amount, unit, resolvedMintUrl);
            System.out.println("Minted " + amount + " " + unit + " on " + resolvedMintUrl);
        }
    }

    private String normalizeQuoteId(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private String loadPersistedQuoteId() {
        Path file = xyz.lanlevio.wallet.core.StoragePaths.walletHome().resolve("quotes/last-quote-id");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // Trimming removes surrounding whitespace such as a trailing newline, and a file that
            // is empty after trimming counts as no quote.
            String content = Files.readString(file, StandardCharsets.UTF_8).trim();
            return content.isEmpty() ? null : content;
        } catch (IOException e) {
            // A read failure only warns, and minting goes on down the no-quote path.
            System.err.println("⚠️  Failed to read cached quote id: " + e.getMessage());
            return null;
        }
    }

    private void clearPersistedQuoteId() {
        Path file = xyz.lanlevio.wallet.core.StoragePaths.walletHome().resolve("quotes/last-quote-id");
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // Best-effort cleanup; ignore failures so minting flow is unaffected.
        }
    }
}
