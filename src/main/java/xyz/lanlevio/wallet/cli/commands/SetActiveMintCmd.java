/*
 * Resolves a mint base URL, either from the positional URL (normalized by MintRegistryCmd) or by
 * reverse lookup of --id in MintRegistry, then saves it as the default mint while keeping the
 * current default unit.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.IOException;
import java.util.Map;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.wallet.core.MintRegistry;
import xyz.lanlevio.wallet.core.WalletConfig;

/**
 * Changes the default mint in config.properties, given its URL or its id in the mint registry.
 */
@Command(name = "set-active-mint", description = "Set the default mint, by URL or by registered mint id")
public class SetActiveMintCmd implements Runnable {

    @Parameters(index = "0", arity = "0..1", description = "Mint base URL")
    String url;

    @Option(names = "--id", description = "Registered mint id (see list-mints)")
    String id;

    @Override
    public void run() {
        String base;
        // A non-blank URL wins when both a URL and --id are given.
        if (url != null && !url.isBlank()) {
            base = MintRegistryCmd.normalizeUrl(url);
        } else if (id != null && !id.isBlank()) {
            // The registry maps URL to id, so the lookup scans its values for the trimmed id and
            // takes the first matching URL.
            base = MintRegistry.all().entrySet().stream()
                    .filter(e -> e.getValue().equals(id.trim()))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElseThrow(() -> new ExecutionException(new CommandLine(this),
                            "Unknown mint id: " + id + ". Suggestion: Run `wallet list-mints` to see registered mints."));
        } else {
            throw new ExecutionException(new CommandLine(this),
                    "Provide a mint URL or --id. Suggestion: wallet set-active-mint http://localhost:7777");
        }
        try {
            // The unit is reloaded from the existing config, so only the mint changes when the
            // config is saved.
            new WalletConfig(base, WalletConfig.load().defaultUnit()).save();
        } catch (IOException e) {
            // The save failure is rethrown with its message, keeping the IOException as cause.
            throw new ExecutionException(new CommandLine(this), "Failed to save config: " + e.getMessage(), e);
        }
        System.out.println("Active mint: " + base);
    }
}
