/*
 * Holds one wallet configuration as an immutable record, with KIND giving the event kind it
 * corresponds to. Records are built by chaining the Builder setters in any order and then calling
 * build(), which passes the collected values positionally to the record constructor. The builder
 * does no validation and keeps each list it is given as the same reference, without copying it.
 */
package xyz.lanlevio.wallet.nip60.model;

import java.util.List;

/**
 * NIP-60: Wallet configuration event model.
 * Event Kind: 17375
 *
 * This record represents a Cashu wallet configuration stored on Nostr relays.
 */
public record Nip60Wallet(
    String eventId,
    String dTag,
    String name,
    String unit,
    List<String> mints,
    List<String> relays,
    long createdAt
) {
    /** Nostr event kind for wallet configuration */
    public static final int KIND = 17375;

    /**
     * Builder for creating Nip60Wallet instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String eventId;
        private String dTag;
        private String name;
        /**
         * Defaults to "sat" when unit() is never called; an explicit unit(null) replaces this
         * default with null.
         */
        private String unit = "sat";
        /**
         * Both lists start as empty immutable List.of() values, so a wallet built without mints()
         * or relays() gets empty lists rather than null.
         */
        private List<String> mints = List.of();
        private List<String> relays = List.of();
        private long createdAt;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder dTag(String dTag) {
            this.dTag = dTag;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder mints(List<String> mints) {
            this.mints = mints;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = relays;
            return this;
        }

        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Each call returns a new record from the current builder state; unset strings stay null
         * and createdAt stays 0.
         */
        public Nip60Wallet build() {
            return new Nip60Wallet(
                eventId, dTag, name, unit, mints, relays, createdAt
            );
        }
    }
}
