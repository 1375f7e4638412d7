// Stand-in for the nostr-java library type nostr.event.tag.IdentifierTag: the NIP-01 "d" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class IdentifierTag extends BaseTag {

    public static final String CODE = "d";

    private final String uuid;

    public IdentifierTag(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
