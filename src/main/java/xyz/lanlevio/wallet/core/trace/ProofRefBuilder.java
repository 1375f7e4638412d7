package xyz.lanlevio.wallet.core.trace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.ledger.trace.core.ProofRef;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * Build {@link ProofRef} objects from wallet-core proof domain types
 * ({@link NewProof}, {@link ProofRecord}) for trace instrumentation.
 */
public final class ProofRefBuilder {

    private ProofRefBuilder() {
        // Utility class
    }

    /**
     * Build a list of {@link ProofRef} from outbound {@link NewProof} objects.
     */
    public static List<ProofRef> fromNewProofs(List<NewProof> newProofs) {
        if (newProofs == null || newProofs.isEmpty()) {
            return List.of();
        }
        List<ProofRef> out = new ArrayList<>(newProofs.size());
        for (NewProof p : newProofs) {
            out.add(fromNewProof(p));
        }
        return out;
    }

    /**
     * Build a {@link ProofRef} from a single {@link NewProof}.
     */
    public static ProofRef fromNewProof(NewProof proof) {
        // The secret bytes are read as UTF-8, and Y is derived from that string. Secrets that are
        // not valid UTF-8 text would be altered before hashing.
        String secretString = new String(proof.secret(), StandardCharsets.UTF_8);
        String y = SecretUtil.toYFromString(secretString);
        // Keyset ID and C are lowercased so refs compare equal whatever hex case was stored. A
        // null keysetId or cHex throws here.
        String keysetId = proof.keysetId().toLowerCase(Locale.ROOT);

        return new ProofRef(
                proof.amount(),
                keysetId,
                y,
                Optional.of(secretString),
                Optional.of(proof.cHex().toLowerCase(Locale.ROOT)),
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Build a list of {@link ProofRef} from stored {@link ProofRecord} objects.
     */
    public static List<ProofRef> fromProofRecords(List<ProofRecord> proofs) {
        if (proofs == null || proofs.isEmpty()) {
            return List.of();
        }
        List<ProofRef> out = new ArrayList<>(proofs.size());
        for (ProofRecord p : proofs) {
            out.add(fromProofRecord(p));
        }
        return out;
    }

    /**
     * Build a {@link ProofRef} from a single {@link ProofRecord}.
     */
    public static ProofRef fromProofRecord(ProofRecord proof) {
        // This has the same conversion as fromNewProof; keep the two in step so stored and
        // outbound proofs give identical refs.
        String secretString = new String(proof.secret(), StandardCharsets.UTF_8);
        String y = SecretUtil.toYFromString(secretString);
        String keysetId = proof.keysetId().toLowerCase(Locale.ROOT);

        return new ProofRef(
                proof.amount(),
                keysetId,
                y,
                Optional.of(secretString),
                Optional.of(proof.cHex().toLowerCase(Locale.ROOT)),
                Optional.empty(),
                Optional.empty()
        );
    }
}
