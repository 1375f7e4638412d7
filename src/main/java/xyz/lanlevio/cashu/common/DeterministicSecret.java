/*
 * Wraps the nut13 deterministic secret in a type in the common package that implements Secret.
 * Each factory builds a nut13 instance and wraps it, and each accessor forwards to that one
 * wrapped object, so all state lives in the delegate.
 */
package xyz.lanlevio.cashu.common;

import java.util.Objects;

/**
 * Facade exposing the NUT-13 deterministic secret utilities in this package.
 * The implementation delegates to the nut13 package.
 */
public final class DeterministicSecret implements Secret {

    private final xyz.lanlevio.cashu.common.nut13.DeterministicSecret delegate;

    private DeterministicSecret(xyz.lanlevio.cashu.common.nut13.DeterministicSecret delegate) {
        // A null delegate fails here, when the object is built, rather than on first use.
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    public static DeterministicSecret fromString(String value) {
        return new DeterministicSecret(xyz.lanlevio.cashu.common.nut13.DeterministicSecret.fromString(value));
    }

    public static DeterministicSecret fromBytes(byte[] data) {
        return new DeterministicSecret(xyz.lanlevio.cashu.common.nut13.DeterministicSecret.fromBytes(data));
    }

    /**
     * Both create overloads forward the seed plus either a keyset id and counter or a derivation
     * path; this class adds no derivation of its own.
     */
    public static DeterministicSecret create(byte[] seed, KeysetId keysetId, int counter) {
        return new DeterministicSecret(
                xyz.lanlevio.cashu.common.nut13.DeterministicSecret.create(seed, keysetId, counter));
    }

    public static DeterministicSecret create(byte[] seed, SecretDerivationPath derivationPath) {
        return new DeterministicSecret(
                xyz.lanlevio.cashu.common.nut13.DeterministicSecret.create(seed, derivationPath));
    }

    public byte[] getData() {
        return delegate.getData();
    }

    /**
     * Changes the wrapped delegate in place; this wrapper keeps no copy of its own.
     */
    public void setData(byte[] data) {
        delegate.setData(data);
    }

    public byte[] toBytes() {
        return delegate.toBytes();
    }

    public boolean hasMetadata() {
        return delegate.hasMetadata();
    }

    public String toStringWithMetadata() {
        return delegate.toStringWithMetadata();
    }

    public String toHexString() {
        return delegate.toHexString();
    }

    public SecretDerivationPath getDerivationPath() {
        return delegate.getDerivationPath();
    }

    public KeysetId getKeysetId() {
        return delegate.getKeysetId();
    }

    public int getCounter() {
        return delegate.getCounter();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Only another facade matches, so a facade never equals a raw nut13 instance, even one
        // equal to its delegate.
        if (other instanceof DeterministicSecret that) {
            return Objects.equals(this.delegate, that.delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the delegate, which keeps it consistent with equals, since equals also
        // compares only the delegate.
        return Objects.hash(delegate);
    }
}
