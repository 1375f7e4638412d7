/*
 * Decodes the token and returns early when none of its proofs carries a DLEQ proof. Otherwise it
 * runs DLEQVerificationService against the mint's keys through MintApi, prints a summary, lists
 * each failed proof on stderr and ends with an ExecutionException. Nothing is imported or stored.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.dleq.DLEQVerificationService;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * Checks a token's NUT-12 DLEQ proofs against the mint's public keys without importing it.
 */
@Command(name = "verify-dleq", description = "Verify a token's DLEQ proofs (NUT-12) offline, without importing it")
public class VerifyDleqCmd implements Runnable {

    @ParentCommand
    WalletMain parent;

    @Spec
    CommandLine.Model.CommandSpec spec;

    @Option(names = "--token", required = true, description = "Token string to verify")
    String token;

    @Option(names = "--require-dleq", description = "Fail when the token carries no DLEQ proofs")
    boolean requireDleq;

    /**
     * Handed to a new DLEQVerificationService on each run.
     */
    private final MintApi mintApi;
    private final TokenCodec tokenCodec;

    public VerifyDleqCmd(MintApi mintApi, TokenCodec tokenCodec) {
        this.mintApi = mintApi;
        this.tokenCodec = tokenCodec;
    }

    @Override
    public void run() {
        TokenEnvelope envelope;
        try {
            envelope = tokenCodec.decode(token);
        } catch (TokenDecodingException e) {
            // A decode failure is treated as bad input, not as an execution failure.
            throw new ParameterException(spec.commandLine(), "Invalid token: " + e.getMessage());
        }
        boolean json = parent != null && parent.jsonOutput;
        // noneMatch is also true for an empty proof list, so a token with no proofs takes this
        // branch.
        if (envelope.proofs().stream().noneMatch(TokenEnvelope.TokenProof::hasDLEQ)) {
            if (requireDleq) {
                throw new ExecutionException(spec.commandLine(), "No DLEQ proofs in token (--require-dleq).");
            }
            // Without --require-dleq, a token with no DLEQ proofs is reported as valid with zero
            // counts.
            System.out.println(json ? "{\"proofsWithDLEQ\":0,\"verifiedProofs\":0,\"valid\":true}"
                    : "Token has no DLEQ proofs (NUT-12); nothing to verify.");
            return;
        }
        DLEQVerificationService.VerificationResult result = new DLEQVerificationService(mintApi).verifyToken(envelope);
        if (json) {
            System.out.println("{\"proofsWithDLEQ\":" + result.proofsWithDLEQ() + ",\"verifiedProofs\":"
                    + result.verifiedProofs() + ",\"valid\":" + result.allValid() + "}");
        } else {
            // For example, 2 verified out of 3 with DLEQ, and allValid false, prints "DLEQ
            // verification FAILED (2/3 proofs verified)".
            System.out.printf("DLEQ verification %s (%d/%d proofs verified)%n",
                    result.allValid() ? "passed" : "FAILED", result.verifiedProofs(), result.proofsWithDLEQ());
        }
        if (!result.allValid()) {
            for (DLEQVerificationService.ProofVerificationResult proof : result.proofResults()) {
                // Proofs without DLEQ are skipped; only those that carry one and failed are
                // listed.
                if (proof.hasDLEQ() && !proof.valid()) {
                    System.err.printf("  Proof %d (keyset %s): %s%n", proof.index(), proof.keysetId(), proof.errorMessage());
                }
            }
            // Thrown after the details are printed, so the output stays visible and the run still
            // fails.
            throw new ExecutionException(spec.commandLine(), "DLEQ verification failed.");
        }
    }
}
