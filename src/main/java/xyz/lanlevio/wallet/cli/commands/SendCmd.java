/*
 * Checks the options, builds the working WalletConfig by laying --mint and --unit over the loaded
 * defaults, then takes one of two paths through SendUseCase: paying a BOLT11 invoice, or a P2PK
 * delivery to a recipient with the relay list normalized. Results go to stdout as JSON or text,
 * depending on the parent's --json flag. Wallet and token errors are wrapped in picocli
 * ExecutionExceptions, so picocli reports them as failed runs.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.List;
import java.util.Objects;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.cli.NostrRelayUtils;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.application.SendUseCase;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;

/**
 * Sends ecash either by paying a BOLT11 invoice or by delivering a token to a recipient's wallet
 * pubkey over Nostr (kind 9321), falling back to printing the token when delivery fails.
 */
@CommandLine.Command(name = "send", description = "Pay a Lightning invoice, or deliver a token to a recipient over Nostr (falls back to printing the token).")
public class SendCmd implements Runnable {
    /**
     * Required collaborator; the constructor rejects null, so run() never has to check it.
     */
    private final SendUseCase sendUseCase;
    /**
     * When true, run() calls CliUtils.ensureH2Backend after option validation and before any
     * config is loaded.
     */
    private final boolean requireH2Backend;

    /**
     * Injected by picocli; every exception here is built from spec.commandLine() so picocli ties
     * the error to this command.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    /**
     * Null when the command runs without WalletMain as parent; JSON output is then off.
     */
    @CommandLine.ParentCommand
    WalletMain parent;

    @CommandLine.Option(names = "--mint", description = "Mint base URL")
    String mint;

    @CommandLine.Option(names = "--unit", description = "Unit")
    String unit;

    @CommandLine.Option(names = "--amount", required = true, description = "Amount to send")
    long amount;

    @CommandLine.Option(names = "--invoice", description = "BOLT11 invoice to pay")
    String invoice;

    @CommandLine.Option(names = "--recipient", description = "Recipient wallet pubkey (hex) for Nostr delivery")
    String recipient;

    @CommandLine.Option(names = "--relays", split = ",", description = "Comma separated relay list for Nostr delivery")
    List<String> relays;

    /**
     * Negated before it reaches DeliverP2pkCommand, so the default of false allows falling back to
     * a token.
     */
    @CommandLine.Option(names = "--no-token-fallback", description = "Fail instead of printing the token when Nostr delivery fails")
    boolean noTokenFallback;

    public SendCmd(final SendUseCase sendUseCase, final boolean requireH2Backend) {
        this.sendUseCase = Objects.requireNonNull(sendUseCase, "sendUseCase");
        this.requireH2Backend = requireH2Backend;
    }

    /**
     * Used when no H2 backend check is wanted.
     */
    public SendCmd(final SendUseCase sendUseCase) {
        this(sendUseCase, false);
    }

    @Override
    public void run() {
        boolean hasInvoice = invoice != null && !invoice.isBlank();
        boolean hasRecipient = recipient != null && !recipient.isBlank();
        // Equality catches both bad cases: both options set, or neither set. A blank value such as
        // "  " counts as absent.
        if (hasInvoice == hasRecipient) {
            throw new CommandLine.ParameterException(spec.commandLine(), "Specify exactly one of --invoice or --recipient");
        }
        // Rejects zero and negative amounts before any config is loaded or the use case runs.
        if (amount <= 0) {
            throw new CommandLine.ParameterException(spec.commandLine(), "--amount must be positive");
        }
        if (requireH2Backend) {
            CliUtils.ensureH2Backend();
        }
        WalletConfig loaded = WalletConfig.load();
        // Each field is overridden on its own, so "--mint X" without --unit keeps the loaded
        // default unit.
        WalletConfig config = new WalletConfig(mint != null ? mint : loaded.defaultMintUrl(),
                unit != null ? unit : loaded.defaultUnit());
        boolean json = parent != null && parent.jsonOutput;
        try {
            if (hasInvoice) {
                SendUseCase.PayLightningResult result = sendUseCase.payLightning(
                        new SendUseCase.PayLightningCommand(config, amount, invoice.trim()));
                // A null message becomes "" in JSON and is left out of the text line.
                System.out.println(json
                        ? "{\"status\":\"" + result.status() + "\",\"message\":\"" + Objects.toString(result.message(), "") + "\"}"
                        : "Lightning payment " + result.status() + (result.message() != null ? ": " + result.message() : ""));
                // The result is printed before the throw, so the status stays visible while
                // picocli still sees a failed run.
                if (!result.isSuccess()) {
                    throw new CommandLine.ExecutionException(spec.commandLine(), "Lightning payment not completed: " + result.status());
                }
                return;
            }
            SendUseCase.DeliverP2pkResult result = sendUseCase.deliverP2pk(new SendUseCase.DeliverP2pkCommand(
                    config, amount, recipient.trim(), NostrRelayUtils.normalize(relays), !noTokenFallback));
            // When neither delivery nor a token came out, nothing goes to stdout and only the
            // relay attempts below are printed.
            if (result.nostrDelivered()) {
                System.out.println(json
                        ? "{\"eventId\":\"" + result.eventId() + "\",\"amount\":" + result.totalAmount() + ",\"unit\":\"" + result.unit() + "\"}"
                        : "Delivered " + result.totalAmount() + " " + result.unit() + " to " + result.recipient() + " (event " + result.eventId() + ")");
            } else if (result.tokenGenerated()) {
                System.out.println(json ? "{\"token\":\"" + result.token() + "\"}"
                        : "Nostr delivery failed; share this token with the recipient:\n" + result.token());
            }
            // Relay attempts go to stderr so that stdout holds only the JSON or result line.
            for (SendUseCase.RelayAttempt attempt : result.attempts()) {
                System.err.println("  relays " + attempt.relays() + ": " + attempt.status()
                        + (attempt.errorMessage() != null ? " (" + attempt.errorMessage() + ")" : ""));
            }
        } catch (WalletOperationException e) {
            // The user-facing message and error code are shown together, e.g. "... (code=X)".
            throw new CommandLine.ExecutionException(spec.commandLine(),
                    e.getUserMessage() + " (code=" + e.getErrorCode() + ")", e);
        } catch (TokenDecodingException e) {
            throw new CommandLine.ExecutionException(spec.commandLine(), e.getMessage(), e);
        }
    }
}
