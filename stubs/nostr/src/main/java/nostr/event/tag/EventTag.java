// Stand-in for the nostr-java library type nostr.event.tag.EventTag: the NIP-01 "e" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class EventTag extends BaseTag {

    public static final String CODE = "e";

    private final String idEvent;

    public EventTag(String idEvent) {
        this.idEvent = idEvent;
    }

    public String getIdEvent() {
        return idEvent;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
