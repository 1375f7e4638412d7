// Stand-in for the nostrdb binding type Filter: a NIP-01 style note filter (kinds, authors, tags, since, until, search, limit).
package xyz.lanlevio.nostrdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Immutable note filter built with {@link #builder()}. A note matches when every criterion that
 * was set matches: its kind is one of the kinds, its author one of the authors, for each tag name
 * it has a tag of that name whose first value is one of the given values, its created_at lies in
 * [since, until], and its content contains every whitespace-separated search term (ignoring
 * case). Criteria that were not set match everything. The limit caps query results.
 */
public final class Filter implements AutoCloseable {

    private final Set<Integer> kinds;
    private final Set<String> authors;
    private final Map<String, Set<String>> tags;
    private final Long since;
    private final Long until;
    private final List<String> searchTerms;
    private final Integer limit;
    private volatile boolean closed;

    private Filter(Builder b) {
        this.kinds = b.kinds;
        this.authors = b.authors;
        this.tags = b.tags;
        this.since = b.since;
        this.until = b.until;
        this.searchTerms = b.searchTerms;
        this.limit = b.limit;
    }

    public static Builder builder() {
        return new Builder();
    }

    Set<Integer> kinds() {
        return kinds;
    }

    Set<String> authors() {
        return authors;
    }

    /** Limit set on the filter, or {@code Integer.MAX_VALUE} when none was set. */
    int limitOrMax() {
        return limit != null ? limit : Integer.MAX_VALUE;
    }

    void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Filter is closed");
        }
    }

    boolean matches(Note note) {
        if (kinds != null && !kinds.contains(note.kind())) {
            return false;
        }
        if (authors != null && !authors.contains(note.pubkey().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (since != null && note.createdAt() < since) {
            return false;
        }
        if (until != null && note.createdAt() > until) {
            return false;
        }
        for (Map.Entry<String, Set<String>> wanted : tags.entrySet()) {
            boolean found = false;
            for (List<String> tag : note.tags()) {
                if (tag.size() >= 2 && wanted.getKey().equals(tag.get(0)) && wanted.getValue().contains(tag.get(1))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        if (searchTerms != null) {
            String content = note.content() == null ? "" : note.content().toLowerCase(Locale.ROOT);
            for (String term : searchTerms) {
                if (!content.contains(term)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Builder for {@link Filter}; each call replaces the earlier value of that criterion. */
    public static final class Builder {
        private Set<Integer> kinds;
        private Set<String> authors;
        private final Map<String, Set<String>> tags = new LinkedHashMap<>();
        private Long since;
        private Long until;
        private List<String> searchTerms;
        private Integer limit;

        private Builder() {
        }

        public Builder kinds(int... kinds) {
            this.kinds = new HashSet<>();
            for (int kind : kinds) {
                this.kinds.add(kind);
            }
            return this;
        }

        /** Authors as hex public keys; compared ignoring case. */
        public Builder authors(String... authors) {
            this.authors = new HashSet<>();
            for (String author : authors) {
                this.authors.add(author.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        /** Lower bound on created_at in epoch seconds, inclusive. */
        public Builder since(long since) {
            this.since = since;
            return this;
        }

        /** Upper bound on created_at in epoch seconds, inclusive. */
        public Builder until(long until) {
            this.until = until;
            return this;
        }

        /** Full-text search: every whitespace-separated term must occur in the content. */
        public Builder search(String query) {
            List<String> terms = new ArrayList<>();
            for (String term : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!term.isEmpty()) {
                    terms.add(term);
                }
            }
            this.searchTerms = terms;
            return this;
        }

        public Builder pTag(String... values) {
            return tag("p", values);
        }

        public Builder eTag(String... values) {
            return tag("e", values);
        }

        public Builder dTag(String... values) {
            return tag("d", values);
        }

        public Builder tag(String name, String... values) {
            tags.put(name, new HashSet<>(Arrays.asList(values)));
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Filter build() {
            return new Filter(this);
        }
    }
}
