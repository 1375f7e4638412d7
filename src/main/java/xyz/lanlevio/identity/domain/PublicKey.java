package xyz.lanlevio.identity.domain;

import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A Nostr public key (32-byte x-only secp256k1 key), held as lowercase hex.
 */
public final class PublicKey {

    /**
     * The pattern is anchored: exactly 64 hex characters, i.e. 32 bytes, with nothing before or
     * after.
     */
    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-fA-F]{64}$");

    private final String hex;

    private PublicKey(String hex) {
        this.hex = hex;
    }

    /**
     * Creates a public key from 64 hex characters; upper-case hex is accepted and stored lowercase.
     *
     * @param hex the key in hex
     * @return the public key
     * @throws IllegalArgumentException if the value is not 64 hex characters
     */
    public static PublicKey fromHex(String hex) {
        Objects.requireNonNull(hex, "Public key hex cannot be null");
        if (!HEX_64.matcher(hex).matches()) {
            throw new IllegalArgumentException("Public key must be 64 hex characters");
        }
        // Locale.ROOT keeps the lowering independent of the default locale. Storing a single case
        // lets equals, hashCode and IDs match whatever case was given.
        return new PublicKey(hex.toLowerCase(Locale.ROOT));
    }

    /**
     * Converts a nostr-java public key to the domain type.
     */
    public static PublicKey fromNostrJava(nostr.base.PublicKey nostrPublicKey) {
        Objects.requireNonNull(nostrPublicKey, "Public key cannot be null");
        // Going through fromHex means raw data that is not 32 bytes fails the 64-character check.
        return fromHex(HexFormat.of().formatHex(nostrPublicKey.getRawData()));
    }

    /**
     * Converts this key to a nostr-java public key.
     */
    public nostr.base.PublicKey toNostrJava() {
        // The stored hex always decodes to exactly 32 bytes.
        return new nostr.base.PublicKey(HexFormat.of().parseHex(hex));
    }

    public String toHex() {
        return hex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PublicKey other)) return false;
        return hex.equals(other.hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        // Returns the same lowercase hex as toHex.
        return hex;
    }
}
