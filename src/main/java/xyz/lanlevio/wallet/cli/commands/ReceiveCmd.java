/*
 * Imports a Cashu token given on the command line, listens on Nostr relays for incoming transfers
 * for a fixed time, or does both in one run. `run` validates the options, optionally enforces the
 * H2 backend, and loads the config once. It then imports the token before any listening starts.
 * When a `MintApi` and `TokenCodec` were supplied and `--skip-dleq` is absent, token import first
 * checks the proofs' DLEQ data, and a failed check aborts the import with an `ExecutionException`.
 * Listening hands the normalized relays and duration to `ReceiveUseCase`, then prints one line per
 * returned event. All output goes through the picocli spec's writers when present, else through
 * `System.out` and `System.err`.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.cli.NostrRelayUtils;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.application.ReceiveUseCase;
import xyz.lanlevio.wallet.core.dleq.DLEQVerificationService;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.util.MessageUtils;

@CommandLine.Command(name = "receive", description = "Import token proofs or listen for Nostr transfers and acknowledge after commit.")
public class ReceiveCmd implements Runnable {
    private final ReceiveUseCase receiveUseCase;
    private final boolean requireH2Backend;
    /**
     * May be null. If either this or `tokenCodec` is null, DLEQ verification is skipped entirely,
     * so `--require-dleq` then has no effect.
     */
    private final MintApi mintApi;
    private final TokenCodec tokenCodec;

    /**
     * Picocli injects this; it stays null when the command is constructed and run directly, which
     * is why `output`, `error` and `commandLine` all have fallbacks.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = "--token", description = "Token string to import directly")
    String token;

    @CommandLine.Option(names = "--listen", description = "Listen for incoming Nostr events targeting this wallet")
    boolean listen;

    /**
     * Only validated when `--listen` is set.
     */
    @CommandLine.Option(names = "--seconds", description = "Duration to keep listen mode open", defaultValue = "30")
    int seconds = 30;

    @CommandLine.Option(names = "--relays", split = ",", description = "Comma separated relay list to use in listen mode")
    List<String> relays;

    @CommandLine.Option(names = "--skip-dleq", description = "Skip DLEQ proof verification (NUT-12) when importing tokens")
    boolean skipDleq;

    @CommandLine.Option(names = "--require-dleq", description = "Fail if token has no DLEQ proofs to verify")
    boolean requireDleq;

    /**
     * Passes null collaborators, so a command built this way never runs the DLEQ step.
     */
    public ReceiveCmd(final ReceiveUseCase receiveUseCase, final boolean requireH2Backend) {
        this(receiveUseCase, requireH2Backend, null, null);
    }

    public ReceiveCmd(final ReceiveUseCase receiveUseCase, final boolean requireH2Backend,
                      final MintApi mintApi, final TokenCodec tokenCodec) {
        this.receiveUseCase = Objects.requireNonNull(receiveUseCase, "receiveUseCase");
        this.requireH2Backend = requireH2Backend;
        this.mintApi = mintApi;
        this.tokenCodec = tokenCodec;
    }

    @Override
    public void run() {
        // A blank `--token` counts as absent, so at least one of a non-blank token or `--listen`
        // is required.
        if ((token == null || token.isBlank()) && !listen) {
            throw new CommandLine.ParameterException(spec.commandLine(), "Specify --token or --listen");
        }
        if (seconds <= 0 && listen) {
            throw new CommandLine.ParameterException(spec.commandLine(), "--seconds must be positive");
        }
        // The backend check runs before the config is loaded or any token is touched.
        if (requireH2Backend) {
            CliUtils.ensureH2Backend();
        }
        final WalletConfig config = WalletConfig.load();

        // Import happens before listening when both options are given; surrounding whitespace is
        // trimmed off the token.
        if (token != null && !token.isBlank()) {
            handleTokenImport(config, token.trim());
        }
        if (listen) {
            handleListen(config, Math.max(1, seconds));
        }
    }

    private void handleTokenImport(final WalletConfig config, final String tokenValue) {
        // Verify DLEQ proofs if mintApi and tokenCodec are available and not skipped
        if (!skipDleq && mintApi != null && tokenCodec != null) {
            // Throws on failed verification, which stops the method before `importToken` is
            // reached.
            verifyDLEQBeforeImport(tokenValue);
        }

        try {
            final ReceiveUseCase.ImportTokenResult result = receiveUseCase.importToken(
                new ReceiveUseCase.ImportTokenCommand(config, tokenValue)
            );

            final PrintWriter out = output();
            // This picks the message: with no new proofs, only the duplicate amount is reported.
            if (result.hasNewProofs()) {
                out.printf(
                        "Imported %d proofs totaling %d %s from %s (duplicates: %d)%n",
                        result.importResult().importedCount(),
                        result.importResult().importedAmount(),
                        result.unit(),
                        result.mintUrl(),
                        result.importResult().duplicateCount()
                );
            } else {
                out.printf(
                        "No new proofs imported from %s; duplicates totaled %d %s%n",
                        result.mintUrl(),
                        result.importResult().duplicateAmount(),
                        result.unit()
                );
            }
            out.flush();
        } catch (WalletOperationException e) {
            final PrintWriter err = error();
            err.printf("Failed to import proofs: %s (code=%s)%n", e.getUserMessage(), e.getErrorCode());
            err.flush();
            // Throwing causes picocli to return non-zero exit code
            throw new CommandLine.ExecutionException(commandLine(), e.getUserMessage(), e);
        }
    }

    /**
     * Verifies DLEQ proofs in a token before importing.
     * If verification fails, the import is aborted and an error is thrown.
     *
     * @param tokenValue the Cashu token string
     */
    private void verifyDLEQBeforeImport(final String tokenValue) {
        final PrintWriter out = output();
        final PrintWriter err = error();

        // Try to decode the token to check for DLEQ proofs
        TokenEnvelope envelope;
        try {
            // Decoding happens here only to inspect the proofs; the import step decodes the token
            // again on its own.
            envelope = tokenCodec.decode(tokenValue);
        } catch (final TokenDecodingException e) {
            // Decoding errors are left to the import step
            return;
        }

        // Check if any proofs have DLEQ data
        final boolean hasDleqData = envelope.proofs().stream()
                .anyMatch(TokenEnvelope.TokenProof::hasDLEQ);

        if (!hasDleqData) {
            // With no DLEQ data, the import is refused only under `--require-dleq`; otherwise a
            // note is printed and the import goes ahead unverified.
            if (requireDleq) {
                err.println("Token has no DLEQ proofs and --require-dleq was specified.");
                throw new CommandLine.ExecutionException(
                        commandLine(),
                        "No DLEQ proofs in token. Suggestion: Request tokens with DLEQ proofs from the sender."
                );
            }
            out.println("Note: Token has no DLEQ proofs (NUT-12). Skipping offline verification.");
            out.flush();
            return;
        }

        // Verify the DLEQ proofs
        final DLEQVerificationService verificationService = new DLEQVerificationService(mintApi);
        final DLEQVerificationService.VerificationResult result = verificationService.verifyToken(envelope);

        // Any single invalid proof fails the whole token.
        if (result.allValid()) {
            out.printf("DLEQ verification passed (%d/%d proofs verified)%n",
                    result.verifiedProofs(), result.proofsWithDLEQ());
            out.flush();
        } else {
            // Proofs with DLEQ were present but some failed
            final int failed = result.proofsWithDLEQ() - result.verifiedProofs();
            err.printf("WARNING: DLEQ verification failed for %d/%d proofs!%n",
                    failed, result.proofsWithDLEQ());
            err.println("The token may have been tampered with or the mint's signature is invalid.");
            err.println("Use --skip-dleq to import anyway (not recommended).");

            // Print details of failures
            for (DLEQVerificationService.ProofVerificationResult proofResult : result.proofResults()) {
                // Only failed proofs that carried DLEQ data and have an error message are listed.
                if (proofResult.hasDLEQ() && !proofResult.valid() && proofResult.errorMessage() != null) {
                    err.printf("  Proof %d (keyset %s): %s%n",
                            proofResult.index(), proofResult.keysetId(), proofResult.errorMessage());
                }
            }
            err.flush();

            throw new CommandLine.ExecutionException(
                    commandLine(),
                    "DLEQ verification failed. Token import aborted for security."
            );
        }
    }

    private void handleListen(final WalletConfig config, final int durationSeconds) {
        // When the normalized list is empty, it is still passed on, and the banner says
        // "configured relays" instead of listing names.
        final List<String> normalized = NostrRelayUtils.normalize(relays);

        PrintWriter out = output();
        out.printf("Listening for transfers on %s for %d seconds…%n",
                normalized.isEmpty() ? "configured relays" : String.join(", ", normalized),
                durationSeconds);
        out.flush();

        final ReceiveUseCase.ListenForTransfersResult result;
        try {
            // This blocks for the listen period and returns every processed event together, so
            // nothing is printed until it finishes.
            result = receiveUseCase.listenForTransfers(
                new ReceiveUseCase.ListenForTransfersCommand(config, durationSeconds, normalized)
            );
        } catch (RuntimeException e) {
            final PrintWriter err = error();
            err.printf("Failed to subscribe to relays: %s%n", MessageUtils.safeMessage(e));
            err.flush();
            throw e;
        }

        for (final ReceiveUseCase.TransferProcessingResult event : result.events()) {
            renderEventResult(event);
        }
    }

    private void renderEventResult(final ReceiveUseCase.TransferProcessingResult event) {
        PrintWriter out = output();
        // An `IMPORTED` or `DUPLICATE_ONLY` event with a null `importResult` falls through to the
        // failure branch.
        if (event.status() == ReceiveUseCase.ProcessingStatus.IMPORTED &&
                event.importResult() != null) {
            out.printf(
                    "Imported %d proofs totaling %d %s from %s (duplicates: %d) [event %s]%n",
                    event.importResult().importedCount(),
                    event.importResult().importedAmount(),
                    event.unit(),
                    event.mintUrl(),
                    event.importResult().duplicateCount(),
                    event.eventId()
            );
        } else if (event.status() == ReceiveUseCase.ProcessingStatus.DUPLICATE_ONLY &&
                event.importResult() != null) {
            out.printf(
                    "No new proofs imported from %s; duplicates totaled %d %s [event %s]%n",
                    event.mintUrl(),
                    event.importResult().duplicateAmount(),
                    event.unit(),
                    event.eventId()
            );
        } else if (event.status() == ReceiveUseCase.ProcessingStatus.IGNORED) {
            // `safeText` turns a null or blank reason into "unknown error".
            out.printf("Ignored event %s: %s%n", event.eventId(), safeText(event.errorMessage()));
        } else {
            final PrintWriter err = error();
            err.printf("Failed to process event %s: %s%n", event.eventId(), safeText(event.errorMessage()));
        }

        // The acknowledgement problem is reported for any status except `IGNORED`, when no ack was
        // published and an ack error message exists.
        if (!event.ackPublished() && event.status() != ReceiveUseCase.ProcessingStatus.IGNORED &&
                event.ackErrorMessage() != null) {
            final PrintWriter err = error();
            err.printf("Imported proofs but failed to acknowledge event %s: %s%n",
                    event.eventId(), event.ackErrorMessage());
        }
        out.flush();
    }

    private PrintWriter output() {
        if (spec != null && spec.commandLine() != null) {
            return spec.commandLine().getOut();
        }
        // This fallback creates a new auto-flushing writer on each call.
        return new PrintWriter(System.out, true);
    }

    private PrintWriter error() {
        if (spec != null && spec.commandLine() != null) {
            return spec.commandLine().getErr();
        }
        return new PrintWriter(System.err, true);
    }

    private CommandLine commandLine() {
        if (spec != null && spec.commandLine() != null) {
            return spec.commandLine();
        }
        // Without a spec, a fresh `CommandLine` wraps this command so that the thrown exceptions
        // still carry a command context.
        return new CommandLine(this);
    }

    private String safeText(final String message) {
        return (message == null || message.isBlank()) ? "unknown error" : message;
    }
}
