/*
 * Runs the wallet command line. It starts the metrics and tracing helpers and loads the CLI
 * configuration, then hands the arguments to picocli inside one tracing span named after the
 * subcommand. Any exception that escapes is reduced to a short message on standard error and gives
 * exit code 2. Configuration, Nostr gateway, metrics and tracing are closed in a finally block
 * before the process exits. The --json flag declared here is read by subcommands through their
 * @ParentCommand reference, and running with no subcommand prints usage.
 */
package xyz.lanlevio.wallet.cli;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.cli.commands.ApiVersionCmd;
import xyz.lanlevio.wallet.cli.commands.BackupWalletCmd;
import xyz.lanlevio.wallet.cli.commands.BalanceCmd;
import xyz.lanlevio.wallet.cli.commands.ChangePassphraseCmd;
import xyz.lanlevio.wallet.cli.commands.ConsolidateCmd;
import xyz.lanlevio.wallet.cli.commands.DmListCmd;
import xyz.lanlevio.wallet.cli.commands.DmSendCmd;
import xyz.lanlevio.wallet.cli.commands.EncryptCmd;
import xyz.lanlevio.wallet.cli.commands.ExportTokenCmd;
import xyz.lanlevio.wallet.cli.commands.GenerateMnemonicCmd;
import xyz.lanlevio.wallet.cli.commands.InfoCmd;
import xyz.lanlevio.wallet.cli.commands.Init;
import xyz.lanlevio.wallet.cli.commands.ListMintsCmd;
import xyz.lanlevio.wallet.cli.commands.ListProofsCmd;
import xyz.lanlevio.wallet.cli.commands.MeltCmd;
import xyz.lanlevio.wallet.cli.commands.MeltQuoteCmd;
import xyz.lanlevio.wallet.cli.commands.MintCmd;
import xyz.lanlevio.wallet.cli.commands.MintQuoteCmd;
import xyz.lanlevio.wallet.cli.commands.MintRegistryCmd;
import xyz.lanlevio.wallet.cli.commands.NostrGatewayCmd;
import xyz.lanlevio.wallet.cli.commands.QuoteStatusCmd;
import xyz.lanlevio.wallet.cli.commands.ReceiveCmd;
import xyz.lanlevio.wallet.cli.commands.RecoverWalletCmd;
import xyz.lanlevio.wallet.cli.commands.SendCmd;
import xyz.lanlevio.wallet.cli.commands.SetActiveMintCmd;
import xyz.lanlevio.wallet.cli.commands.ShowMnemonicCmd;
import xyz.lanlevio.wallet.cli.commands.StatusCmd;
import xyz.lanlevio.wallet.cli.commands.VerifyCmd;
import xyz.lanlevio.wallet.cli.commands.VerifyDleqCmd;
import xyz.lanlevio.wallet.cli.commands.VerifyEncryptionCmd;
import xyz.lanlevio.wallet.cli.commands.VoucherCmd;
import xyz.lanlevio.wallet.cli.observability.CommandTracing;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.observability.WalletMetrics;
import xyz.lanlevio.wallet.core.observability.WalletTracing;

/**
 * CLI entry that dispatches to clean command classes.
 */
@Command(
        name = "wallet",
        mixinStandardHelpOptions = true,
        version = "cashu-client 0.1",
        description = "Cashu wallet CLI. Use subcommands to mint, melt, consolidate, and inspect state. Add --json on supported commands for machine-readable output.",
        subcommands = {
                Init.class,
                GenerateMnemonicCmd.class,
                RecoverWalletCmd.class,
                BackupWalletCmd.class,
                ShowMnemonicCmd.class,
                BalanceCmd.class,
                InfoCmd.class,
                MintQuoteCmd.class,
                MeltQuoteCmd.class,
                QuoteStatusCmd.class,
                MintCmd.class,
                MeltCmd.class,
                SendCmd.class,
                ReceiveCmd.class,
                DmSendCmd.class,
                DmListCmd.class,
                ConsolidateCmd.class,
                StatusCmd.class,
                VerifyCmd.class,
                VerifyDleqCmd.class,
                EncryptCmd.class,
                ChangePassphraseCmd.class,
                VerifyEncryptionCmd.class,
                ExportTokenCmd.class,
                ListProofsCmd.class,
                ApiVersionCmd.class,
                ListMintsCmd.class,
                MintRegistryCmd.class,
                SetActiveMintCmd.class,
                NostrGatewayCmd.class,
                VoucherCmd.class
        }
)
@Slf4j
public class WalletMain implements Runnable {

    // Global flag that subcommands such as BalanceCmd and DmListCmd read through their
    // @ParentCommand field to pick JSON over text output.
    @Option(names = "--json", description = "Output JSON where applicable")
    public boolean jsonOutput;

    private final BalanceService service;

    public WalletMain(BalanceService service) {
        this.service = service;
    }

    public static void main(String[] args) {
        log.info("Starting wallet CLI with args {}", Arrays.toString(args));
        // Both stay no-ops unless WALLET_METRICS_ENABLED / WALLET_TRACING_ENABLED is true.
        WalletMetrics metrics = WalletMetrics.initialize();
        WalletTracing tracing = WalletTracing.initialize();

        // Created before the try block so that the finally block can close it and its Nostr
        // gateway.
        WalletCliConfiguration configuration = WalletCliConfiguration.fromDefaults();

        int exit;
        // The span name is the first argument that does not start with "-". For example ["--json",
        // "balance"] gives "balance", and an empty argument array gives "wallet".
        try {
            // One span per command run; a no-op unless tracing is enabled.
            String commandName = Arrays.stream(args).filter(a -> !a.startsWith("-")).findFirst().orElse("wallet");
            // The int returned by picocli's execute passes back through traceCommand and becomes
            // the process exit code.
            exit = CommandTracing.traceCommand(commandName, () -> configuration.commandLine().execute(args));
        } catch (Exception e) {
            // Extract clean error message without stack trace
            String errorMsg = extractUserMessage(e);
            // The user sees only the cleaned message, while the full exception and stack trace go
            // to the log on the next line.
            System.err.println("Error: " + errorMsg);
            log.error("Uncaught exception in wallet CLI", e);
            exit = 2;  // Exit code 2 for unexpected errors
        } finally {
            // These close calls run on both success and failure and finish before System.exit,
            // which does not return.
            configuration.close();
            configuration.nostrGateway().close();
            metrics.close();
            tracing.close();
        }
        // The exit code is 2 when an exception escaped, and otherwise whatever execute returned.
        System.exit(exit);
    }

    /**
     * Extracts a clean, user-friendly error message from an exception.
     * Strips out stack traces and technical details.
     *
     * @param e the exception
     * @return clean error message
     */
    private static String extractUserMessage(Exception e) {
        String message = e.getMessage();
        // A null or blank message falls back to the class name, so a bare NullPointerException
        // becomes "NullPointerException occurred".
        if (message == null || message.isBlank()) {
            message = e.getClass().getSimpleName() + " occurred";
        }

        // Strip stack trace artifacts
        message = message.replaceAll("\\s+at\\s+[a-zA-Z0-9.$_]+\\([^)]+\\)", "");
        // The line above removes frame text such as " at a.b.C.m(C.java:10)". This one removes
        // "Caused by:" and everything after it, but only to the end of that line, because "." does
        // not match line breaks.
        message = message.replaceAll("Caused by:.*", "");

        // Trimming drops whitespace left at the ends after the removals.
        return message.trim();
    }

    // Invoked when no subcommand is given, and only prints usage to standard output.
    @Override
    public void run() {
        // Default action: print help
        CommandLine.usage(this, System.out);
    }
}
