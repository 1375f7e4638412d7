// Stand-in for the nostr-java library type nostr.event.filter.HashtagTagFilter: the NIP-01 "#t" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.HashtagTag;
import nostr.event.impl.GenericEvent;

public class HashtagTagFilter implements Filterable {

    public static final String FILTER_KEY = "#t";

    private final HashtagTag hashtagTag;

    public HashtagTagFilter(HashtagTag hashtagTag) {
        this.hashtagTag = hashtagTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "t", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) hashtagTag;
    }

    @Override
    public String getFilterableValue() {
        return hashtagTag.getHashTag();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
