package xyz.lanlevio.wallet.core.recovery;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.db.ProofRepository;
import xyz.lanlevio.wallet.core.ports.PendingOutput;
import xyz.lanlevio.wallet.core.ports.PendingOutputBatch;
import xyz.lanlevio.wallet.core.ports.PendingOutputStore;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.transaction.TransactionContext;

/**
 * The recovery that keeps signed outputs from being lost.
 *
 * <p>It restores the outputs of a mint call that failed, and recovers the
 * pending batches a dead process left behind.
 *
 * <p>A {@link PendingOutputBatch} is written before the mint is called and
 * closed once its outputs are stored or delivered, so a signed output
 * cannot be written off before recovery has had its chance.
 *
 * <p>Rules:
 * <ul>
 *   <li>Only outputs the mint did not sign, or batches whose answer stayed
 *       unusable for every attempt, are abandoned, and abandoned batches are
 *       kept for an operator.</li>
 *   <li>A failure recording proofs, or a mint that gave no answer, counts
 *       no attempt and leaves the batch pending.</li>
 *   <li>One recovery owns a batch at a time through a leased claim; a
 *       recovery that lost its claim settles nothing.</li>
 * </ul>
 */
@Slf4j
public final class OutputRecovery {

    /** Recovery runs a batch gets before its unsigned outputs are abandoned. */
    public static final int MAX_RECOVERY_ATTEMPTS = 5;

    /** Younger than this, a pending batch may still belong to a live operation. */
    public static final Duration IN_FLIGHT_GRACE = Duration.ofMinutes(5);

    /** How long a claimed batch stays unavailable to other recoveries. */
    public static final Duration CLAIM_LEASE = Duration.ofMinutes(2);

    /** Appended to a batch id to name the batch of its abandoned, unsigned outputs. */
    private static final String UNSIGNED_SUFFIX = "-unsigned";

    private static final int HTTP_SERVER_ERROR = 500;
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    /** Mint error codes that mean the mint could not answer. */
    private static final Set<Integer> MINT_UNAVAILABLE_CODES = Set.of(90006, 90008);

    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final ProofRepository proofs;
    private final PendingOutputStore store;
    private final DataSource dataSource;
    private final Clock clock;

    public OutputRecovery(MintApi mintApi, CryptoAdapter crypto, ProofRepository proofs,
                          PendingOutputStore store, DataSource dataSource) {
        this(mintApi, crypto, proofs, store, dataSource, Clock.systemUTC());
    }

    OutputRecovery(MintApi mintApi, CryptoAdapter crypto, ProofRepository proofs,
                   PendingOutputStore store, DataSource dataSource, Clock clock) {
        this.mintApi = Objects.requireNonNull(mintApi, "mintApi");
        this.crypto = crypto;
        this.proofs = Objects.requireNonNull(proofs, "proofs");
        this.store = Objects.requireNonNull(store, "store");
        this.dataSource = dataSource;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** The store the pending batches are kept in. */
    public PendingOutputStore store() {
        return store;
    }

    /**
     * Builds a pending output from a mint blinded message and the secret
     * material it was built from. The unblinding factor is not part of the
     * mint's message, hence the separate argument.
     */
    public static PendingOutput output(BlindedMessage message, String secret, byte[] blindingFactor,
                                       PendingOutput.Destination destination) {
        return new PendingOutput(
                message.getAmount(),
                message.getKeySetId().toString(),
                message.getBlindedMessage().toString(),
                secret,
                Hex.toHexString(blindingFactor),
                destination);
    }

    /**
     * Builds recoverable outputs from the secret manager's material: each
     * secret and blinding factor is the exact value the blinded message was
     * built from, so a recovered signature unblinds to the stored secret.
     * Every output is the wallet's own.
     */
    public static List<PendingOutput> walletOutputs(List<BlindedMessage> messages, List<?> secrets,
                                                    List<byte[]> blindingFactors) {
        List<PendingOutput> outputs = new ArrayList<>(messages.size());
        // The lists are matched by index, so all three must be the same length and in the same
        // order.
        for (int i = 0; i < messages.size(); i++) {
            outputs.add(output(messages.get(i), secrets.get(i).toString(),
                    blindingFactors.get(i), PendingOutput.Destination.WALLET));
        }
        return outputs;
    }

    /**
     * As {@link #walletOutputs}, but for outputs whose secrets are caller
     * supplied, giving each pending output its {@code CALLER} destination.
     * Raw secrets are decoded as UTF-8 to the string their blinded message
     * was built from.
     */
    public static List<PendingOutput> callerOutputs(List<BlindedMessage> messages, List<byte[]> secrets,
                                                    List<byte[]> blindingFactors) {
        List<PendingOutput> outputs = new ArrayList<>(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            outputs.add(output(messages.get(i),
                    new String(secrets.get(i), StandardCharsets.UTF_8),
                    blindingFactors.get(i), PendingOutput.Destination.CALLER));
        }
        return outputs;
    }

    /**
     * Records the intent before anything reaches the mint, so the batch is
     * stored by the time {@link #send} is called.
     */
    public PendingOutputBatch open(String mintUrl, String unit, PendingOutputBatch.Operation operation,
                                   List<Long> inputProofIds, List<PendingOutput> outputs) {
        return open(mintUrl, unit, operation, inputProofIds, outputs, null);
    }

    public PendingOutputBatch open(String mintUrl, String unit, PendingOutputBatch.Operation operation,
                                   List<Long> inputProofIds, List<PendingOutput> outputs,
                                   String correlationId) {
        // Keep only ids of stored proofs; an unsaved or absent id carries no information.
        List<Long> held = inputProofIds.stream()
                .filter(id -> id != null && id > 0)
                .toList();
        PendingOutputBatch batch = new PendingOutputBatch(
                operation.name().toLowerCase() + "-" + UUID.randomUUID(),
                mintUrl, unit, operation, held, outputs, clock.instant(), 0,
                false, correlationId);
        store.insert(batch);
        log.info("output_recovery batch_opened batch={} operation={} outputs={} value={}",
                batch.batchId(), operation, outputs.size(), valueOf(outputs));
        return batch;
    }

    /**
     * Runs the mint call, and on failure consults a restore before letting
     * the error reach the caller.
     *
     * <p>The failure is rethrown unless the restore answered for every
     * output.
     */
    public List<BlindSignature> send(PendingOutputBatch batch,
                                     Supplier<List<BlindSignature>> request) {
        try {
            return request.get();
        } catch (RuntimeException failure) {
            return restoreAfterFailure(batch, failure);
        }
    }

    private List<BlindSignature> restoreAfterFailure(PendingOutputBatch batch, RuntimeException failure) {
        MintRefusal refusal = MintRefusal.of(failure);
        Map<Integer, BlindSignature> restored;
        try {
            restored = restore(batch);
        } catch (UnsupportedOperationException noRestore) {
            // Without restore, only a refused batch is known to be unsigned
            // and can be dropped; any other stays pending.
            if (refusal == MintRefusal.REFUSED) {
                store.remove(batch.batchId());
                log.info("output_recovery batch_dropped batch={} reason=refused_and_restore_unsupported cause={}",
                        batch.batchId(), failure.toString());
            }
            throw failure;
        } catch (RuntimeException restoreFailed) {
            // The recovery path must not hide the cause of the error it was
            // trying to recover from.
            failure.addSuppressed(restoreFailed);
            log.warn("output_recovery immediate_restore_failed batch={} refusal={} outcome=left_pending cause={}",
                    batch.batchId(), refusal, restoreFailed.toString());
            throw failure;
        }

        // Sizes equal only when every output index got a signature, because the map holds at most
        // one entry per output.
        if (restored.size() == batch.outputs().size()) {
            log.warn("output_recovery answer_recovered batch={} outputs={} refusal={} cause={}",
                    batch.batchId(), restored.size(), refusal, failure.toString());
            return new ArrayList<>(restored.values());
        }

        // Nothing restored while the mint refused the request or the outputs
        // were used by another request: nothing was signed for this batch,
        // so it is dropped. An unknown failure keeps the batch.
        if (restored.isEmpty() && refusal != MintRefusal.UNKNOWN) {
            store.remove(batch.batchId());
            log.info("output_recovery batch_dropped batch={} reason={} cause={}",
                    batch.batchId(),
                    refusal == MintRefusal.REFUSED ? "refused_before_signing" : "used_by_another_request",
                    failure.toString());
            throw failure;
        }

        // A part-recovered batch cannot be closed, since its unanswered
        // outputs would be lost.
        log.warn("output_recovery batch_left_pending batch={} restored={} of={} refusal={} cause={}",
                batch.batchId(), restored.size(), batch.outputs().size(), refusal, failure.toString());
        throw failure;
    }

    /**
     * Stores the recovered output's proofs and closes its batch as one unit.
     *
     * <p>Both writes run in one transaction when a {@link DataSource} was
     * provided and no transaction is already open, so a crash between them
     * cannot leave stored proofs in a batch that {@link #recoverPending}
     * would later restore again.
     *
     * @param batchId the batch whose outputs were just accepted
     * @param storeProofs the write storing the recovered proofs; must use
     *     the connection of the {@link TransactionContext}
     */
    public void storeAndClose(String batchId, Runnable storeProofs) {
        // Inside an open TransactionContext the two writes join the caller's transaction, which is
        // what makes them atomic there.
        if (dataSource == null || TransactionContext.hasConnection()) {
            // Without a data source, or inside a transaction already, the
            // writes run as they are: the proofs first, so a failed write
            // leaves the batch to be recovered.
            storeProofs.run();
            store.remove(batchId);
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            // Auto-commit is turned off so that the remove and the proof writes commit together or
            // roll back together.
            connection.setAutoCommit(false);
            try {
                TransactionContext.withConnection(connection, () -> {
                    store.remove(batchId);
                    storeProofs.run();
                    return null;
                });
                connection.commit();
            } catch (RuntimeException e) {
                // A failure in rollback is thrown as SQLException, reported as
                // IllegalStateException with the original runtime error lost.
                connection.rollback();
                throw e;
            } finally {
                // The connection's earlier auto-commit mode is put back before the connection is
                // returned to the pool.
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "storing proofs and closing their pending batch failed", e);
        }
    }

    /** Closes a batch by removing it from the store. */
    public void close(String batchId) {
        store.remove(batchId);
    }

    /**
     * Closes a batch unless its outputs were returned to the caller. Returns
     * whether it was closed.
     */
    public boolean closeForWallet(String batchId) {
        return store.closeUnlessReturned(batchId);
    }

    /**
     * Marks a batch as handed over to the caller.
     *
     * @throws IllegalStateException when the store refuses the mark because
     *     the batch's outputs are being recovered
     */
    public void handedOver(PendingOutputBatch batch) {
        // The store refuses when a recovery holds the batch, so outputs cannot go both to the
        // caller and to the wallet.
        if (!store.markHandedOver(batch.markHandedOver())) {
            throw new IllegalStateException(
                    "the outputs of batch " + batch.batchId()
                            + " are being recovered; they cannot be handed to the caller as well");
        }
    }

    /**
     * Acknowledges receipt of a handed-over batch. Returns whether the store
     * acknowledged it.
     */
    public boolean acknowledge(String batchId) {
        boolean acknowledged = store.acknowledge(batchId);
        log.info("output_recovery batch_acknowledged batch={} acknowledged={}", batchId, acknowledged);
        return acknowledged;
    }

    /**
     * The batch job: recovers and closes the mint's pending batches that are
     * older than {@code minimumAge}.
     */
    public OutputRecoveryReport recoverPending(String mintUrl, Duration minimumAge) {
        Instant cutoff = clock.instant().minus(minimumAge);
        long toWallet = 0;
        List<OutputRecoveryReport.RecoveredOutputs> forCaller = new ArrayList<>();
        int stillPending = 0;
        int abandoned = 0;

        for (PendingOutputBatch listed : store.listPending(mintUrl)) {
            // A batch exactly at the cutoff is old enough; only one created after it is skipped.
            if (listed.createdAt().isAfter(cutoff)) {
                // Too young to be an operation that has died.
                stillPending++;
                continue;
            }
            // Each run uses a fresh token, so a store write made under this claim is rejected once
            // the lease has passed to another recovery.
            String token = UUID.randomUUID().toString();

            Optional<PendingOutputBatch> claimed = claim(listed.batchId(), token);
            if (claimed.isEmpty()) {
                continue;
            }
            PendingOutputBatch batch = claimed.get();
            try {
                // recoverBatch stores proofs before settle writes the batch, so a claim lost in
                // settle can leave stored proofs on a pending batch; storeProofsIfNotExist keeps
                // the next run from storing them twice.
                BatchOutcome outcome = recoverBatch(batch, token);
                toWallet += outcome.toWallet();
                outcome.forCaller().ifPresent(forCaller::add);
                stillPending += outcome.stillPending() ? 1 : 0;
                abandoned += outcome.abandoned() ? 1 : 0;
            } catch (UnusableAnswer unusable) {
                // The mint answered but the answer could not be used; this
                // counts an attempt.
                boolean gaveUp = countUnusableAnswer(batch, token, unusable);
                stillPending += gaveUp ? 0 : 1;
                abandoned += gaveUp ? 1 : 0;
            } catch (LostClaim lost) {
                // Another recovery took the claim, so this one settles
                // nothing and counts no attempt.
                log.warn("output_recovery batch_skipped batch={} reason=claim_lost_before_{}",
                        batch.batchId(), lost.getMessage());
            } catch (RuntimeException unsettled) {
                // A failed write may have part-applied, so the next run is the
                // retry. Counting an attempt here would let a transient fault
                // strand a signed output.
                stillPending++;
                log.error("output_recovery batch_unsettled batch={} outcome=left_pending attempt_counted=false cause={}",
                        batch.batchId(), unsettled.toString());
            } finally {
                // The claim covers the batch only while one is working on it;
                // holding it would keep the batch out of every other run.
                store.release(batch.batchId(), token);
            }
        }

        return new OutputRecoveryReport(toWallet, forCaller, stillPending, abandoned);
    }

    private Optional<PendingOutputBatch> claim(String batchId, String token) {
        if (!store.claim(batchId, token, CLAIM_LEASE)) {
            log.info("output_recovery batch_skipped batch={} reason=claimed_elsewhere_or_settled",
                    batchId);
            return Optional.empty();
        }
        Optional<PendingOutputBatch> current = store.find(batchId);
        // The batch was settled between listing and claiming; the claim is released here because
        // the finally block below never runs for it.
        if (current.isEmpty()) {
            store.release(batchId, token);
        }
        return current;
    }

    /**
     * Counts an attempt for a mint answer the recovery could not use and
     * reports whether that abandoned the batch.
     */
    private boolean countUnusableAnswer(PendingOutputBatch batch, String token, UnusableAnswer unusable) {
        PendingOutputBatch retried = batch.withOneMoreAttempt();
        // With attempts at 4, this increment reaches 5 and abandons the batch rather than writing
        // it back.
        if (retried.attempts() < MAX_RECOVERY_ATTEMPTS) {
            // A false result means the claim was lost; the batch stays pending under the other
            // recovery and the attempt goes uncounted.
            boolean counted = store.update(retried, token);
            log.error("output_recovery batch_unsettled batch={} outcome=left_pending attempt_counted={} attempts={} cause={}",
                    batch.batchId(), counted, retried.attempts(), unusable.getCause().toString());
            return false;
        }
        // A lost claim here means another recovery now owns the batch, so this run reports it
        // pending instead of abandoned.
        if (!store.abandon(batch.batchId(), token)) {
            log.warn("output_recovery batch_skipped batch={} reason=claim_lost_before_abandon",
                    batch.batchId());
            return false;
        }
        log.error("[alert] output_recovery batch_abandoned batch={} operation={} outputs={} value={} attempts={} reason=the_mint_answer_was_unusable impact=kept_for_an_operator_not_retried cause={}",
                batch.batchId(), batch.operation(), batch.outputs().size(), valueOf(batch.outputs()),
                retried.attempts(), unusable.getCause().toString());
        return true;
    }

    /**
     * Turns failures caused by the mint's answer into {@link UnusableAnswer};
     * failures that mean the mint gave no answer pass through unchanged.
     */
    private static <T> T fromAnswer(Supplier<T> step) {
        try {
            return step.get();
        } catch (MintApiException failure) {
            // Server errors, rate limiting and the unavailable codes are rethrown unchanged, so
            // they fall to the uncounted path in recoverPending.
            if (isNotAnAnswer(failure)) {
                throw failure;
            }
            throw new UnusableAnswer(failure);
        } catch (UnsupportedOperationException noRestore) {
            // A missing restore is not a fault of the answer.
            throw noRestore;
        } catch (RuntimeException failure) {
            throw new UnusableAnswer(failure);
        }
    }

    /**
     * Whether the failure means the mint gave no answer: no mint error code,
     * a server error, rate limiting, or a mint that is unavailable.
     */
    private static boolean isNotAnAnswer(MintApiException failure) {
        int status = failure.getHttpStatusCode();
        // Without a mint error code, the failure counts as no answer even when the HTTP status is
        // a 4xx.
        return failure.getMintErrorCode().isEmpty()
                || status >= HTTP_SERVER_ERROR
                || status == HTTP_TOO_MANY_REQUESTS
                || MINT_UNAVAILABLE_CODES.contains(failure.getMintErrorCode().getAsInt());
    }

    /**
     * The cause's message is reused, so a log that prints this exception shows the mint's original
     * error.
     */
    private static final class UnusableAnswer extends RuntimeException {
        UnusableAnswer(RuntimeException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Recovers what it can of one batch. Proofs are stored and their inputs
     * retired before the remaining outputs are rewritten.
     */
    private BatchOutcome recoverBatch(PendingOutputBatch batch, String token) {
        // Restore runs before the keyset fetch, so a mint that cannot restore fails here before
        // any keys are fetched or anything is written.
        Map<Integer, BlindSignature> signed = fromAnswer(() -> restore(batch));
        Map<Integer, byte[]> keys = fromAnswer(() -> keysByKeyset(batch));

        List<NewProof> forWallet = new ArrayList<>();
        List<ProofRecord> forCaller = new ArrayList<>();
        List<PendingOutput> kept = new ArrayList<>();
        List<PendingOutput> unsigned = new ArrayList<>();
        for (int i = 0; i < batch.outputs().size(); i++) {
            PendingOutput output = batch.outputs().get(i);
            BlindSignature signature = signed.get(i);
            if (signature == null) {
                unsigned.add(output);
                continue;
            }
            // An unblind or verify failure becomes UnusableAnswer before anything is written, so
            // the whole batch stays as it was for this run.
            NewProof proof = fromAnswer(() -> unblind(output, signature, keys));
            // Outputs of a handed-over batch, and CALLER outputs, go to the
            // caller instead of the wallet and stay in the batch.
            if (belongsToCaller(batch, output)) {
                // Caller outputs stay in the batch after recovery, so a caller that has not yet
                // collected them can still find them there.
                forCaller.add(toRecord(batch, proof));
                kept.add(output);
            } else {
                forWallet.add(proof);
            }
        }

        // Inputs are retired only when the mint signed at least one output; with nothing signed
        // the inputs may still be unspent and stay usable.
        long toWallet = record(batch, forWallet, !signed.isEmpty());
        return settle(batch, token, kept, unsigned, forCaller, toWallet);
    }

    /** Stores the wallet's recovered proofs and retires the batch's inputs. */
    private long record(PendingOutputBatch batch, List<NewProof> forWallet, boolean anySigned) {
        long value = forWallet.stream().mapToLong(NewProof::amount).sum();
        if (!forWallet.isEmpty()) {
            proofs.storeProofsIfNotExist(batch.mintUrl(), batch.unit(), forWallet);
        }
        if (anySigned && !batch.inputProofIds().isEmpty()) {
            proofs.markProofIdsAsSpent(batch.inputProofIds());
        }
        if (value > 0) {
            log.warn("output_recovery outputs_recovered batch={} operation={} proofs={} value={}",
                    batch.batchId(), batch.operation(), forWallet.size(), value);
        }
        return value;
    }

    /** Closes or rewrites the batch now the proofs are stored. */
    private BatchOutcome settle(PendingOutputBatch batch, String token, List<PendingOutput> kept,
                                List<PendingOutput> unsigned, List<ProofRecord> forCaller, long toWallet) {
        Optional<OutputRecoveryReport.RecoveredOutputs> callerPart = forCaller.isEmpty()
                ? Optional.empty()
                : Optional.of(new OutputRecoveryReport.RecoveredOutputs(batch.batchId(),
                        batch.operation(), batch.mintUrl(), batch.unit(), forCaller,
                        batch.correlationId()));

        if (unsigned.isEmpty()) {
            // Every output was signed: only the caller's outputs stay.
            keepOnlyForCaller(batch, token, kept);
            return new BatchOutcome(toWallet, callerPart, false, false);
        }
        PendingOutputBatch retried = batch.withOneMoreAttempt();
        if (retried.attempts() < MAX_RECOVERY_ATTEMPTS) {
            // Caller outputs come first, so the indexes used by the next restore refer to this new
            // order and not to the original one.
            List<PendingOutput> remaining = new ArrayList<>(kept);
            remaining.addAll(unsigned);
            // A batch that holds caller outputs is marked as returned to the caller.
            write(retried.withOutputs(remaining), token, !kept.isEmpty());
            return new BatchOutcome(toWallet, callerPart, true, false);
        }
        // The kept outputs are written before the unsigned ones are moved out, so the abandoned
        // copy never holds an output the caller still needs.
        keepOnlyForCaller(batch, token, kept);
        // The abandoned batch keeps the attempt count that reached the limit, so an operator can
        // see how many runs failed.
        abandonUnsigned(retried, unsigned);
        // A batch counts as still pending only when caller outputs remain in it.
        return new BatchOutcome(toWallet, callerPart, !kept.isEmpty(), true);
    }

    /**
     * Rewrites the batch to keep only its outputs for the caller, marked as
     * returned to the caller, or removes it when there are none.
     */
    private void keepOnlyForCaller(PendingOutputBatch batch, String token, List<PendingOutput> kept) {
        // Nothing is left for the caller, so the batch is removed, but only under this run's
        // claim.
        if (kept.isEmpty()) {
            if (!store.removeClaimed(batch.batchId(), token)) {
                throw new LostClaim("remove");
            }
        } else {
            write(batch.withOutputs(kept), token, true);
        }
    }

    /**
     * Writes the batch only while this run still holds its claim. A rejected
     * write means another recovery holds the batch, so this one stops.
     */
    private void write(PendingOutputBatch batch, String token, boolean returningToCaller) {
        if (returningToCaller) {
            if (!store.returnToCaller(batch, token)) {
                throw new LostClaim("return_to_caller");
            }
        } else if (!store.update(batch, token)) {
            throw new LostClaim("update");
        }
    }

    /** A claimed batch whose claim was lost before the named step. */
    private static final class LostClaim extends RuntimeException {
        LostClaim(String step) {
            // No stack trace and no suppression: this is control flow that recoverPending catches
            // and logs by step name only.
            super(step, null, false, false);
        }
    }

    /** Whether a recovered output's proofs belong to the caller, not the wallet ledger. */
    private static boolean belongsToCaller(PendingOutputBatch batch, PendingOutput output) {
        return batch.handedOver() || output.destination() == PendingOutput.Destination.CALLER;
    }

    /** Stores the unsigned outputs as an abandoned batch kept for an operator. */
    private void abandonUnsigned(PendingOutputBatch batch, List<PendingOutput> unsigned) {
        String abandonedId = batch.batchId() + UNSIGNED_SUFFIX;
        // The abandoned batch keeps the handed-over flag and correlation id
        // of the batch it came from.
        store.insertAbandoned(new PendingOutputBatch(abandonedId, batch.mintUrl(),
                batch.unit(), batch.operation(), batch.inputProofIds(), unsigned,
                batch.createdAt(), batch.attempts(), batch.handedOver(),
                batch.correlationId()));
        log.error("[alert] output_recovery outputs_abandoned batch={} operation={} outputs={} value={} attempts={} reason=the_mint_never_signed_them impact=kept_for_an_operator_not_retried",
                abandonedId, batch.operation(), unsigned.size(), valueOf(unsigned), batch.attempts());
    }

    private Map<Integer, BlindSignature> restore(PendingOutputBatch batch) {
        List<BlindedMessage> outputs = batch.outputs().stream()
                .map(OutputRecovery::blindedMessage)
                .toList();
        PostRestoreResponse restored = mintApi.restore(batch.mintUrl(), new PostRestoreRequest(outputs));

        List<BlindedMessage> found = restored != null && restored.getBlindedMessages() != null
                ? restored.getBlindedMessages() : List.of();
        List<BlindSignature> signatures = restored != null && restored.getBlindSignatures() != null
                ? restored.getBlindSignatures() : List.of();
        // A null response or null lists count as an empty answer, which leaves every output
        // unsigned rather than failing.
        if (found.size() != signatures.size()) {
            // The arrays are meant to correspond; beyond that each signature
            // is keyed by its blinded message rather than by position.
            throw new IllegalStateException("the mint restored " + found.size()
                    + " outputs with " + signatures.size() + " signatures");
        }

        // Keyed by blinded message, not by amount: one amount may appear
        // more than once in a batch.
        Map<String, BlindSignature> byBlindedMessage = new HashMap<>();
        for (int i = 0; i < found.size(); i++) {
            // A blinded message listed twice keeps the later signature.
            byBlindedMessage.put(found.get(i).getBlindedMessage().toString(), signatures.get(i));
        }
        // A TreeMap keeps the indexes ascending, so the values handed back by send follow the
        // order of the batch's outputs.
        Map<Integer, BlindSignature> byIndex = new TreeMap<>();
        for (int i = 0; i < outputs.size(); i++) {
            BlindSignature signature = byBlindedMessage.get(outputs.get(i).getBlindedMessage().toString());
            if (signature != null) {
                // A signature for another amount or keyset than the output's
                // is refused.
                requireAmount(batch.outputs().get(i), signature);
                // A signature whose keyset id is absent passes this check; the key lookup and the
                // signature check in unblind still tie it to the output's keyset.
                requireKeyset(batch.outputs().get(i), signature);

                byIndex.put(i, signature);
            }
        }
        return byIndex;
    }

    private static void requireAmount(PendingOutput output, BlindSignature signature) {
        if (signature.getAmount() != output.amount()) {
            throw new IllegalStateException("the mint restored amount " + signature.getAmount()
                    + " for an output of " + output.amount());
        }
    }

    private static void requireKeyset(PendingOutput output, BlindSignature signature) {
        KeysetId signedWith = signature.getKeySetId();
        if (signedWith != null && !output.keysetId().equals(signedWith.toString())) {
            throw new IllegalStateException("the mint restored a signature of keyset " + signedWith
                    + " for an output of keyset " + output.keysetId());
        }
    }

    private static BlindedMessage blindedMessage(PendingOutput output) {
        return BlindedMessage.builder()
                .amount(output.amount())
                .keySetId(KeysetId.fromString(output.keysetId()))
                .blindedMessage(PublicKey.fromString(output.blindedMessage()))
                .build();
    }

    /**
     * Keys of the batch's keyset by amount, fetched once. A batch must use a
     * single keyset.
     */
    private Map<Integer, byte[]> keysByKeyset(PendingOutputBatch batch) {
        Map<String, Map<Integer, byte[]>> byKeyset = new HashMap<>();
        for (PendingOutput output : batch.outputs()) {
            // Keys are fetched once per distinct keyset; a batch with no outputs gets an empty
            // map.
            byKeyset.computeIfAbsent(output.keysetId(), id -> keysetKeys(batch.mintUrl(), id));
        }
        // This is thrown inside fromAnswer, so a batch that spans keysets counts an attempt on
        // every run and is abandoned after the limit.
        if (byKeyset.size() > 1) {
            // Failing before any write leaves every output pending for the
            // next run.
            throw new IllegalStateException("a pending batch spans " + byKeyset.size() + " keysets");
        }
        // Keys are looked up by int amount; an amount above the int range cannot match.
        return byKeyset.values().stream().findFirst().orElse(Map.of());
    }

    private Map<Integer, byte[]> keysetKeys(String mintUrl, String keysetId) {
        KeySet keyset = mintApi.keyset(mintUrl, keysetId).getKeySets().stream()
                .filter(k -> keysetId.equals(k.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Keyset not found: " + keysetId));

        Map<Integer, byte[]> keys = new HashMap<>();
        keyset.getKeys().getValues().forEach((amount, key) -> keys.put(amount.intValue(), key.toBytes()));
        return keys;
    }

    private NewProof unblind(PendingOutput output, BlindSignature signature, Map<Integer, byte[]> keys) {
        // An amount missing from the keyset fails here, before anything is unblinded or stored.
        byte[] key = keys.get(output.amount());
        if (key == null) {
            throw new IllegalStateException("Missing mint pubkey for amount " + output.amount());
        }
        // A signature we cannot verify against the key we expect is not one
        // a coordinator is allowed to store and redeem against that key.
        RestoredSignatureCheck.verify(signature, output.blindedMessage(), key);

        byte[] blindingFactor = Hex.decode(output.blindingFactor());
        byte[] unblinded = crypto.unblindSignature(
                signature.getBlindedSignature().getBytes(), blindingFactor, key);
        // Without a DLEQ proof both values are null, and the proof is stored without one.
        byte[] dleqE = signature.hasDLEQProof()
                ? RestoredSignatureCheck.hexOrNull(signature.getDleq().getE()) : null;
        byte[] dleqS = signature.hasDLEQProof()
                ? RestoredSignatureCheck.hexOrNull(signature.getDleq().getS()) : null;

        return new NewProof(output.amount(), Hex.toHexString(unblinded),
                output.secret().getBytes(StandardCharsets.UTF_8),
                output.keysetId(), blindingFactor, dleqE, dleqS);
    }

    /**
     * Builds a record for the recovered output's caller, stamped with the
     * batch's mint and unit; the row key is irrelevant because the record is
     * returned to the caller, never stored.
     */
    private static ProofRecord toRecord(PendingOutputBatch batch, NewProof proof) {
        // 0L marks a record that has not been stored.
        return new ProofRecord(0L, batch.mintUrl(), batch.unit(),
                proof.amount(), proof.cHex(), proof.secret(), proof.keysetId(),
                proof.blindingFactor(), proof.dleqE(), proof.dleqS());
    }

    private static long valueOf(List<PendingOutput> outputs) {
        return outputs.stream().mapToLong(PendingOutput::amount).sum();
    }

    private record BatchOutcome(long toWallet, Optional<OutputRecoveryReport.RecoveredOutputs> forCaller,
                                boolean stillPending, boolean abandoned) {
    }
}
