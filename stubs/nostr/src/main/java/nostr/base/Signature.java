// Stand-in for the nostr-java library type nostr.base.Signature: a 64-byte BIP-340 Schnorr signature,
// written as 128-char hex.
package nostr.base;

import nostr.util.NostrUtil;

public class Signature {

    private final byte[] rawData;

    public Signature(byte[] rawData) {
        if (rawData == null || rawData.length != 64) {
            throw new IllegalArgumentException("A Schnorr signature must be 64 bytes");
        }
        this.rawData = rawData.clone();
    }

    public static Signature fromString(String hex) {
        return new Signature(NostrUtil.hexToBytes(hex));
    }

    public byte[] getRawData() {
        return rawData.clone();
    }

    @Override
    public String toString() {
        return NostrUtil.bytesToHex(rawData);
    }
}
