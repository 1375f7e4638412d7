// Stand-in helper for the nostr-java library's tag filters: does an event carry a tag with a given
// code and first value.
package nostr.event.filter;

import java.util.List;

import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;

final class TagMatch {

    private TagMatch() {
    }

    static boolean hasTag(GenericEvent event, String code, Object value) {
        if (event.getTags() == null) {
            return false;
        }
        for (BaseTag tag : event.getTags()) {
            if (tag != null && code.equals(tag.getCode())) {
                List<String> values = tag.getTagValues();
                if (!values.isEmpty() && values.get(0).equals(String.valueOf(value))) {
                    return true;
                }
            }
        }
        return false;
    }
}
