package xyz.lanlevio.cashu.common;

import java.math.BigInteger;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

import org.bitcoinj.crypto.ChildNumber;
import org.bouncycastle.util.encoders.Hex;

/**
 * Where a NUT-13 deterministic secret comes from: keyset and counter, which fix the BIP-32 path
 * {@code m/129372'/0'/{keyset_int}'/{counter}'} below which index 0 holds the secret and index 1
 * the blinding factor.
 */
@Value
public class SecretDerivationPath {

    private static final int NUT13_PURPOSE = 129372;
    private static final BigInteger MAX_INT31 = BigInteger.valueOf((1L << 31) - 1);

    @NonNull
    KeysetId keysetId;
    int counter;

    /** keyset_int = int(keyset id bytes, big endian) mod (2^31 - 1). */
    public int getKeysetInt() {
        // Read unsigned and big-endian, so the leading version byte adds nothing when it is 00.
        // The result lies in 0 to 2^31-2 and fits a hardened index.
        return new BigInteger(1, Hex.decode(keysetId.toString())).mod(MAX_INT31).intValue();
    }

    /** The hardened path to the counter's node. */
    public List<ChildNumber> toPath() {
        return List.of(
                new ChildNumber(NUT13_PURPOSE, true),
                new ChildNumber(0, true),
                new ChildNumber(getKeysetInt(), true),
                new ChildNumber(counter, true));
    }

    @Override
    public String toString() {
        return "m/" + NUT13_PURPOSE + "'/0'/" + getKeysetInt() + "'/" + counter + "'";
    }
}
