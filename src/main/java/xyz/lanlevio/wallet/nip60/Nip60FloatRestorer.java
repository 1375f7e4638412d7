package xyz.lanlevio.wallet.nip60;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.nip60.model.Nip60Proof;

/**
 * Reassembles a mint's float from decoded NIP-60 proof events.
 *
 * <p>Decoding events is the caller's job, and no persistence happens here. The spent-state
 * check is a caller-supplied oracle.</p>
 *
 * <p>Scanning ignores the {@link Nip60Proof#status()} field; the oracle is the sole
 * authority on whether a secret is still spendable.</p>
 */
public class Nip60FloatRestorer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60FloatRestorer.class);

    /** Decides which of the candidate secrets are still spendable at the mint. */
    @FunctionalInterface
    public interface SpentStateOracle {
        /** @return the subset of {@code candidates} the mint considers unspent */
        Set<String> filterUnspent(Collection<String> candidates);
    }

    /** A proof recovered from storage, ready for the caller to persist. */
    public record RecoveredProof(long amount, String secret, String cHex, String keysetId) {}

    /**
     * Outcome of one restore scan. {@code eventsScanned}/{@code proofsFound} count decoded
     * input. {@code duplicatesCollapsed} counts proofs whose secret appeared more than once;
     * they are collapsed to the newest event ({@code created_at}, ties to the later scan
     * position). {@code spentDiscarded} counts unique secrets the mint reported spent.
     * {@code recovered} is what remains unspent.
     */
    public record RestoreResult(
            int eventsScanned,
            int proofsFound,
            int duplicatesCollapsed,
            int spentDiscarded,
            List<RecoveredProof> recovered
    ) {
        public long satsRecovered() {
            return recovered.stream().mapToLong(RecoveredProof::amount).sum();
        }
    }

    /**
     * Scans all decoded events. Proofs are matched by secret regardless of the
     * {@code status} field; duplicates collapse to the newest-created event's material;
     * then the oracle decides spendability.
     */
    public RestoreResult restore(List<Nip60Proof> events, SpentStateOracle oracle) {
        if (events == null || events.isEmpty()) {
            LOGGER.info("nip60_float_restore no_events found=0");
            return new RestoreResult(0, 0, 0, 0, List.of());
        }

        // secret -> chosen proof material + its event's created_at
        Map<String, Nip60Proof.ProofData> newest = new LinkedHashMap<>();
        // Both maps are LinkedHashMaps, so recovered proofs keep the order in which each secret
        // was first seen; a later replacement does not move its entry.
        Map<String, Long> newestAt = new LinkedHashMap<>();
        int proofsFound = 0;
        for (Nip60Proof event : events) {
            if (event == null || event.proofs() == null) {
                continue;
            }
            for (Nip60Proof.ProofData proof : event.proofs()) {
                // Blank or missing secrets cannot be told apart by the oracle, so they are skipped
                // and not counted in proofsFound.
                if (proof == null || proof.secret() == null || proof.secret().isBlank()) {
                    continue;
                }
                proofsFound++;
                // an older duplicate is skipped; an equal-time or newer one replaces the
                // earlier material
                Long seenAt = newestAt.get(proof.secret());
                // The >= means that when created_at ties, the later event in the scan wins.
                if (seenAt == null || event.createdAt() >= seenAt) {
                    newest.put(proof.secret(), proof);
                    newestAt.put(proof.secret(), event.createdAt());
                }
            }
        }
        // This counts every extra copy: a secret seen three times adds 2 here.
        int duplicatesCollapsed = proofsFound - newest.size();

        // The oracle sees each unique secret once, after duplicates have been collapsed.
        Set<String> unspent = oracle.filterUnspent(newest.keySet());
        if (unspent == null) {
            // A null reply must not be read as "none spent" or "all spent", because either guess
            // could drop or resurrect funds.
            throw new IllegalStateException("spent-state oracle returned null; refusing to guess");
        }

        List<RecoveredProof> recovered = new ArrayList<>(unspent.size());
        for (Map.Entry<String, Nip60Proof.ProofData> entry : newest.entrySet()) {
            if (!unspent.contains(entry.getKey())) {
                continue;
            }
            Nip60Proof.ProofData proof = entry.getValue();
            recovered.add(new RecoveredProof(
                    proof.amount(), proof.secret(), proof.c(), proof.id()));
        }
        // Any secret the oracle leaves out of its reply counts as spent, including secrets it did
        // not recognise.
        int spentDiscarded = newest.size() - recovered.size();

        RestoreResult result = new RestoreResult(
                events.size(), proofsFound, duplicatesCollapsed, spentDiscarded, List.copyOf(recovered));
        LOGGER.info("nip60_float_restore events={} proofs_found={} duplicates_collapsed={} "
                        + "spent_discarded={} recovered={} sats={}",
                result.eventsScanned(), result.proofsFound(), result.duplicatesCollapsed(),
                result.spentDiscarded(), result.recovered().size(), result.satsRecovered());
        return result;
    }

    /** Restricts a scan to one mint's proof events before delegating to {@link #restore}. */
    public RestoreResult restoreForMint(List<Nip60Proof> events, String mintUrl, SpentStateOracle oracle) {
        List<Nip60Proof> forMint = events == null ? List.of()
                : events.stream()
                .filter(Predicate.not(Objects::isNull))
                .filter(event -> mintUrl == null || mintUrl.equals(event.mintUrl()))
                .toList();
        return restore(forMint, oracle);
    }

}
