package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import nostr.base.ISignable;
import nostr.base.Signature;
import nostr.event.BaseEvent;

/**
 * Represents a Nostr identity - the owner of a signing key.
 * <p>
 * An Identity encapsulates a Nostr keypair with metadata like creation time,
 * last usage, and a human-readable label.
 * </p>
 * <p>
 * This is a domain model that enforces identity invariants and business rules.
 * </p>
 *
 */
public class Identity {
    private final String id;
    private final String label;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final nostr.id.Identity nostrIdentity;
    private final Instant createdAt;
    private Instant lastUsedAt;

    /**
     * Constructs a new Identity with a generated ID.
     *
     * @param label human-readable label for this identity
     * @param publicKey the public key associated with this identity
     * @param privateKey the private key for signing operations
     */
    public Identity(String label, PublicKey publicKey, PrivateKey privateKey) {
        // A new identity gets a random ID, the current time as createdAt, and has never been used.
        this(UUID.randomUUID().toString(), label, publicKey, privateKey, Instant.now(), null);
    }

    /**
     * Constructs an Identity with all attributes specified.
     *
     * @param id unique identifier for this identity
     * @param label human-readable label
     * @param publicKey public key
     * @param privateKey private key
     * @param createdAt creation timestamp
     * @param lastUsedAt optional last usage timestamp
     */
    public Identity(String id, String label, PublicKey publicKey, PrivateKey privateKey,
                   Instant createdAt, Instant lastUsedAt) {
        this.id = Objects.requireNonNull(id, "Identity ID cannot be null");
        this.label = validateLabel(label);
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        this.privateKey = Objects.requireNonNull(privateKey, "Private key cannot be null");
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.lastUsedAt = lastUsedAt;
        // The library identity is built once from the private key; a failure there fails
        // construction.
        this.nostrIdentity = nostr.id.Identity.create(privateKey.toNostrJava());
    }

    private static String validateLabel(String label) {
        Objects.requireNonNull(label, "Identity label cannot be null");
        String trimmed = label.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Identity label cannot be empty");
        }
        // The label is trimmed before the 1 to 100 character check, and the trimmed value is
        // stored.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Identity label cannot exceed 100 characters");
        }
        return trimmed;
    }

    /**
     * Signs the event with this identity's private key and wraps any signing error in a
     * RuntimeException.
     */
    public Signature sign(BaseEvent event) {
        Objects.requireNonNull(event, "Event cannot be null");
        // lastUsedAt is updated before the ISignable check and before signing, so a rejected or
        // failed signing still counts as use.
        markAsUsed();

        if (!(event instanceof ISignable)) {
            throw new IllegalArgumentException("Event must implement ISignable");
        }

        try {
            // Get the Nostr identity and sign the event
            nostr.id.Identity nostrIdentity = nostr.id.Identity.create(privateKey.toNostrJava());
            return nostrIdentity.sign((ISignable) event);
        } catch (Exception e) {
            throw new RuntimeException("Failed to sign event: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a byte array to a hex string.
     *
     * @param bytes bytes to convert
     * @return hex string representation
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public void markAsUsed() {
        this.lastUsedAt = Instant.now();
    }

    /**
     * Returns a copy with only the label changed, validated again; the ID and timestamps stay the
     * same.
     */
    public Identity withLabel(String newLabel) {
        return new Identity(this.id, newLabel, this.publicKey, this.privateKey,
            this.createdAt, this.lastUsedAt);
    }

    /**
     * Active means used, or if never used created, within the last 90 days (7,776,000 seconds);
     * the boundary is exclusive.
     */
    public boolean isActive() {
        Instant referenceTime = lastUsedAt != null ? lastUsedAt : createdAt;
        Instant ninetyDaysAgo = Instant.now().minusSeconds(90L * 24 * 60 * 60);
        return referenceTime.isAfter(ninetyDaysAgo);
    }

    public boolean isDormant() {
        return !isActive();
    }

    public nostr.id.Identity getNostrIdentity() {
        return nostrIdentity;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Identity identity = (Identity) o;
        // Equality uses only the ID, so an identity and its withLabel copy are equal.
        return Objects.equals(id, identity.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Identity{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                ", publicKey=" + publicKey.toString().substring(0, Math.min(20, publicKey.toString().length())) + "..." +
                ", createdAt=" + createdAt +
                ", lastUsedAt=" + lastUsedAt +
                ", active=" + isActive() +
                '}';
    }
}
