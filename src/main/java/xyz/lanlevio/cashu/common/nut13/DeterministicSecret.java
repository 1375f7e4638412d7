package xyz.lanlevio.cashu.common.nut13;

import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.SecretDerivationPath;

/**
 * NUT-13 deterministic secret: the private key at
 * {@code m/129372'/0'/{keyset_int}'/{counter}'/0} of the wallet seed, written as 64 hex
 * characters. Like every secret, its data is the UTF-8 of that hex string.
 *
 * <p>A secret may carry its derivation path (keyset and counter) as metadata; its string form
 * with metadata is {@code <hex>:<keyset id>:<counter>}.
 */
public final class DeterministicSecret implements Secret {

    private static final String METADATA_SEPARATOR = ":";

    private byte[] data;
    private final SecretDerivationPath derivationPath;

    private DeterministicSecret(byte[] data, SecretDerivationPath derivationPath) {
        this.data = data;
        this.derivationPath = derivationPath;
    }

    /**
     * Reads a secret from its plain form or from its form with metadata
     * ({@code <hex>:<keyset id>:<counter>}).
     */
    public static DeterministicSecret fromString(String value) {
        Objects.requireNonNull(value, "value");
        String[] parts = value.split(METADATA_SEPARATOR, -1);
        if (parts.length == 3) {
            SecretDerivationPath path = new SecretDerivationPath(
                    KeysetId.fromString(parts[1]), Integer.parseInt(parts[2]));
            return new DeterministicSecret(parts[0].getBytes(StandardCharsets.UTF_8), path);
        }
        return new DeterministicSecret(value.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Wraps the secret's data (the UTF-8 of its string form); no metadata. */
    public static DeterministicSecret fromBytes(byte[] data) {
        return new DeterministicSecret(Objects.requireNonNull(data, "data").clone(), null);
    }

    public static DeterministicSecret create(byte[] seed, KeysetId keysetId, int counter) {
        return create(seed, new SecretDerivationPath(keysetId, counter));
    }

    /**
     * Derives the secret for {@code derivationPath} from a BIP-39 seed.
     */
    public static DeterministicSecret create(byte[] seed, SecretDerivationPath derivationPath) {
        Objects.requireNonNull(seed, "seed");
        Objects.requireNonNull(derivationPath, "derivationPath");
        DeterministicKey key = HDKeyDerivation.createMasterPrivateKey(seed);
        for (ChildNumber child : derivationPath.toPath()) {
            key = HDKeyDerivation.deriveChildKey(key, child);
        }
        key = HDKeyDerivation.deriveChildKey(key, ChildNumber.ZERO);
        String hex = Hex.toHexString(key.getPrivKeyBytes());
        return new DeterministicSecret(hex.getBytes(StandardCharsets.UTF_8), derivationPath);
    }

    @Override
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public void setData(byte[] data) {
        this.data = Objects.requireNonNull(data, "data").clone();
    }

    @Override
    public byte[] toBytes() {
        return data.clone();
    }

    public boolean hasMetadata() {
        return derivationPath != null;
    }

    /** {@code <hex>:<keyset id>:<counter>}, or the plain secret when there is no metadata. */
    public String toStringWithMetadata() {
        if (derivationPath == null) {
            return toString();
        }
        return toString() + METADATA_SEPARATOR + derivationPath.getKeysetId()
                + METADATA_SEPARATOR + derivationPath.getCounter();
    }

    /** The secret's hex string. */
    public String toHexString() {
        return toString();
    }

    public SecretDerivationPath getDerivationPath() {
        return derivationPath;
    }

    /** The keyset the secret was derived for, or null without metadata. */
    public KeysetId getKeysetId() {
        return derivationPath == null ? null : derivationPath.getKeysetId();
    }

    /** The derivation counter, or -1 without metadata. */
    public int getCounter() {
        return derivationPath == null ? -1 : derivationPath.getCounter();
    }

    /** The secret as it goes on the wire. */
    @JsonValue
    @Override
    public String toString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof DeterministicSecret that
                && Arrays.equals(data, that.data)
                && Objects.equals(derivationPath, that.derivationPath);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(data) + Objects.hashCode(derivationPath);
    }
}
