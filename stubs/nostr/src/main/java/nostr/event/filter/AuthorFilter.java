// Stand-in for the nostr-java library type nostr.event.filter.AuthorFilter: the NIP-01 "authors" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.base.PublicKey;
import nostr.event.impl.GenericEvent;

public class AuthorFilter implements Filterable {

    public static final String FILTER_KEY = "authors";

    private final PublicKey publicKey;

    public AuthorFilter(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> event.getPubKey() != null && event.getPubKey().equals(publicKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) publicKey;
    }

    @Override
    public String getFilterableValue() {
        return publicKey.toHexString();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
