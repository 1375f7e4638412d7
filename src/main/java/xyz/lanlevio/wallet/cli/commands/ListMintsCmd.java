/*
 * Prints every entry from MintRegistry.all() as "key -> value" in the map's iteration order, or a
 * single notice when the registry is empty.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.Map;

import picocli.CommandLine.Command;

import xyz.lanlevio.wallet.core.MintRegistry;

@Command(name = "list-mints", description = "List all registered mints (shorthand for 'mint-registry --list')")
public class ListMintsCmd implements Runnable {

    @Override
    public void run() {
        Map<String, String> all = MintRegistry.all();
        if (all.isEmpty()) {
            System.out.println("No mints registered.");
        } else {
            all.forEach((k, v) -> System.out.println(k + " -> " + v));
        }
    }
}
