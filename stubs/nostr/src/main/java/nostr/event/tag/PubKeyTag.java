// Stand-in for the nostr-java library type nostr.event.tag.PubKeyTag: the NIP-01 "p" tag.
package nostr.event.tag;

import nostr.base.PublicKey;
import nostr.event.BaseTag;

public class PubKeyTag extends BaseTag {

    public static final String CODE = "p";

    private final PublicKey publicKey;

    public PubKeyTag(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
