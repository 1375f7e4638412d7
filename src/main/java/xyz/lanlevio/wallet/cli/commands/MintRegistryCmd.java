/*
 * Reads or adds entries in MintRegistry, which maps a normalized mint base URL to a mint id. When
 * both --list and --add are given, --list wins and nothing is added. With neither flag, the
 * command prints a usage hint.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.Map;
import java.util.UUID;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.core.MintRegistry;

@Command(name = "mint-registry", description = "Manage local mint registry (url -> mintId)")
public class MintRegistryCmd implements Runnable {
    @Option(names = "--list", description = "List all registered mints")
    boolean list;

    @Option(names = "--add", description = "Add a mapping: requires --url; --id is optional and defaults to a generated UUID")
    boolean add;

    @Option(names = "--url", description = "Mint base URL (e.g., http://localhost:7777)")
    String url;

    @Option(names = "--id", description = "Mint UUID")
    String id;

    @Override
    public void run() {
        if (list) {
            Map<String, String> all = MintRegistry.all();
            if (all.isEmpty()) {
                System.out.println("No mints registered.");
            } else {
                all.forEach((k, v) -> System.out.println(k + " -> " + v));
            }
            return;
        }
        if (add) {
            if (url == null || url.isBlank()) {
                throw new ExecutionException(new CommandLine(this),
                        "--add requires --url. Suggestion: Provide --url=<mint_base_url> when using --add.");
            }
            String base = normalizeUrl(url);
            // A missing or blank --id gets a random UUID. A given id is only trimmed and is not
            // checked to be a UUID.
            String mintId = (id == null || id.isBlank()) ? UUID.randomUUID().toString() : id.trim();
            MintRegistry.putMint(base, mintId);
            System.out.println("Registered: " + base + " -> " + mintId);
            return;
        }
        System.out.println("Use --list to list mappings, or --add with --url [--id <uuid>] to add one.");
    }

    static String normalizeUrl(String u) {
        String url = u.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url; // default to http
        }
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }
}
