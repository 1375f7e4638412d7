// Stand-in for the nostr-java library type nostr.event.tag.GeohashTag: the NIP-01 "g" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class GeohashTag extends BaseTag {

    public static final String CODE = "g";

    private final String location;

    public GeohashTag(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
