/*
 * Runs one CLI command inside the test JVM and captures its exit code and everything it printed.
 * run points WALLET_HOME at the given home, swaps System.out and System.err for in-memory streams
 * and builds a fresh configuration. It then executes the arguments, and in its finally block
 * closes the configuration and its nostr gateway and puts the old streams back.
 */
package xyz.lanlevio.wallet.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Runs the CLI as WalletMain joins it (WalletCliConfiguration.fromDefaults() and its CommandLine),
 * in this JVM, with the wallet home set through the WALLET_HOME system property, and captures
 * what it prints.
 */
public final class CliRunner {

    public record Result(int exit, String out, String err) { }

    private CliRunner() { }

    public static Result run(java.nio.file.Path home, String... args) {
        // The property stays set after run returns, so later code in the same JVM sees this home
        // until it is changed or cleared.
        System.setProperty("WALLET_HOME", home.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        // The configuration is built after the streams are swapped, so anything it prints while
        // starting is captured too.
        WalletCliConfiguration configuration = WalletCliConfiguration.fromDefaults();
        int exit;
        try {
            var commandLine = configuration.commandLine();
            // The command line's writers wrap the replacement streams, so its own output also
            // lands in the captured buffers.
            commandLine.setOut(new PrintWriter(System.out, true));
            commandLine.setErr(new PrintWriter(System.err, true));
            exit = commandLine.execute(args);
        } finally {
            configuration.close();
            configuration.nostrGateway().close();
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new Result(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
