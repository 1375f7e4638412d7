package xyz.lanlevio.wallet.nip60.model;

import java.util.List;

/**
 * NIP-60: Proof event model.
 * Event Kind: 7375
 *
 * Represents Cashu ecash proofs stored on Nostr relays.
 */
public record Nip60Proof(
    String eventId,
    String walletDTag,
    String mintUrl,
    List<ProofData> proofs,
    long createdAt
) {
    /** Nostr event kind for proofs */
    public static final int KIND = 7375;

    /**
     * Individual Cashu proof data.
     */
    public record ProofData(
        long amount,      // Proof amount
        String secret,    // Secret value
        String c,         // Commitment
        String id         // Keyset identifier
    ) {}

    /**
     * Builder for creating Nip60Proof instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Like the other builders, this one validates nothing and may be reused for several builds.
     */
    public static class Builder {
        private String eventId;
        private String walletDTag;
        private String mintUrl;
        /**
         * Defaults to an empty immutable list, so a proof event built without proofs has no
         * entries, not null.
         */
        private List<ProofData> proofs = List.of();
        private long createdAt;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder walletDTag(String walletDTag) {
            this.walletDTag = walletDTag;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder proofs(List<ProofData> proofs) {
            // Stored by reference; a mutable list passed here stays mutable inside the record.
            this.proofs = proofs;
            return this;
        }

        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * A missing mintUrl or walletDTag is carried into the record as null.
         */
        public Nip60Proof build() {
            return new Nip60Proof(
                eventId, walletDTag, mintUrl, proofs, createdAt
            );
        }
    }
}
