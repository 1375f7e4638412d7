package xyz.lanlevio.wallet.core;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.validation.Bolt11;
import xyz.lanlevio.wallet.core.validation.CashuUnit;
import xyz.lanlevio.wallet.core.validation.MintUrl;

/**
 * Send-side operations: lightning sends, NUT-11 P2PK spending and swaps
 * to custom secrets.
 */
public interface SendService extends BalanceService {

    /**
     * Send a lightning payment.
     *
     * @param request validated send request
     * @return SendLightningResult with status and message
     * @throws WalletOperationException if the send cannot be carried out
     */
    SendLightningResult sendLightning(SendLightningRequest request) throws WalletOperationException;

    /**
     * Prepare a NUT-11 P2PK-locked send for an external caller. Returns the
     * locked proofs plus a {@code commitAction} to run on external success
     * and a {@code cancelAction} to run on external failure.
     * @param request P2PK lock and selection request
     * @return prepared P2PK send
     */
    PreparedP2pkSend prepareP2pkSend(P2pkSendRequest request);

    /**
     * Swap {@code proofsToSpend} (held by the wallet) for a fresh set of
     * proofs whose secrets are built from {@code customSecret}.
     *
     * @param request validated swap request carrying the source proofs, target mint and unit
     * @return new proofs committed at the mint
     */
    List<ProofRecord> swapWithCustomSecret(SwapWithCustomSecretRequest request);

    /**
     * Swap {@code proofsToSpend} (held by the wallet) for a fresh set of
     * proofs locked to {@code P2PK(lockPubkeyHex)}.
     *
     * @param request validated P2PK-lock swap request carrying the source
     *                proofs, recipient pubkey, target mint and unit
     * @return the new locked proofs as ProofRecords, committed at the mint
     */
    List<ProofRecord> swapWithP2pkSecret(SwapWithP2pkSecretRequest request);

    /**
     * Rejects a spend set larger than one swap can carry: the mint accepts at
     * most 1000 inputs per request.
     */
    static void requireSwappableInOneRequest(int proofCount) {
        // 1000 is the mint's input cap for one swap. A set of exactly 1000 proofs passes.
        if (proofCount > 1000) {
            throw new IllegalArgumentException("cannot spend " + proofCount
                    + " proofs in one swap: the mint accepts at most "
                    + 1000 + " inputs per request and would reject this"
                    + " with HTTP 400. Split the spend across several swaps, and record which"
                    + " ones committed: a swap that succeeds has already burned its inputs."
                    + " See imani-wallet-lib#72.");
        }
    }

    record SwapWithP2pkSecretRequest(
            List<ProofRecord> proofsToSpend,
            @NotBlank String lockPubkeyHex,
            @MintUrl String mintUrl,
            @CashuUnit String unit
    ) {
        public SwapWithP2pkSecretRequest {
            // The list is only null-checked, not copied, so it stays shared with the caller.
            Objects.requireNonNull(proofsToSpend, "proofsToSpend");
            Objects.requireNonNull(lockPubkeyHex, "lockPubkeyHex");
            mintUrl = Objects.requireNonNull(mintUrl, "mintUrl");
            unit = Objects.requireNonNull(unit, "unit");
            // The empty check runs before the size cap, so an empty list never reaches it.
            if (proofsToSpend.isEmpty()) {
                throw new IllegalArgumentException("proofsToSpend must not be empty");
            }
            requireSwappableInOneRequest(proofsToSpend.size());
            if (lockPubkeyHex.isBlank()) {
                throw new IllegalArgumentException("lockPubkeyHex must not be blank");
            }
            // 33-byte compressed secp256k1 pubkey: optional 0x prefix,
            // 66 hex chars, prefix byte 02 or 03. Strict enough to
            // catch typos; doesn't try to validate the curve point
            // itself.
            String h = lockPubkeyHex.startsWith("0x")
                    ? lockPubkeyHex.substring(2)
                    : lockPubkeyHex;
            // For example, 02 followed by 64 hex digits passes. Case is ignored, and the value
            // keeps its 0x prefix when stored.
            if (!h.matches("(?i)^(02|03)[0-9a-f]{64}$")) {
                throw new IllegalArgumentException(
                        "lockPubkeyHex must be a 33-byte compressed secp256k1 pubkey "
                                + "(66 hex chars beginning with 02 or 03)");
            }
        }
    }

    record SwapWithCustomSecretRequest(
            List<ProofRecord> proofsToSpend,
            byte[] customSecret,
            @MintUrl String mintUrl,
            @CashuUnit String unit,
            boolean secretIsComplete,
            UnaryOperator<String> resignPerOutput
    ) {
        public SwapWithCustomSecretRequest {
            Objects.requireNonNull(proofsToSpend, "proofsToSpend");
            // The byte array is stored without a copy, so later changes by the caller show through
            // the record. Record equals compares it by reference.
            Objects.requireNonNull(customSecret, "customSecret");
            mintUrl = Objects.requireNonNull(mintUrl, "mintUrl");
            unit = Objects.requireNonNull(unit, "unit");
            if (proofsToSpend.isEmpty()) {
                throw new IllegalArgumentException("proofsToSpend must not be empty");
            }
            requireSwappableInOneRequest(proofsToSpend.size());
            // A zero-length secret is refused, but its content is not checked.
            if (customSecret.length == 0) {
                throw new IllegalArgumentException("customSecret must not be empty");
            }
        }

        // Convenience constructor: secretIsComplete=false and no per-output re-signing.
        public SwapWithCustomSecretRequest(
                List<ProofRecord> proofsToSpend,
                byte[] customSecret,
                String mintUrl,
                String unit
        ) {
            // A null resignPerOutput stands for no per-output re-signing.
            this(proofsToSpend, customSecret, mintUrl, unit, false, null);
        }

        // Convenience constructor: given secretIsComplete, no per-output re-signing.
        public SwapWithCustomSecretRequest(
                List<ProofRecord> proofsToSpend,
                byte[] customSecret,
                String mintUrl,
                String unit,
                boolean secretIsComplete
        ) {
            this(proofsToSpend, customSecret, mintUrl, unit, secretIsComplete, null);
        }
    }

    /**
     * Validated request for {@link #sendLightning(SendLightningRequest)}.
     *
     * <p>Compact-constructor validation requires a non-null unit and mint URL
     * and a non-blank BOLT11 invoice string, so callers receive an exception
     * at construction time instead of a vague downstream failure.
     */
    record SendLightningRequest(
            @Positive long amount,
            @CashuUnit String unit,
            @MintUrl String mintUrl,
            @Bolt11 @NotBlank String invoice
    ) {
        /**
         * Only null and blank are checked here. The amount and the BOLT11 format rely on bean
         * validation alone.
         */
        public SendLightningRequest {
            Objects.requireNonNull(unit, "unit");
            Objects.requireNonNull(mintUrl, "mintUrl");
            Objects.requireNonNull(invoice, "invoice");
            if (invoice.isBlank()) {
                throw new IllegalArgumentException("invoice must not be blank");
            }
        }
    }

    /**
     * Outcome of a lightning send attempt.
     */
    record SendLightningResult(SendLightningResult.LightningStatus status, String message) {

        /**
         * Enum statuses for the send lightning operation.
         */
        public enum LightningStatus {
            SUCCESS,
            QUOTE_EXPIRED,
            LIGHTNING_FAILURE,
            INVALID_CHANGE
        }

        /**
         * Returns true if the lightning send succeeded.
         *
         * @return true if status is SUCCESS
         */
        public boolean isSuccess() {
            // Every status other than SUCCESS counts as failure, including INVALID_CHANGE.
            return status == LightningStatus.SUCCESS;
        }
    }

    /**
     * Validated request for {@link #prepareP2pkSend(P2pkSendRequest)}.
     *
     * <p>{@code excludeVoucherProofs} keeps voucher proofs out of the send;
     * it is off by default.
     */
    record P2pkSendRequest(
            @Positive long amount,
            @CashuUnit String unit,
            @MintUrl String mintUrl,
            boolean excludeVoucherProofs
    ) {
        public P2pkSendRequest {
            Objects.requireNonNull(unit, "unit");
            Objects.requireNonNull(mintUrl, "mintUrl");
        }

        /**
         * A send with {@code excludeVoucherProofs} off.
         */
        public P2pkSendRequest(long amount, String unit, String mintUrl) {
            this(amount, unit, mintUrl, false);
        }
    }

    /**
     * Handle to a prepared P2PK-locked send, finished by {@link #commit()}
     * or abandoned by {@link #cancel()}.
     */
    class PreparedP2pkSend {
        private final List<ProofRecord> proofs;
        private final List<ProofRecord> changeProofs;
        private final long totalAmount;
        private final Runnable commitAction;
        // Run by commit(false). Nullable: only the 7-arg constructor supplies it.
        private final Runnable commitWithoutImportAction;
        private final Runnable cancelAction;
        // Buffered domain events for the caller to commit after the spend succeeds.
        private final List<DomainEvent> uncommittedEvents;

        /**
         * Creates a prepared P2PK send with no change proofs.
         *
         * @param proofs locked proofs ready for external transfer
         * @param totalAmount amount locked in the prepared proofs
         * @param commitAction action to run after external success
         * @param cancelAction action to run after external failure or cancellation
         */
        public PreparedP2pkSend(List<ProofRecord> proofs, long totalAmount, Runnable commitAction, Runnable cancelAction) {
            // A null commitWithoutImportAction means commit(false) on a send built this way
            // throws.
            this(proofs, Collections.emptyList(), totalAmount, commitAction, null, cancelAction, Collections.emptyList());
        }

        /**
         * Constructor with domain events, no change proofs.
         */
        public PreparedP2pkSend(
                List<ProofRecord> proofs,
                long totalAmount,
                Runnable commitAction,
                Runnable cancelAction,
                List<DomainEvent> uncommittedEvents
        ) {
            this(proofs, Collections.emptyList(), totalAmount, commitAction, null, cancelAction, uncommittedEvents);
        }

        /**
         * Canonical constructor — full context for P2PK send including change.
         *
         * @param proofs locked output proofs ready for external spending
         * @param changeProofs change proofs (null → empty list)
         * @param totalAmount amount locked in prepared output proofs
         * @param commitAction action to run after external success
         * @param commitWithoutImportAction action run by {@code commit(false)}; may be null
         * @param cancelAction action to run after external failure or cancellation
         * @param uncommittedEvents domain events from the aggregate, for external persistence
         */
        public PreparedP2pkSend(
                List<ProofRecord> proofs,
                List<ProofRecord> changeProofs,
                long totalAmount,
                Runnable commitAction,
                Runnable commitWithoutImportAction,
                Runnable cancelAction,
                List<DomainEvent> uncommittedEvents
        ) {
            // List.copyOf throws on a null proofs list or a null element, unlike changeProofs,
            // which may be null.
            this.proofs = List.copyOf(proofs);
            this.changeProofs = changeProofs != null ? List.copyOf(changeProofs) : List.of();
            this.totalAmount = totalAmount;
            // A null commit or cancel action becomes a no-op, so commit() and cancel() never throw
            // for lack of one.
            this.commitAction = commitAction != null ? commitAction : () -> {};
            // Left null on purpose. commit(false) checks for it and throws.
            this.commitWithoutImportAction = commitWithoutImportAction;
            this.cancelAction = cancelAction != null ? cancelAction : () -> {};
            this.uncommittedEvents = new ArrayList<>(uncommittedEvents != null ? uncommittedEvents : Collections.emptyList());
        }

        public List<ProofRecord> proofs() {
            return proofs;
        }

        /**
         * Returns the change proofs of the swap.
         *
         * @return change proofs from the swap
         */
        public List<ProofRecord> changeProofs() {
            return changeProofs;
        }

        public long totalAmount() {
            return totalAmount;
        }

        /**
         * Returns unmodifiable domain events from the aggregate.
         *
         * @return unmodifiable view of uncommitted events
         */
        public List<DomainEvent> getUncommittedEvents() {
            return Collections.unmodifiableList(uncommittedEvents);
        }

        /**
         * Runs the commit action. Call this only after the external
         * consumer has confirmed acceptance; otherwise use {@link #cancel()}.
         */
        public void commit() {
            commitAction.run();
        }

        /**
         * @param importChange true to run the regular commit action, false to run
         *                     the commit-without-import action
         * @throws IllegalStateException if {@code importChange} is false and no
         *                               commit-without-import action was supplied
         */
        public void commit(boolean importChange) {
            // Nothing here stops commit and cancel from both being called, or either from being
            // called twice. Each call runs its action again.
            if (importChange) {
                commitAction.run();
                return;
            }
            // This does not fall back to commitAction, because that would run the import step the
            // caller asked to skip.
            if (commitWithoutImportAction == null) {
                throw new IllegalStateException(
                        "commit(false) requested but this PreparedP2pkSend was "
                                + "constructed without a commitWithoutImportAction. Producer must use "
                                + "the canonical 7-arg constructor to support spec-036 callers.");
            }
            commitWithoutImportAction.run();
        }

        /**
         * Abandon the prepared send by running the cancel action.
         */
        public void cancel() {
            cancelAction.run();
        }
    }
}
