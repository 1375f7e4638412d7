package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Builder for constructing Nostr event filters (NIP-01 compliant).
 */
public class NostrEventFilterBuilder {
    /**
     * A null array means the criterion was not set; build() passes nulls through so the accessors
     * return Optional.empty().
     */
    private int[] kinds;
    private String[] authors;
    private String[] ids;
    /**
     * Starts empty rather than null so tag() can add to it directly; build() turns an empty map
     * into null, giving Optional.empty().
     */
    private Map<String, String[]> tags = new HashMap<>();
    private Instant since;
    private Instant until;
    private String search;
    /**
     * Boxed so that "never set" (null) is distinct from an explicit limit of 0.
     */
    private Integer limit;
    
    /**
     * Package-private constructor; use {@link NostrEventFilter#builder()}.
     */
    NostrEventFilterBuilder() {
    }

    /**
     * Set event kinds to filter by (NIP-01 'kinds' field).
     *
     * @param kinds Event kind numbers (e.g., 0 for metadata, 3 for contacts)
     * @return This builder
     */
    public NostrEventFilterBuilder kinds(int... kinds) {
        // The varargs array is copied so later changes to the caller's array do not alter the
        // filter; passing null clears the criterion.
        this.kinds = kinds != null ? Arrays.copyOf(kinds, kinds.length) : null;
        return this;
    }
    
    /**
     * Set public keys to filter by (NIP-01 'authors' field).
     * Filters events where pubkey equals one of these values.
     *
     * @param authors Hex-encoded public keys (64 chars each)
     * @return This builder
     */
    public NostrEventFilterBuilder authors(String... authors) {
        // Copied for the same reason as kinds; an empty call stores an empty array, which differs
        // from not filtering.
        this.authors = authors != null ? Arrays.copyOf(authors, authors.length) : null;
        return this;
    }
    
    /**
     * Set event IDs to filter by (NIP-01 'ids' field).
     *
     * @param ids Event IDs (hex-encoded)
     * @return This builder
     */
    public NostrEventFilterBuilder ids(String... ids) {
        // Copied like kinds and authors; a null argument resets the criterion to unset.
        this.ids = ids != null ? Arrays.copyOf(ids, ids.length) : null;
        return this;
    }

    /**
     * Add a single-letter tag filter (e.g. "p", "e", "t").
     * Do not include the '#' prefix.
     *
     * @param tagName tag name without '#' prefix
     * @param values acceptable tag values
     * @return This builder
     */
    public NostrEventFilterBuilder tag(String tagName, String... values) {
        // A null name, null values or zero values are ignored silently, leaving any earlier filter
        // for that tag in place.
        if (tagName != null && values != null && values.length > 0) {
            // Calling again with the same tag name replaces the earlier values rather than merging
            // them.
            this.tags.put(tagName, Arrays.copyOf(values, values.length));
        }
        return this;
    }

    /**
     * Shorthand for tag("p", pubkeys).
     */
    public NostrEventFilterBuilder pTag(String... pubkeys) {
        return tag("p", pubkeys);
    }

    /**
     * Shorthand for tag("e", eventIds).
     */
    public NostrEventFilterBuilder eTag(String... eventIds) {
        return tag("e", eventIds);
    }

    /**
     * Shorthand for tag("d", identifiers).
     * Used for finding specific replaceable events (e.g., NIP-60 wallet).
     *
     * @param identifiers d-tag identifier values
     * @return This builder
     */
    public NostrEventFilterBuilder dTag(String... identifiers) {
        return tag("d", identifiers);
    }

    /**
     * Set earliest timestamp for events to include.
     * 
     * @param since Earliest timestamp
     * @return This builder
     */
    public NostrEventFilterBuilder since(Instant since) {
        this.since = since;
        return this;
    }
    
    /**
     * Set latest timestamp for events to include.
     * 
     * @param until Latest timestamp
     * @return This builder
     */
    public NostrEventFilterBuilder until(Instant until) {
        this.until = until;
        return this;
    }
    
    /**
     * Set full-text search query (NIP-50 'search' field).
     * Searches event content for the given text/phrase.
     * Useful for finding events by content when author is unknown.
     *
     * @param query Search term or phrase
     * @return This builder
     */
    public NostrEventFilterBuilder search(String query) {
        this.search = query;
        return this;
    }
    
    /**
     * Set maximum number of events to return.
     * 
     * @param limit Event limit
     * @return This builder
     */
    public NostrEventFilterBuilder limit(int limit) {
        // No range check; a zero or negative limit is stored and passed on as given.
        this.limit = limit;
        return this;
    }
    
    /**
     * Build the Nostr event filter.
     * 
     * @return Immutable filter instance
     */
    public NostrEventFilter build() {
        // The tag map is copied immutably, but the arrays and map values are handed over without a
        // second copy, so a reused builder's later changes to kinds, authors or ids do not affect
        // built filters only because setters replace the array.
        return new ImmutableNostrEventFilter(
            kinds,
            authors,
            ids,
            tags.isEmpty() ? null : Map.copyOf(tags),
            since,
            until,
            search,
            limit
        );
    }
    
    /**
     * Immutable implementation of NostrEventFilter.
     */
    private static final class ImmutableNostrEventFilter implements NostrEventFilter {
        private final int[] kinds;
        private final String[] authors;
        private final String[] ids;
        private final Map<String, String[]> tags;
        private final Instant since;
        private final Instant until;
        private final String search;
        private final Integer limit;

        /**
         * Stores the given references without copying; the builder is the only caller and already
         * made the copies.
         */
        ImmutableNostrEventFilter(int[] kinds,
                                  String[] authors,
                                  String[] ids,
                                  Map<String, String[]> tags,
                                  Instant since,
                                  Instant until,
                                  String search,
                                  Integer limit) {
            this.kinds = kinds;
            this.authors = authors;
            this.ids = ids;
            this.tags = tags;
            this.since = since;
            this.until = until;
            this.search = search;
            this.limit = limit;
        }
        
        @Override
        public Optional<int[]> kinds() {
            // The internal array is returned directly, so a caller that writes into it changes
            // this filter.
            return Optional.ofNullable(kinds);
        }
        
        @Override
        public Optional<String[]> authors() {
            return Optional.ofNullable(authors);
        }
        
        @Override
        public Optional<String[]> ids() {
            return Optional.ofNullable(ids);
        }

        @Override
        public Optional<Map<String, String[]>> tags() {
            return Optional.ofNullable(tags);
        }

        @Override
        public Optional<Instant> since() {
            return Optional.ofNullable(since);
        }

        @Override
        public Optional<Instant> until() {
            return Optional.ofNullable(until);
        }

        @Override
        public Optional<String> search() {
            return Optional.ofNullable(search);
        }

        @Override
        public OptionalInt limit() {
            // The boxed limit is unboxed only when set, so an unset limit stays empty rather than
            // turning into 0.
            return limit != null ? OptionalInt.of(limit) : OptionalInt.empty();
        }
        
    }
}
