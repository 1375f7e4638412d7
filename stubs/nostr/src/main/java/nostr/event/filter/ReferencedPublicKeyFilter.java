// Stand-in for the nostr-java library type nostr.event.filter.ReferencedPublicKeyFilter: the NIP-01 "#p" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.PubKeyTag;
import nostr.event.impl.GenericEvent;

public class ReferencedPublicKeyFilter implements Filterable {

    public static final String FILTER_KEY = "#p";

    private final PubKeyTag pubKeyTag;

    public ReferencedPublicKeyFilter(PubKeyTag pubKeyTag) {
        this.pubKeyTag = pubKeyTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "p", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) pubKeyTag;
    }

    @Override
    public String getFilterableValue() {
        return pubKeyTag.getPublicKey().toHexString();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
