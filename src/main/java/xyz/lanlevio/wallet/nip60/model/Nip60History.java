package xyz.lanlevio.wallet.nip60.model;

import java.util.List;

/**
 * NIP-60: Transaction history event model.
 * Event Kind: 7376
 *
 * Records fund movements with optional proof references.
 */
public record Nip60History(
    String eventId,
    String walletDTag,        // reference to wallet
    String direction,         // "in" or "out"
    long amount,              // Amount moved
    String unit,              // "sat"
    List<ProofEventRef> proofEventRefs,
    long createdAt
) {
    /** Nostr event kind for transaction history */
    public static final int KIND = 7376;

    /**
     * Reference to a proof event (created or destroyed).
     */
    public record ProofEventRef(
        String proofEventId,  // proof event ID
        String status         // "created" or "destroyed"
    ) {
        /**
         * These strings are the only two statuses named here; nothing in this record checks that
         * status matches either.
         */
        public static final String STATUS_CREATED = "created";
        public static final String STATUS_DESTROYED = "destroyed";
    }

    /**
     * Builder for creating Nip60History instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builders are not thread-safe and do no validation; build() accepts null ids and a zero
     * amount or createdAt.
     */
    public static class Builder {
        private String eventId;
        private String walletDTag;
        private String direction;
        private long amount;
        /**
         * Unit defaults to "sat" so callers only set it for other units; passing null stores null.
         */
        private String unit = "sat";
        /**
         * An empty immutable list is the default so proofEventRefs is never null unless a caller
         * sets null.
         */
        private List<ProofEventRef> proofEventRefs = List.of();
        private long createdAt;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder walletDTag(String walletDTag) {
            this.walletDTag = walletDTag;
            return this;
        }

        public Builder direction(String direction) {
            this.direction = direction;
            return this;
        }

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder proofEventRefs(List<ProofEventRef> proofEventRefs) {
            // The list is stored as given, so later changes by the caller show through the built
            // record.
            this.proofEventRefs = proofEventRefs;
            return this;
        }

        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Each call builds a new record from the current fields, so one builder can be reused
         * after changing a field.
         */
        public Nip60History build() {
            return new Nip60History(
                eventId, walletDTag, direction, amount, unit,
                proofEventRefs, createdAt
            );
        }
    }
}
