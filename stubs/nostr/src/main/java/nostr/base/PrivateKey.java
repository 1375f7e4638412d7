// Stand-in for the nostr-java library type nostr.base.PrivateKey: a 32-byte secp256k1 secret key,
// given as bytes.
package nostr.base;

import nostr.crypto.schnorr.Schnorr;

public class PrivateKey extends BaseKey {

    public PrivateKey(byte[] rawData) {
        super(rawData);
    }

    /** A fresh random secret key in the secp256k1 scalar range. */
    public static PrivateKey generateRandomPrivKey() {
        return new PrivateKey(Schnorr.generatePrivateKey());
    }
}
