// Stand-in for the nostr-java library type nostr.base.PrivateKey: a 32-byte secp256k1 secret key,
// given as bytes, 64-char hex or NIP-19 nsec.
package nostr.base;

import nostr.crypto.schnorr.Schnorr;

public class PrivateKey extends BaseKey {

    public PrivateKey(byte[] rawData) {
        super(rawData);
    }

    public PrivateKey(String hexPrivKey) {
        super(parse(hexPrivKey, "nsec"));
    }

    /** A fresh random secret key in the secp256k1 scalar range. */
    public static PrivateKey generateRandomPrivKey() {
        return new PrivateKey(Schnorr.generatePrivateKey());
    }

    @Override
    protected String getPrefix() {
        return "nsec";
    }
}
