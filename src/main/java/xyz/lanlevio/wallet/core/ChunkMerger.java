/*
 * Consolidates a chunk of proofs into freshly blinded outputs with one mint swap, keeping the
 * claim, the journal and the proof store in step. merge claims the inputs under a new reservation
 * id, builds a plan that splits the input value less fees over the active keyset's amounts,
 * journals that plan, and only then sends it. settlePending rebuilds journaled plans and settles
 * each with a single attempt. settle routes a signed answer to recording, a refusal or a consumed
 * report to a check of proof states and restore data, and an inconclusive answer to hold. The
 * journal row is closed only after the proof store reflects the outcome, and hold never closes it,
 * so an unsettled plan stays available to settlePending.
 */
package xyz.lanlevio.wallet.core;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.RandomStringSecret;
import xyz.lanlevio.cashu.common.util.SplittingService;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;
import xyz.lanlevio.wallet.core.api.InputFees;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.db.MergeJournalRepository;
import xyz.lanlevio.wallet.core.db.ProofRepository;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * Pre-spend consolidation of a chunk of proofs through a swap at the mint.
 *
 * <p>Each merge claims its inputs and journals its plan before the swap is
 * sent, so a merge left unsettled can be settled later from the journal.
 *
 * <h2>Recovery</h2>
 * The swap is re-sent with the same inputs and outputs only while the mint's
 * answer is not conclusive. A refused or consumed swap is checked against the
 * mint's proof states and restore records before anything is recorded.
 *
 * <p>The journal row is closed when the outcome is settled: outputs recorded,
 * a partial signing recorded with all inputs spent, inputs spent elsewhere
 * retired, or a refusal abandoned. Anything else is held with its journal row
 * left open.
 */
@Slf4j
@RequiredArgsConstructor
final class ChunkMerger {

    /** How long the chunk's proofs stay claimed for a merge. */
    static final Duration CLAIM_HOLD = Duration.ofMinutes(2);

    /**
     * State strings compared against what wallet.mintStates reports for each input; SPENT is
     * matched ignoring case, while PENDING is matched exactly by containsValue.
     */
    private static final String SPENT = "SPENT";
    private static final String PENDING = "PENDING";

    /** The slice of the wallet the merger needs. */
    interface Wallet {
        String activeKeysetId(String mintUrl, String unit);
        InputFees inputFees(String mintUrl);
        Map<Integer, byte[]> keysetKeys(String mintUrl, String keysetId);
        List<Proof<?>> swapInputs(List<ProofRecord> inputs);
        /**
         * Expected to map each input's id to its state at the mint; consultMintRecords holds the
         * merge when any id is missing from the map.
         */
        Map<Long, String> mintStates(String mintUrl, List<ProofRecord> inputs);
        /**
         * Called by record only after the outputs are stored and the inputs marked spent.
         */
        void merged(String mintUrl, String unit,
                    List<ProofRecord> inputs, List<NewProof> outputs);
    }

    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final ProofRepository proofs;
    private final MergeJournalRepository journal;
    private final Wallet wallet;
    /**
     * replayAttempts bounds the send loop for merge and replayBackoff spaces its retries;
     * settlePending ignores replayAttempts and passes a single attempt.
     */
    private final ChunkMergeLimits limits;

    /**
     * Used by plan to turn the net total into output amounts, drawn from the active keyset's key
     * amounts.
     */
    private final SplittingService splitting = new SplittingService();

    /**
     * Merges one chunk and {@link MergeResult settles} what happened to it;
     * every outcome other than a recorded merge raises an exception here.
     */
    void merge(String mintUrl, String unit, List<ProofRecord> chunk) {
        // The reservation id is both the owner of the claim and the key of the journal row for
        // this merge.
        String reservationId = "merge-" + UUID.randomUUID();
        // Claiming comes before planning, so a conflicting claim fails here with nothing planned
        // or journaled.
        claim(reservationId, chunk);
        MergePlan plan;
        try {
            plan = plan(reservationId, mintUrl, unit, chunk);
            // Journaling precedes the send, so a crash after the request goes out still leaves a
            // row that settlePending can pick up; the chunk size is stored alongside the plan.
            journal.record(reservationId, mintUrl, unit, plan.toJson(), chunk.size());
        } catch (RuntimeException nothingSent) {
            // Planning or journaling failed before any swap was sent.
            try {
                // Reached whether planning or journaling failed, so close runs even when no row
                // was recorded.
                journal.close(reservationId);
            } catch (RuntimeException closeFailed) {
                // A failed close is attached to the original error instead of replacing it, so the
                // caller still sees why planning or journaling failed.
                nothingSent.addSuppressed(closeFailed);
            }
            throw nothingSent;
        }
        // With the default limits the swap is tried up to 3 times, pausing 500 ms before the
        // second try and 1000 ms before the third, before the answer counts as unknown.
        settle(plan, limits.replayAttempts()).throwUnlessRecorded();
    }

    /**
     * Settles the merges still open in the journal for this mint and unit:
     * re-sends what the mint never answered, reconciles what it did.
     */
    void settlePending(String mintUrl, String unit) {
        List<MergeJournalRepository.Pending> open;
        try {
            // Only rows for this mint and unit are read; pending merges for other mints wait for
            // their own call.
            open = journal.pending(mintUrl, unit);
        } catch (RuntimeException unavailable) {
            // Logged only; the next call tries again.
            log.error("chunk_merger journal_unavailable cause={}", unavailable.toString());
            return;
        }
        // Rows are settled one by one, and a failure on one row is logged without stopping the
        // loop.
        for (MergeJournalRepository.Pending pending : open) {
            try {
                // Rebuilding the plan brings back the original blinded outputs, so a replay asks
                // the mint for exactly the signatures first requested. The MergeResult is not
                // thrown here, so an unresolved replay is only logged by hold and its row stays
                // open.
                MergePlan plan = MergePlan.fromJson(journal.decrypt(pending));
                log.warn("chunk_merger settling_journaled_merge reservation={} inputs={} value={}",
                        plan.reservationId(), plan.inputs().size(), plan.inputTotal());
                // A single attempt; anything still unsettled stays journaled.
                settle(plan, 1);
            } catch (RuntimeException unreadable) {
                // The row stays open, so the same row is tried again on every later settlePending
                // call.
                log.error("[alert] chunk_merger journaled_merge_unreadable reservation={}"
                                + " cause={} impact=inputs_pinned_until_an_operator_settles_it",
                        pending.reservationId(), unreadable.toString());
            }
        }
    }

    private void claim(String reservationId, List<ProofRecord> chunk) {
        List<Long> ids = chunk.stream().map(ProofRecord::id).toList();
        int claimed = proofs.claimProofs(ids, reservationId, CLAIM_HOLD);
        // The claim is all-or-nothing: if any proof is held elsewhere, whatever this reservation
        // did claim is released before failing.
        if (claimed != ids.size()) {
            proofs.releaseProofs(reservationId);
            throw new IllegalStateException(
                    "proofs to merge were claimed by a concurrent request: claimed "
                            + claimed + " of " + ids.size());
        }
    }

    private MergePlan plan(String reservationId, String mintUrl, String unit, List<ProofRecord> chunk) {
        // Outputs target the mint's current keyset for this unit, not necessarily the keysets the
        // inputs came from.
        String keysetId = wallet.activeKeysetId(mintUrl, unit);
        // Input fees come out of the merged value.
        long fee = wallet.inputFees(mintUrl)
                .feeFor(chunk.stream().map(ProofRecord::keysetId).toList());
        // Example: inputs of 8, 4 and 2 with a fee of 1 give a total of 13, which is then split
        // into output amounts; a total of 0 or less stops here, before anything is journaled.
        long total = chunk.stream().mapToLong(ProofRecord::amount).sum() - fee;
        if (total <= 0) {
            throw new IllegalStateException(
                    "merging these proofs would cost more in input fees (" + fee + ") than they are worth");
        }

        // The allowed amounts are the key amounts of the active keyset, so unblind later finds a
        // key for each output.
        List<Integer> denominations = splitting.split(total, wallet.keysetKeys(mintUrl, keysetId).keySet());
        List<MergePlan.Output> outputs = new ArrayList<>(denominations.size());
        for (int amount : denominations) {
            // Each denomination gets its own fresh secret and blinding factor.
            outputs.add(blindedOutput(amount));
        }
        // The fee is kept in the plan so that record and the logs can relate the outputs to the
        // inputs less the fee.
        return new MergePlan(reservationId, mintUrl, unit, keysetId,
                chunk.stream().map(MergePlan.Input::of).toList(), outputs, fee);
    }

    private MergePlan.Output blindedOutput(int amount) {
        RandomStringSecret secret = RandomStringSecret.create();
        // Index 0 is kept as the blinded message and index 1 as the blinding factor, which unblind
        // later hex-decodes.
        byte[][] blinded = crypto.blindMessage(secret.getData());
        // The secret text and blinding factor stay in the plan because a signature can only be
        // turned into a proof with both.
        return new MergePlan.Output(amount,
                PublicKey.fromBytes(blinded[0]).toString(),
                secret.toString(),
                Hex.toHexString(blinded[1]));
    }

    // === settlement =========================================================

    private MergeResult settle(MergePlan plan, int attempts) {
        try {
            MintAnswer answer = send(plan, attempts);
            // SIGNED carries a signature for every output. REFUSED and CONSUMED are conclusive
            // errors that still need the mint's records to show what happened. UNKNOWN means every
            // attempt was inconclusive.
            return switch (answer.kind()) {
                case SIGNED -> recordOrHold(plan, answer.signatures());
                case REFUSED, CONSUMED -> consultMintRecords(plan, answer);
                case UNKNOWN -> hold(plan, answer.failure());
            };
        } catch (RuntimeException unexpected) {
            // Whether the request reached the mint is unknown, so hold.
            return hold(plan, unexpected);
        }
    }

    private MintAnswer send(MergePlan plan, int attempts) {
        // The request is built once and re-sent unchanged, so each retry offers the mint the same
        // inputs and blinded outputs.
        PostSwapRequest<?> request = request(plan);
        RuntimeException last = null;
        // The loop returns on the first success or conclusive failure; only inconclusive failures
        // use up further attempts.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            pauseBefore(attempt);
            try {
                // byIndex throws when the signature count differs from the output count, and that
                // exception is classified by SwapOutcome like any other swap failure.
                return MintAnswer.signed(byIndex(plan, mintApi.swap(plan.mintUrl(), request).getBlindSignatures()));
            } catch (RuntimeException failure) {
                SwapOutcome outcome = SwapOutcome.of(failure);
                log.warn("chunk_merger swap_failed reservation={} attempt={} outcome={} cause={}",
                        plan.reservationId(), attempt, outcome, failure.toString());
                if (outcome.isConclusive()) {
                    return MintAnswer.conclusive(outcome, failure);
                }
                last = failure;
            }
        }
        // Reached only after every attempt failed inconclusively; attempts is at least 1 from both
        // callers, so last holds the final failure.
        return MintAnswer.unknown(last);
    }

    private MergeResult consultMintRecords(MergePlan plan, MintAnswer answer) {
        List<ProofRecord> inputs = plan.inputRecords();
        Map<Long, String> states = wallet.mintStates(plan.mintUrl(), inputs);
        // Every input needs a definite state: a missing entry or a PENDING one may mean the swap
        // is still in flight, so nothing is recorded.
        if (states.size() != inputs.size() || states.containsValue(PENDING)) {
            return hold(plan, new IllegalStateException(
                    "the mint reports the merge inputs pending or did not answer for all of them"));
        }

        // Restore is asked only once every input has a definite state.
        Map<Integer, BlindSignature> restored = restore(plan);
        // A full restore is handled like a direct answer and goes through the same value check in
        // record.
        if (restored.size() == plan.outputs().size()) {
            log.warn("chunk_merger outputs_restored reservation={} outputs={}",
                    plan.reservationId(), restored.size());
            // The mint signed every output: record them.
            return recordOrHold(plan, restored);
        }
        List<ProofRecord> spent = inputs.stream()
                .filter(input -> SPENT.equalsIgnoreCase(states.get(input.id())))
                .toList();
        // Example: with 4 outputs, 2 restored and every input SPENT, the two signed outputs are
        // recorded through recordPartial; with any input unspent, the merge is held.
        if (!restored.isEmpty()) {
            // Only some outputs were signed: record them if every input is
            // spent, otherwise hold for an operator.
            return spent.size() == inputs.size()
                    ? recordPartial(plan, restored)
                    : hold(plan, new IllegalStateException(
                            "[alert] the mint signed part of the merge but not all its inputs are spent;"
                                    + " an operator must settle it"));
        }
        // No output was signed but some inputs are spent, which means another swap consumed them,
        // so only those are retired and the row is closed.
        if (!spent.isEmpty()) {
            return retireAndRelease(plan, spent);
        }
        // A refusal with no input spent and no output signed means the swap moved no value.
        if (answer.kind() == MintAnswer.Kind.REFUSED) {
            return abandon(plan, "the mint refused the merge swap");
        }
        return hold(plan, new IllegalStateException(
                "[alert] the mint reports the merge consumed but its inputs unspent and no output signed;"
                        + " an operator must settle it"));
    }

    // === restore ============================================================

    /**
     * Asks the mint (NUT-09) whether it signed this merge's outputs. Answers
     * are matched to the sent positions by the blinded message itself, so
     * neither unrelated entries nor positional drift in a response can move
     * a signature to another output.
     */
    private Map<Integer, BlindSignature> restore(MergePlan plan) {
        // The request is rebuilt from the plan so that restore asks about the same blinded
        // messages the swap sent.
        List<BlindedMessage> outputs = request(plan).getBlindedMessages();
        PostRestoreResponse restored = mintApi.restore(plan.mintUrl(), new PostRestoreRequest(outputs));
        // A missing list is read as empty, so a mint that restored nothing yields an empty map.
        List<BlindedMessage> found =
                restored.getBlindedMessages() == null ? List.of() : restored.getBlindedMessages();
        List<BlindSignature> signatures =
                restored.getBlindSignatures() == null ? List.of() : restored.getBlindSignatures();
        // Messages and signatures are paired by position within the response, so lists of unequal
        // length leave no pairing to trust.
        if (found.size() != signatures.size()) {
            throw new IllegalStateException("the mint restored " + found.size()
                    + " outputs with " + signatures.size() + " signatures");
        }
        // Keyed by the text of each blinded message; entries for messages this merge never sent
        // are simply never looked up.
        Map<String, BlindSignature> byBlindedMessage = new HashMap<>();
        for (int i = 0; i < found.size(); i++) {
            byBlindedMessage.put(found.get(i).getBlindedMessage().toString(), signatures.get(i));
        }
        // TreeMap keeps the output order, so record unblinds and stores outputs in the order they
        // were sent.
        Map<Integer, BlindSignature> byIndex = new TreeMap<>();
        for (int i = 0; i < outputs.size(); i++) {
            BlindSignature signature = byBlindedMessage.get(outputs.get(i).getBlindedMessage().toString());
            if (signature != null) {
                byIndex.put(i, signature);
            }
        }
        return byIndex;
    }

    // === recording ==========================================================

    private static Map<Integer, BlindSignature> byIndex(MergePlan plan, List<BlindSignature> signatures) {
        // A direct swap answer must cover every output; a short or null list is rejected here
        // rather than treated as a partial signing.
        if (signatures == null || signatures.size() != plan.outputs().size()) {
            throw new IllegalStateException("the mint returned "
                    + (signatures == null ? 0 : signatures.size())
                    + " signatures for " + plan.outputs().size() + " merge outputs");
        }
        Map<Integer, BlindSignature> byIndex = new TreeMap<>();
        for (int i = 0; i < signatures.size(); i++) {
            byIndex.put(i, signatures.get(i));
        }
        return byIndex;
    }

    private MergeResult recordOrHold(MergePlan plan, Map<Integer, BlindSignature> signed) {
        try {
            // complete is true, so a produced value that differs from the plan's output total
            // throws and the merge is held.
            record(plan, signed, true);
        } catch (RuntimeException recordingFailed) {
            return hold(plan, recordingFailed);
        }
        // The row closes only after record returns, so a crash between the two leaves a row that
        // settlePending will settle again.
        journal.close(plan.reservationId());
        return MergeResult.RECORDED;
    }

    private MergeResult recordPartial(MergePlan plan, Map<Integer, BlindSignature> signed) {
        // complete is false, so a short total is accepted. An exception from record here reaches
        // the catch in settle and becomes a hold with the row still open.
        long recovered = record(plan, signed, false);
        journal.close(plan.reservationId());
        // Example: outputs of 8, 4 and 1 with only the 8 and the 1 signed give 9 recovered and 4
        // lost.
        long lost = plan.outputTotal() - recovered;
        log.error("chunk_merger merge_partially_signed reservation={} signed={} of={} recovered={} lost={}",
                plan.reservationId(), signed.size(), plan.outputs().size(), recovered, lost);
        return MergeResult.settledShort("the mint signed only " + signed.size() + " of "
                + plan.outputs().size() + " merge outputs; " + recovered
                + " recovered and " + lost + " lost at the mint");
    }

    /** Stores what the mint signed for, then marks the inputs spent. */
    private long record(MergePlan plan, Map<Integer, BlindSignature> signed, boolean complete) {
        // Keys are fetched for the plan's keyset, the one the outputs were blinded for.
        Map<Integer, byte[]> keys = wallet.keysetKeys(plan.mintUrl(), plan.keysetId());
        List<NewProof> outputs = new ArrayList<>(signed.size());
        // Iterates the signatures in index order and picks each output by its sent position.
        signed.forEach((index, signature) ->
                outputs.add(unblind(plan.keysetId(), plan.outputs().get(index), signature, keys)));

        long produced = outputs.stream().mapToLong(NewProof::amount).sum();
        // For a complete merge the produced sum must equal the plan's output total; any difference
        // throws before anything is stored.
        if (complete && produced != plan.outputTotal()) {
            throw new IllegalStateException("merge would change value: consumed " + plan.inputTotal()
                    + " less input fee " + plan.inputFee() + " produced " + produced);
        }
        // Outputs are stored before the inputs are marked spent, so an interruption between the
        // two leaves both sets stored rather than neither.
        proofs.storeProofsIfNotExist(plan.mintUrl(), plan.unit(), outputs);
        List<ProofRecord> inputs = plan.inputRecords();
        proofs.markProofsAsSpent(inputs);
        // The wallet is notified last, once the store reflects the merge.
        wallet.merged(plan.mintUrl(), plan.unit(), inputs, outputs);
        log.info("chunk_merger chunk_merged reservation={} inputs={} outputs={} value={}",
                plan.reservationId(), inputs.size(), outputs.size(), produced);
        return produced;
    }

    private NewProof unblind(String keysetId, MergePlan.Output output,
                             BlindSignature signature, Map<Integer, byte[]> keys) {
        // A mint signing at the wrong amount is out of contract, not
        // something to store.
        if (signature.getAmount() != output.amount()) {
            throw new IllegalStateException("the mint signed amount " + signature.getAmount()
                    + " for an output of " + output.amount());
        }
        // The key is looked up by the output's amount, which the check above has matched to the
        // signed amount.
        byte[] key = keys.get(output.amount());
        if (key == null) {
            throw new IllegalStateException("Missing mint pubkey for amount " + output.amount());
        }
        byte[] blindingFactor = Hex.decode(output.blindingFactor());
        byte[] unblinded = crypto.unblindSignature(
                signature.getBlindedSignature().getBytes(), blindingFactor, key);
        // DLEQ parts are kept only when the mint supplied a proof; otherwise both stay null.
        byte[] dleqE = signature.hasDLEQProof() ? Hex.decode(signature.getDleq().getE()) : null;
        byte[] dleqS = signature.hasDLEQProof() ? Hex.decode(signature.getDleq().getS()) : null;
        // The secret is stored as the UTF-8 bytes of the text form kept in the plan.
        return new NewProof(output.amount(), Hex.toHexString(unblinded),
                output.secret().getBytes(StandardCharsets.UTF_8),
                keysetId, blindingFactor, dleqE, dleqS);
    }

    private MergeResult retireAndRelease(MergePlan plan, List<ProofRecord> spentElsewhere) {
        // Only the inputs the mint reports SPENT are marked spent; the other inputs are left as
        // they are.
        proofs.markProofsAsSpent(spentElsewhere);
        journal.close(plan.reservationId());
        log.warn("chunk_merger merge_inputs_spent_elsewhere reservation={} retired={} released={}",
                plan.reservationId(), spentElsewhere.size(), plan.inputs().size() - spentElsewhere.size());
        return MergeResult.abandoned(spentElsewhere.size()
                + " of the merge's inputs were already spent by another swap; they are retired"
                + " and the rest released");
    }

    private MergeResult abandon(MergePlan plan, String reason) {
        journal.close(plan.reservationId());
        log.warn("chunk_merger merge_abandoned reservation={} reason={}", plan.reservationId(), reason);
        return MergeResult.abandoned(reason + "; the chunk moved no value and its proofs are released");
    }

    private MergeResult hold(MergePlan plan, RuntimeException cause) {
        // The journal row stays open and the proofs are left untouched, so settlePending can try
        // again later.
        log.error("chunk_merger merge_unresolved reservation={} inputs={} value={} cause={}",
                plan.reservationId(), plan.inputs().size(), plan.inputTotal(), String.valueOf(cause));
        return MergeResult.unresolved(cause);
    }

    private PostSwapRequest<?> request(MergePlan plan) {
        // All outputs use the plan's keyset, parsed once for the whole request.
        KeysetId keysetId = KeysetId.fromString(plan.keysetId());
        List<BlindedMessage> outputs = plan.outputs().stream()
                .map(output -> BlindedMessage.builder()
                        .amount(output.amount())
                        .keySetId(keysetId)
                        .blindedMessage(PublicKey.fromString(output.blindedMessage()))
                        .build())
                .toList();
        return new PostSwapRequest(wallet.swapInputs(plan.inputRecords()), outputs);
    }

    private void pauseBefore(int attempt) {
        if (attempt == 1 || limits.replayBackoff().isZero()) {
            return;
        }
        try {
            // The delay grows linearly: attempt n waits the backoff times n − 1.
            Thread.sleep(limits.replayBackoff().multipliedBy(attempt - 1L).toMillis());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and goes on to the attempt without completing the pause.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What the mint answered to the merge swap: signatures for every output,
     * a refusal, a report that the inputs were consumed, or no conclusive
     * answer at all.
     */
    private record MintAnswer(Kind kind, Map<Integer, BlindSignature> signatures,
                              RuntimeException failure) {

        enum Kind { SIGNED, REFUSED, CONSUMED, UNKNOWN }

        static MintAnswer signed(Map<Integer, BlindSignature> signatures) {
            return new MintAnswer(Kind.SIGNED, signatures, null);
        }

        static MintAnswer conclusive(SwapOutcome outcome, RuntimeException failure) {
            // Any conclusive outcome other than CONSUMED is treated as a refusal.
            Kind kind = outcome == SwapOutcome.CONSUMED ? Kind.CONSUMED : Kind.REFUSED;
            // Answers that carry no signatures use an empty map, so consumers never receive a null
            // map.
            return new MintAnswer(kind, Map.of(), failure);
        }

        static MintAnswer unknown(RuntimeException failure) {
            return new MintAnswer(Kind.UNKNOWN, Map.of(), failure);
        }
    }

    /**
     * How a merge settled, as far as this wallet could establish with the
     * mint. Only {@link #RECORDED} lets the spend proceed.
     */
    private record MergeResult(Outcome outcome, String reason, RuntimeException cause) {

        enum Outcome { RECORDED, SETTLED_SHORT, ABANDONED, UNRESOLVED }

        static final MergeResult RECORDED =
                new MergeResult(Outcome.RECORDED, null, null);

        static MergeResult settledShort(String reason) {
            return new MergeResult(Outcome.SETTLED_SHORT, reason, null);
        }

        static MergeResult abandoned(String reason) {
            return new MergeResult(Outcome.ABANDONED, reason, null);
        }

        static MergeResult unresolved(RuntimeException cause) {
            return new MergeResult(Outcome.UNRESOLVED, null, cause);
        }

        /** Throws unless the merge was recorded. */
        void throwUnlessRecorded() {
            // SETTLED_SHORT and ABANDONED raise a plain IllegalStateException, while UNRESOLVED
            // raises its own exception type carrying the cause, so callers can tell a merge still
            // open from one that is finished.
            switch (outcome) {
                case SETTLED_SHORT, ABANDONED -> throw new IllegalStateException(
                        "merging proofs before the spend failed: " + reason);
                case UNRESOLVED -> throw new UnresolvedChunkMergeException(
                        "merging proofs before the spend failed: the outcome of a merge swap could"
                                + " not be settled with the mint. Its proofs stay pinned and the"
                                + " merge stays journaled until it is settled.",
                        cause);
                case RECORDED -> {}
            }
        }
    }
}
