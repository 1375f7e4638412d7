// Stand-in for the nostr-java library type nostr.event.filter.UrlTagFilter: the NIP-01 "#u" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.UrlTag;
import nostr.event.impl.GenericEvent;

public class UrlTagFilter implements Filterable {

    public static final String FILTER_KEY = "#u";

    private final UrlTag urlTag;

    public UrlTagFilter(UrlTag urlTag) {
        this.urlTag = urlTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "u", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) urlTag;
    }

    @Override
    public String getFilterableValue() {
        return urlTag.getUrl();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
