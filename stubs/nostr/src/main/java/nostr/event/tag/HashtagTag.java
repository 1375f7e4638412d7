// Stand-in for the nostr-java library type nostr.event.tag.HashtagTag: the NIP-01 "t" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class HashtagTag extends BaseTag {

    public static final String CODE = "t";

    private final String hashTag;

    public HashtagTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public String getHashTag() {
        return hashTag;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
