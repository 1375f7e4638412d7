// Stand-in for the nostr-java library type nostr.id.Identity: a key pair that signs events with
// BIP-340 Schnorr.
package nostr.id;

import nostr.base.ISignable;
import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.crypto.schnorr.Schnorr;
import nostr.util.NostrUtil;

public class Identity {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private Identity(PrivateKey privateKey) {
        this.privateKey = privateKey;
        this.publicKey = new PublicKey(Schnorr.genPubKey(privateKey.getRawData()));
    }

    public static Identity create(PrivateKey privateKey) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey is null");
        }
        return new Identity(privateKey);
    }

    public static Identity generateRandomIdentity() {
        return new Identity(PrivateKey.generateRandomPrivKey());
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** The x-only public key of this identity. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Signs the signable's message (for an event: its freshly computed id) with fresh auxiliary
     * randomness, stores the signature on it and returns it.
     */
    public Signature sign(ISignable signable) {
        if (signable == null) {
            throw new IllegalArgumentException("signable is null");
        }
        byte[] message = signable.getSignableMessage();
        Signature signature = new Signature(
                Schnorr.sign(message, privateKey.getRawData(), NostrUtil.createRandomByteArray(32)));
        signable.setSignature(signature);
        return signature;
    }
}
