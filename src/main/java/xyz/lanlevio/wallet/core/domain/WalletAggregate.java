package xyz.lanlevio.wallet.core.domain;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.domain.events.ProofCommittedEvent;
import xyz.lanlevio.wallet.core.domain.events.ProofImportedEvent;
import xyz.lanlevio.wallet.core.domain.events.ProofReservedEvent;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.proof.VoucherSecrets;

/**
 * Aggregate root for wallet domain operations.
 *
 * <p>This aggregate:
 * <ul>
 *   <li>Holds proofs loaded from the repository via {@link #loadProofs(List)}</li>
 *   <li>Tracks proof reservations for spending operations</li>
 *   <li>Prevents double-spending through reservation validation</li>
 *   <li>Emits domain events for reservations, commits and imports</li>
 *   <li>Enforces wallet invariants</li>
 * </ul>
 *
 * <p>Emitted domain events can be collected and persisted to the event store.
 */
public class WalletAggregate {
    /**
     * Together with mintUrl and unit this forms the wallet_metadata primary key, so an aggregate
     * covers one wallet for one mint and unit.
     */
    private final String walletId;
    private final String mintUrl;
    private final String unit;
    /**
     * Mutable on purpose: it must match the stored row, and the repository advances it only after
     * a successful commit.
     */
    private long version;

    // Next temporary negative ID for imported proofs not yet persisted
    private long nextTempId = -1;

    // Proof state tracking
    private final Map<Long, ProofValueObject> availableProofs;  // proof ID -> proof
    private final Map<String, ProofReservation> activeReservations;  // reservation ID -> reservation
    /**
     * Grows as proofs load or import, but commitReservation never removes entries, so a spent
     * signature still counts as a duplicate on later imports.
     */
    private final Set<String> importedSignatures;  // c_hex values for deduplication

    // Domain events
    private final List<DomainEvent> uncommittedEvents;

    /**
     * Create a wallet aggregate for the given wallet context.
     *
     * @param walletId wallet identifier
     * @param mintUrl mint URL
     * @param unit currency unit
     * @param initialVersion starting version number
     */
    public WalletAggregate(String walletId, String mintUrl, String unit, long initialVersion) {
        this.walletId = Objects.requireNonNull(walletId, "walletId");
        this.mintUrl = Objects.requireNonNull(mintUrl, "mintUrl");
        this.unit = Objects.requireNonNull(unit, "unit");
        this.version = initialVersion;

        this.availableProofs = new HashMap<>();
        this.activeReservations = new HashMap<>();
        this.importedSignatures = new java.util.HashSet<>();
        this.uncommittedEvents = new ArrayList<>();
    }

    /**
     * Load proofs into the aggregate state.
     *
     * <p>This should be called after construction to populate the aggregate
     * with proofs from the repository.
     *
     * @param proofs list of proof records from repository
     */
    public void loadProofs(List<ProofRecord> proofs) {
        // Keys are record ids, so a record whose id is already present replaces the earlier entry
        // rather than adding a second one.
        for (ProofRecord proof : proofs) {
            ProofValueObject proofVO = new ProofValueObject(
                    proof.id(),
                    proof.amount(),
                    proof.cHex(),
                    proof.secret(),
                    proof.keysetId()
            );

            availableProofs.put(proof.id(), proofVO);
            importedSignatures.add(proof.cHex());
        }
    }

    /**
     * Reserve proofs for spending.
     *
     * <p>This marks proofs as reserved so they cannot be used by other operations.
     * Reserved proofs are excluded until the reservation is committed or canceled.
     *
     * @param targetAmount amount to reserve
     * @param recipient recipient description
     * @return proof reservation
     * @throws InsufficientProofsException if insufficient unreserved proofs
     */
    public ProofReservation reserveProofs(long targetAmount, String recipient) {
        // Zero and negative amounts are rejected up front; otherwise zero would yield an empty
        // reservation.
        if (targetAmount <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }

        // Select proofs to reserve
        List<ProofValueObject> selected = new ArrayList<>();
        long total = 0;

        // Sort by amount descending for efficient selection
        List<ProofValueObject> sorted = new ArrayList<>(availableProofs.values());
        // Largest first keeps the proof count low. For example, with 8, 4, 2 and a target of 10,
        // it picks 8 then 4 for a total of 12, overshooting by 2.
        sorted.sort((a, b) -> Integer.compare(b.amount(), a.amount()));

        for (ProofValueObject proof : sorted) {
            // Skip already reserved proofs
            if (isReserved(proof.id())) {
                continue;
            }

            selected.add(proof);
            total += proof.amount();

            if (total >= targetAmount) {
                break;
            }
        }

        // After a failed selection nothing has been recorded or emitted, so the aggregate is
        // unchanged when this throws.
        if (total < targetAmount) {
            throw new InsufficientProofsException(
                    String.format("Requested %d %s but only %d %s available",
                            targetAmount, unit, total, unit)
            );
        }

        // Create reservation
        String reservationId = UUID.randomUUID().toString();
        // The total can be larger than targetAmount, because the last proof picked may overshoot.
        // Any change is left to the caller.
        ProofReservation reservation = new ProofReservation(
                reservationId,
                selected,
                total,
                recipient,
                Instant.now()
        );

        activeReservations.put(reservationId, reservation);

        // Emit domain event
        uncommittedEvents.add(new ProofReservedEvent(
                mintUrl,
                unit,
                selected.size(),
                total,
                recipient
        ));

        return reservation;
    }

    /**
     * Commit a reservation, removing proofs from available pool.
     *
     * <p>This should be called after the spending operation succeeds.
     * The proofs are removed from the aggregate.
     *
     * @param reservationId reservation ID
     */
    public void commitReservation(String reservationId) {
        // Removing the reservation before the lookup check means a second commit with the same id
        // throws instead of emitting a second event.
        ProofReservation reservation = activeReservations.remove(reservationId);
        if (reservation == null) {
            throw new ReservationNotFoundException("Reservation not found: " + reservationId);
        }

        // Remove proofs from available pool
        for (ProofValueObject proof : reservation.proofs()) {
            // Only the in-memory pool changes. Marking the proofs spent in storage is a separate
            // repository call.
            availableProofs.remove(proof.id());
        }

        // Emit domain event
        uncommittedEvents.add(new ProofCommittedEvent(
                mintUrl,
                unit,
                reservation.proofs().size(),
                reservation.totalAmount(),
                reservationId
        ));
    }

    /**
     * Cancel a reservation, returning proofs to available pool.
     *
     * <p>This should be called if the spending operation fails.
     *
     * @param reservationId reservation ID
     */
    public void cancelReservation(String reservationId) {
        // Unknown ids are ignored silently, unlike commitReservation, so cancelling twice is
        // harmless and emits no event.
        activeReservations.remove(reservationId);
        // Note: Proofs are still in availableProofs, just no longer reserved
    }

    /**
     * Import new proofs into the wallet.
     *
     * <p>Deduplicates proofs by signature (c_hex).
     *
     * @param newProofs list of new proofs to import
     * @return import result containing imported count
     */
    public ImportResult importProofs(List<NewProof> newProofs) {
        int imported = 0;
        int duplicates = 0;
        List<Long> importedIds = new ArrayList<>();

        for (NewProof newProof : newProofs) {
            // Check for duplicate
            String signature = newProof.cHex();
            // This also catches repeats within the same batch, since each accepted signature is
            // added below.
            if (importedSignatures.contains(signature)) {
                duplicates++;
                continue;
            }

            // Create proof value object
            long tempId = nextTempId--;  // Temporary negative ID
            ProofValueObject proofVO = new ProofValueObject(
                    tempId,
                    newProof.amount(),
                    newProof.cHex(),
                    newProof.secret(),
                    newProof.keysetId()
            );

            availableProofs.put(tempId, proofVO);
            importedSignatures.add(signature);
            importedIds.add(tempId);
            imported++;
        }

        // Emit domain event
        if (imported > 0) {
            uncommittedEvents.add(new ProofImportedEvent(
                    mintUrl,
                    unit,
                    imported,
                    duplicates
            ));
        }

        return new ImportResult(imported, duplicates, importedIds);
    }

    /**
     * Get all uncommitted domain events and clear them from the aggregate.
     *
     * @return list of domain events
     */
    public List<DomainEvent> collectUncommittedEvents() {
        // Copy then clear, so the returned list is unaffected by later events and each event is
        // handed out only once.
        List<DomainEvent> events = List.copyOf(uncommittedEvents);
        uncommittedEvents.clear();
        return events;
    }

    /**
     * Get all uncommitted domain events without clearing them.
     *
     * @return list of domain events
     */
    public List<DomainEvent> getUncommittedEvents() {
        // This is a read-only view, not a copy, so later events show through it and calling
        // collectUncommittedEvents empties it.
        return Collections.unmodifiableList(uncommittedEvents);
    }

    /**
     * Increment aggregate version after a successful save.
     */
    public void incrementVersion() {
        this.version++;
    }

    // Getters
    public String getWalletId() { return walletId; }
    public String getMintUrl() { return mintUrl; }
    public String getUnit() { return unit; }
    public long getVersion() { return version; }
    public int getAvailableProofCount() {
        // Subtracting works because every reserved id is still a key in availableProofs until
        // commit, and countReservedProofs counts distinct ids.
        return availableProofs.size() - countReservedProofs();
    }
    public long getTotalAvailableAmount() {
        return availableProofs.values().stream()
                .filter(p -> !isReserved(p.id()))
                .mapToLong(ProofValueObject::amount)
                .sum();
    }
    public List<ProofValueObject> getAvailableProofs() {
        return availableProofs.values().stream()
                .filter(p -> !isReserved(p.id()))
                .toList();
    }

    /**
     * Look up an active reservation.
     *
     * @param reservationId reservation ID
     * @return the reservation, or empty if it is not active
     */
    public Optional<ProofReservation> getReservation(String reservationId) {
        return Optional.ofNullable(activeReservations.get(reservationId));
    }

    /**
     * Whether the proof carries a NUT-10 gift-voucher secret (see {@link VoucherSecrets}).
     */
    public static boolean isVoucherProof(ProofRecord proof) {
        return VoucherSecrets.isVoucher(proof);
    }

    /**
     * Whether the held proof carries a NUT-10 gift-voucher secret.
     */
    public static boolean isVoucherProof(ProofValueObject proof) {
        return proof != null && VoucherSecrets.isVoucher(proof.secret());
    }

    /**
     * Whether the incoming proof carries a NUT-10 gift-voucher secret.
     */
    public static boolean isVoucherProof(NewProof proof) {
        return proof != null && VoucherSecrets.isVoucher(proof.secret());
    }

    // Helper methods

    private boolean isReserved(long proofId) {
        // This is a linear scan over all reservations and their proofs, which makes reservation
        // selection quadratic in the number of proofs.
        return activeReservations.values().stream()
                .anyMatch(res -> res.containsProof(proofId));
    }

    private int countReservedProofs() {
        Set<Long> reservedIds = new java.util.HashSet<>();
        for (ProofReservation res : activeReservations.values()) {
            for (ProofValueObject proof : res.proofs()) {
                reservedIds.add(proof.id());
            }
        }
        return reservedIds.size();
    }

    /**
     * Lightweight value object for proof state within aggregate.
     */
    public record ProofValueObject(
            long id,
            int amount,
            String cHex,
            byte[] secret,
            String keysetId
    ) {
        public ProofValueObject {
            Objects.requireNonNull(cHex, "cHex");
            Objects.requireNonNull(secret, "secret");
            Objects.requireNonNull(keysetId, "keysetId");
            // The array is copied on the way in and again in the accessor, so callers can't change
            // the stored secret through either reference.
            secret = secret.clone();
        }

        @Override
        public byte[] secret() {
            return secret.clone();
        }

        public ProofRecord toRecord() {
            // Mint and unit are left null here. Use ProofReservation.toProofRecords when those
            // fields are needed.
            return new ProofRecord(id, null, null, amount, cHex, secret, keysetId);
        }
    }

    /**
     * Represents a reservation of proofs for a spending operation.
     */
    public record ProofReservation(
            String reservationId,
            List<ProofValueObject> proofs,
            long totalAmount,
            String recipient,
            Instant reservedAt
    ) {
        public ProofReservation {
            Objects.requireNonNull(reservationId, "reservationId");
            Objects.requireNonNull(proofs, "proofs");
            // The copy makes the proof list immutable and rejects null elements.
            proofs = List.copyOf(proofs);
            Objects.requireNonNull(recipient, "recipient");
            Objects.requireNonNull(reservedAt, "reservedAt");
        }

        public boolean containsProof(long proofId) {
            return proofs.stream().anyMatch(p -> p.id() == proofId);
        }

        public List<ProofRecord> toProofRecords(String mintUrl, String unit) {
            return proofs.stream()
                    .map(p -> new ProofRecord(
                            p.id(), mintUrl, unit, p.amount(),
                            p.cHex(), p.secret(), p.keysetId()
                    ))
                    .toList();
        }
    }

    /**
     * Result of proof import operation.
     */
    public record ImportResult(
            int importedCount,
            int duplicateCount,
            List<Long> importedIds
    ) {
        public ImportResult {
            // The copy rejects a null list and makes the ids immutable.
            importedIds = List.copyOf(importedIds);
        }

        public boolean hasNewProofs() {
            return importedCount > 0;
        }
    }

    /**
     * Exception thrown when insufficient proofs available for reservation.
     */
    public static class InsufficientProofsException extends RuntimeException {
        public InsufficientProofsException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when reservation not found.
     */
    public static class ReservationNotFoundException extends RuntimeException {
        public ReservationNotFoundException(String message) {
            super(message);
        }
    }
}
