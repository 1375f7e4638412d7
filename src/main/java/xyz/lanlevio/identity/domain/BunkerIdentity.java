package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An identity whose private key is held by a remote bunker (NIP-46 signer).
 * <p>
 * Only the key name, the public key and the relays used to reach the bunker are known
 * locally. The ID is the public key in hex, so the same bunker key always maps to the same ID.
 * </p>
 */
public class BunkerIdentity {
    /**
     * Only keyName and publicKey take part in equals and hashCode. Relays, lock state, description
     * and lightning address do not, so a copy made by withDescription or withLightningAddress
     * equals its source.
     */
    private final String keyName;
    private final PublicKey publicKey;
    private final List<String> relays;
    private final boolean locked;
    private final String description;
    private final String lightningAddress;

    /**
     * @param keyName     the key name in the bunker
     * @param publicKey   the key's public key
     * @param relays      relays through which the bunker is reached
     * @param locked      whether the key must be unlocked with its passphrase before use
     * @param description optional description
     */
    public BunkerIdentity(String keyName, PublicKey publicKey, List<String> relays,
                          boolean locked, String description) {
        // Identities built through the public constructor never carry a lightning address; only
        // withLightningAddress sets one.
        this(keyName, publicKey, relays, locked, description, null);
    }

    private BunkerIdentity(String keyName, PublicKey publicKey, List<String> relays,
                           boolean locked, String description, String lightningAddress) {
        this.keyName = Objects.requireNonNull(keyName, "Key name cannot be null");
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        // A null relay list becomes an empty one. The list is copied, so later changes to the
        // caller's list do not show here, and List.copyOf throws on a null element.
        this.relays = relays != null ? List.copyOf(relays) : List.of();
        this.locked = locked;
        this.description = description;
        this.lightningAddress = lightningAddress;
    }

    public BunkerIdentity withDescription(String newDescription) {
        return new BunkerIdentity(keyName, publicKey, relays, locked, newDescription, lightningAddress);
    }

    public BunkerIdentity withLightningAddress(String newLightningAddress) {
        return new BunkerIdentity(keyName, publicKey, relays, locked, description, newLightningAddress);
    }

    public String getId() {
        // PublicKey holds lowercase hex, so a key given in upper or lower case produces the same
        // ID.
        return publicKey.toHex();
    }

    public String getKeyName() {
        return keyName;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public List<String> getRelays() {
        return relays;
    }

    public boolean isLocked() {
        return locked;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public Optional<String> getLightningAddress() {
        return Optional.ofNullable(lightningAddress);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BunkerIdentity that = (BunkerIdentity) o;
        return keyName.equals(that.keyName) && publicKey.equals(that.publicKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyName, publicKey);
    }

    @Override
    public String toString() {
        // Description and lightning address are left out of this text.
        return "BunkerIdentity{" +
                "keyName='" + keyName + '\'' +
                ", publicKey=" + publicKey.toHex() +
                ", locked=" + locked +
                ", relays=" + relays +
                '}';
    }
}
