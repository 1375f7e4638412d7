// Stand-in for the nostr-java library type nostr.event.filter.VoteTagFilter: the NIP-01 "#v" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.VoteTag;
import nostr.event.impl.GenericEvent;

public class VoteTagFilter implements Filterable {

    public static final String FILTER_KEY = "#v";

    private final VoteTag voteTag;

    public VoteTagFilter(VoteTag voteTag) {
        this.voteTag = voteTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "v", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) voteTag;
    }

    @Override
    public String getFilterableValue() {
        return String.valueOf(voteTag.getVote());
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
