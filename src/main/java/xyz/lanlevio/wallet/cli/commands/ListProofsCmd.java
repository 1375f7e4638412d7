/*
 * Lists stored proofs for one unit and mint, either as JSON or as one line per proof. run takes
 * the mint URL from --mint or the loaded config default and initializes the injected service with
 * that URL and unit. It then normalizes any keyset filter and, when the service is an
 * H2WalletService, passes every filter option to listProofSummaries; any other service type ends
 * in an ExecutionException. The --json flag on the parent WalletMain chooses Jackson serialization
 * over the plain printer.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.CliUtils;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletConfig;

@Command(name = "list-proofs", description = "List proofs with optional filters (amount range, keyset, include spent). Supports --detail and --json. Requires H2 backend.")
public class ListProofsCmd extends WalletServiceCommand<BalanceService> {
    /**
     * Injected by picocli; it is null when the command runs without its parent, so each read of
     * jsonOutput checks it first.
     */
    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Unit", required = true)
    String unit;

    /**
     * Passed unchanged to the query, so 50 rows is the cap when --limit is omitted.
     */
    @Option(names = "--limit", description = "Max rows to list (default 50)")
    int limit = 50;

    /**
     * Boxed so that an omitted bound reaches listProofSummaries as null rather than 0; the same
     * holds for --max.
     */
    @Option(names = "--min", description = "Min amount filter")
    Integer minAmount;

    @Option(names = "--max", description = "Max amount filter")
    Integer maxAmount;

    @Option(names = "--keyset", description = "Filter by keyset id (64 lowercase hex)")
    String keyset;

    @Option(names = "--spent", description = "Include spent proofs")
    boolean includeSpent;

    @Option(names = "--detail", description = "Show full C and timestamp")
    boolean detail;

    public ListProofsCmd(BalanceService service) { super(service); }

    @Override
    public void run() {
        WalletConfig config = WalletConfig.load();
        String mintUrl = mint != null ? mint : config.defaultMintUrl();
        // init runs before the backend type is checked, so a non-H2 service is still initialized
        // before the command fails.
        service.init(new WalletConfig(mintUrl, unit));

        // Normalize keyset id if provided
        if (keyset != null) keyset = CliUtils.normalizeKeysetId(keyset);

        // The backend is decided by the runtime type of the injected service, not by reading
        // WALLET_STORAGE here.
        if (service instanceof H2WalletService h2Service) {
            var list = fetchProofSummaries(h2Service, mintUrl);

            if (parent != null && parent.jsonOutput) {
                try {
                    // JavaTimeModule is registered so that any java.time values in the summaries
                    // serialize instead of making Jackson fail.
                    System.out.println(new com.fasterxml.jackson.databind.ObjectMapper()
                            .registerModule(new com.fasterxml.jackson.datatype.jsr310.JavaTimeModule()).writeValueAsString(list));
                } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                    // The Jackson exception is kept as the cause, and its message is placed in the
                    // text shown to the user.
                    throw new picocli.CommandLine.ExecutionException(new CommandLine(this),
                            "Failed to serialize proof summaries. JSON processing error: " + e.getOriginalMessage()
                                    + ". Suggestion: Re-run without --json or file an issue with the output details.", e);
                }
            } else {
                printProofSummariesPlain(list);
            }
        } else {
            throw new ExecutionException(new CommandLine(this), "H2 backend required. WALLET_STORAGE must be set to 'h2'. Suggestion: Export WALLET_STORAGE=h2 and retry.");
        }
    }

    private java.util.List<xyz.lanlevio.wallet.core.proof.ProofSummary> fetchProofSummaries(H2WalletService h2Service, String mintUrl) {
        return h2Service.listProofSummaries(unit, mintUrl, minAmount, maxAmount, keyset, includeSpent, limit);
    }

    private void printProofSummariesPlain(java.util.List<xyz.lanlevio.wallet.core.proof.ProofSummary> list) {
        for (var p : list) {
            // Unless --detail is set, C is cut to its first 16 characters plus an ellipsis; a
            // 66-character hex value prints as 16 characters followed by …, while values of 16
            // characters or fewer print whole.
            String cShown = detail ? p.cHex() : (p.cHex().length() > 16 ? p.cHex().substring(0, 16) + "…" : p.cHex());
            // A null createdAt leaves out the created segment altogether instead of printing null.
            String ts = p.createdAt() == null ? "" : (" | created=" + p.createdAt());
            String sp = p.spent() ? " | spent" : "";
            // Produces lines such as "8 | keyset=<id> | C=<16 chars>… | spent | created=<time>",
            // where the spent and created parts appear only when they apply.
            System.out.println(p.amount() + " | keyset=" + p.keysetId()
                    + " | C=" + cShown + sp + ts);
        }
    }
}
