package xyz.lanlevio.wallet.cli.commands;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * CLI command to export proofs as a Cashu token string.
 *
 * <p>Exports proofs for a given amount in Cashu token format, which can be
 * shared with others or used as a backup.</p>
 */
@Command(name = "export-token", description = "Export proofs as a Cashu token string for transfer or backup")
public class ExportTokenCmd implements Callable<Integer> {

    /**
     * Proofs are picked through the P2PK send preparation and committed only after the token
     * string has been encoded.
     */
    private final SendService sendService;
    private final TokenCodec tokenCodec;

    @Option(names = "--amount", required = true, description = "Amount to export (in smallest unit)")
    private long amount;

    @Option(names = "--unit", defaultValue = "sat", description = "Currency unit (default: sat)")
    private String unit;

    @Option(names = "--mint", description = "Mint URL (default: from wallet config)")
    private String mint;

    /**
     * Creates a new ExportTokenCmd with the specified dependencies.
     *
     * @param sendService the send service for proof management
     * @param tokenCodec the token codec for encoding
     * @throws NullPointerException if any parameter is null
     */
    public ExportTokenCmd(SendService sendService, TokenCodec tokenCodec) {
        this.sendService = Objects.requireNonNull(sendService, "sendService");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
    }

    @Override
    public Integer call() {
        try {
            WalletConfig config = WalletConfig.load();
            // A blank flag counts as absent, so "--mint ' '" falls back to the configured default
            // mint.
            String mintUrl = resolveOrDefault(mint, config.defaultMintUrl());
            String resolvedUnit = resolveOrDefault(unit, config.defaultUnit());

            // The configured default may also be missing or blank; the command returns exit code 1
            // here before any proof is selected.
            if (mintUrl == null || mintUrl.isBlank()) {
                System.err.println("Error: No mint URL specified. Use --mint or configure a default mint.");
                return 1;
            }

            WalletConfig flowConfig = new WalletConfig(mintUrl, resolvedUnit);
            sendService.init(flowConfig);

            // Use P2PK send preparation to select proofs
            SendService.PreparedP2pkSend prepared = sendService.prepareP2pkSend(
                    new SendService.P2pkSendRequest(amount, resolvedUnit, mintUrl));

            List<ProofRecord> proofs = prepared.proofs();

            // Convert ProofRecord to TokenEnvelope.TokenProof
            List<TokenEnvelope.TokenProof> tokenProofs = proofs.stream()
                    .map(proof -> new TokenEnvelope.TokenProof(
                            proof.amount(),
                            proof.cHex(),
                            proof.secret(),
                            proof.keysetId()))
                    .toList();

            // Create envelope and encode to token string
            TokenEnvelope envelope = new TokenEnvelope(mintUrl, resolvedUnit, tokenProofs);
            // Encoding happens before commit, so an encoding failure leaves the prepared proofs
            // uncommitted.
            String token = tokenCodec.encode(envelope);

            // Commit the prepared operation
            prepared.commit();

            // Output token to stdout
            System.out.println(token);

            return 0;
        } catch (IllegalStateException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error exporting token: " + e.getMessage());
            // Boolean.getBoolean reads a JVM system property such as -DDEBUG=true, not an
            // environment variable.
            if (Boolean.getBoolean("DEBUG")) {
                e.printStackTrace(System.err);
            }
            return 1;
        }
    }

    private String resolveOrDefault(String provided, String defaultValue) {
        return provided != null && !provided.isBlank() ? provided : defaultValue;
    }
}
