// Stand-in for the nostr-java library type nostr.base.PublicKey: a 32-byte x-only secp256k1 public
// key (BIP-340), given as bytes, 64-char hex or NIP-19 npub.
package nostr.base;

public class PublicKey extends BaseKey {

    public PublicKey(byte[] rawData) {
        super(rawData);
    }

    public PublicKey(String hexPubKey) {
        super(parse(hexPubKey, "npub"));
    }
}
