// Stand-in for the nostr-java library type nostr.base.BaseKey: common 32-byte key holder read from
// hex or NIP-19 bech32, written as hex, shared by PublicKey and PrivateKey.
package nostr.base;

import java.util.Arrays;

import nostr.crypto.bech32.Bech32;
import nostr.util.NostrUtil;

public abstract class BaseKey {

    protected final byte[] rawData;

    protected BaseKey(byte[] rawData) {
        if (rawData == null || rawData.length != 32) {
            throw new IllegalArgumentException("A Nostr key must be 32 bytes");
        }
        this.rawData = rawData.clone();
    }

    /** Parses 64-char hex, or a bech32 string carrying the given prefix. */
    protected static byte[] parse(String value, String hrp) {
        if (value == null) {
            throw new IllegalArgumentException("key is null");
        }
        String trimmed = value.trim();
        if (trimmed.regionMatches(true, 0, hrp + "1", 0, hrp.length() + 1)) {
            return NostrUtil.hexToBytes(Bech32.fromBech32(trimmed));
        }
        return NostrUtil.hexToBytes(trimmed);
    }

    public byte[] getRawData() {
        return rawData.clone();
    }

    public String toHexString() {
        return NostrUtil.bytesToHex(rawData);
    }

    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(rawData, ((BaseKey) o).rawData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rawData);
    }
}
