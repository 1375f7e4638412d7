// Stand-in for the nostr-java library type nostr.event.tag.UrlTag: the NIP-01 "u" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class UrlTag extends BaseTag {

    public static final String CODE = "u";

    private final String url;

    public UrlTag(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
