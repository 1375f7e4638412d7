package xyz.lanlevio.wallet.core;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.validation.CashuUnit;
import xyz.lanlevio.wallet.core.validation.MintUrl;

/**
 * Receive-side operations for inbound proofs.
 *
 * <p>Accepts a batch of pre-signed proofs and reports which of them were new
 * and which were duplicates.
 */
public interface ReceiveService extends BalanceService {

    /**
     * Import a batch of proofs into the local wallet store.
     *
     * @param request import request carrying the proofs and stored context
     * @return counts and amounts of imported / duplicate proofs
     * @throws xyz.lanlevio.wallet.core.exception.WalletOperationException
     *         if the import fails
     */
    ImportResult importProofs(ImportRequest request)
            throws WalletOperationException;

    /**
     * Import request — validated stored context plus wallet import object.
     *
     * @param mintUrl     mint URL associated with these proofs
     * @param unit        unit of the proofs
     * @param proofs      non-empty proofs to import, each with a non-blank keyset id
     */
    record ImportRequest(
            @MintUrl String mintUrl,
            @CashuUnit String unit,
            @NotEmpty List<@Valid @NotNull NewProof> proofs) {

        /**
         * Validates and defensively copies proof list input.
         */
        public ImportRequest {
            // Bean-validation annotations only run when a validator is invoked, so the compact
            // constructor repeats the checks to hold on every construction path.
            mintUrl = Objects.requireNonNull(mintUrl, "mintUrl");
            unit = Objects.requireNonNull(unit, "unit");
            // List.copyOf rejects null elements with a NullPointerException before the loop below
            // runs, and the copy keeps later caller edits from reaching the request.
            proofs = List.copyOf(Objects.requireNonNull(proofs, "proofs"));
            // An empty batch is refused here rather than being reported as a zero-count import.
            if (proofs.isEmpty()) {
                throw new IllegalArgumentException("proofs must not be empty");
            }
            for (NewProof proof : proofs) {
                Objects.requireNonNull(proof, "proof");
                // A keyset id of only whitespace counts as blank and is refused, the same as a
                // null one.
                if (proof.keysetId() == null || proof.keysetId().isBlank()) {
                    throw new IllegalArgumentException("proof keysetId must not be blank");
                }
            }
        }
    }

    /**
     * Result of importing a batch of proofs.
     */
    class ImportResult {
        /**
         * Shared zero result; it carries empty event and fresh-proof lists.
         */
        public static final ImportResult NOTHING = new ImportResult(0, 0, 0, 0);

        private final int importedCount;
        private final int duplicateCount;
        private final long importedAmount;
        private final long duplicateAmount;
        /**
         * Held in a mutable copy but exposed only through an unmodifiable view, so nothing outside
         * this class can change it.
         */
        private final List<DomainEvent> uncommittedEvents;

        /**
         * Non-duplicate proofs of the import, in original batch order.
         */
        private final List<NewProof> freshProofs;

        /**
         * Creates an import result with no buffered domain events.
         *
         * @param importedCount  newly imported proof count
         * @param duplicateCount duplicate proof count
         * @param importedAmount total amount of new proofs
         * @param duplicateAmount total amount of duplicate proofs
         */
        public ImportResult(int importedCount, int duplicateCount, long importedAmount, long duplicateAmount) {
            // Both lists default to empty rather than null, so the getters never return null.
            this(importedCount, duplicateCount, importedAmount, duplicateAmount, Collections.emptyList(), Collections.emptyList());
        }

        /**
         * Creates a result carrying domain events buffered by the aggregate for
         * the caller to commit after its own state mutation. No fresh-proof list.
         */
        public ImportResult(
                int importedCount,
                int duplicateCount,
                long importedAmount,
                long duplicateAmount,
                List<DomainEvent> uncommittedEvents
        ) {
            // The fresh-proof list is empty here even when importedCount is above zero, so
            // freshProofs().size() need not match importedCount.
            this(importedCount, duplicateCount, importedAmount, duplicateAmount, uncommittedEvents, Collections.emptyList());
        }

        /**
         * Creates a result carrying buffered domain events plus the fresh
         * (non-duplicate) proofs.
         *
         * @param freshProofs non-duplicate proofs in original batch order (null → empty list)
         */
        public ImportResult(
                int importedCount,
                int duplicateCount,
                long importedAmount,
                long duplicateAmount,
                List<DomainEvent> uncommittedEvents,
                List<NewProof> freshProofs
        ) {
            // Counts and amounts must be zero or more. No sum rule ties them to each other or to
            // the lists.
            if (importedCount < 0) throw new IllegalArgumentException("importedCount must be non-negative");
            if (duplicateCount < 0) throw new IllegalArgumentException("duplicateCount must be non-negative");
            if (importedAmount < 0) throw new IllegalArgumentException("importedAmount must be non-negative");
            if (duplicateAmount < 0) throw new IllegalArgumentException("duplicateAmount must be non-negative");
            this.importedCount = importedCount;
            this.duplicateCount = duplicateCount;
            this.importedAmount = importedAmount;
            this.duplicateAmount = duplicateAmount;
            // A null event list becomes empty. The copy keeps later caller edits from reaching
            // this result.
            this.uncommittedEvents = new ArrayList<>(uncommittedEvents != null ? uncommittedEvents : Collections.emptyList());
            // List.copyOf is already unmodifiable and rejects null elements, so the getter can
            // return it without wrapping.
            this.freshProofs = freshProofs != null ? List.copyOf(freshProofs) : Collections.emptyList();
        }

        /**
         * @return importedCount
         */
        public int importedCount() { return importedCount; }

        /**
         * @return duplicateCount
         */
        public int duplicateCount() { return duplicateCount; }

        /**
         * @return importedAmount
         */
        public long importedAmount() { return importedAmount; }

        /**
         * @return duplicateAmount
         */
        public long duplicateAmount() { return duplicateAmount; }

        /**
         * Returns unmodifiable domain events from the aggregate.
         *
         * @return unmodifiable view of uncommitted events
         */
        public List<DomainEvent> getUncommittedEvents() { return Collections.unmodifiableList(uncommittedEvents); }

        /**
         * Non-duplicate proofs of this import, in original batch order.
         * Read-only.
         */
        public List<NewProof> freshProofs() { return freshProofs; }

        /**
         * Returns total amount per import call.
         *
         * @return total amount
         */
        public long totalAmount() { return importedAmount + duplicateAmount; }

        /**
         * Returns true when at least one new proof was imported.
         *
         * @return true if importedCount is greater than zero
         */
        public boolean hasNewProofs() {
            // A batch made only of duplicates gives false here even though totalAmount() may be
            // positive.
            return importedCount > 0;
        }

        /**
         * Sums this result with {@code next}, concatenating events and fresh
         * proofs; an overflowing count or amount throws {@link ArithmeticException}.
         */
        public ImportResult combinedWith(ImportResult next) {
            // The events of this result come first and those of next follow, so both lists keep
            // batch order across combined results.
            List<DomainEvent> events = new ArrayList<>(uncommittedEvents);
            events.addAll(next.uncommittedEvents);
            List<NewProof> fresh = new ArrayList<>(freshProofs);
            fresh.addAll(next.freshProofs);
            // Math.addExact throws on overflow instead of wrapping. For example, Integer.MAX_VALUE
            // plus 1 imported throws rather than going negative, which the constructor would also
            // refuse.
            return new ImportResult(
                    Math.addExact(importedCount, next.importedCount),
                    Math.addExact(duplicateCount, next.duplicateCount),
                    Math.addExact(importedAmount, next.importedAmount),
                    Math.addExact(duplicateAmount, next.duplicateAmount),
                    events,
                    fresh);
        }
    }
}
