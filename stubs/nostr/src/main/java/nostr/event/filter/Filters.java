// Stand-in for the nostr-java library type nostr.event.filter.Filters: one NIP-01 filter object,
// the conditions grouped by filter key plus an optional limit, with its REQ JSON form.
package nostr.event.filter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nostr.base.json.EventJsonMapper;

public class Filters {

    private final Map<String, List<Filterable>> filtersMap = new LinkedHashMap<>();
    private Integer limit;

    public Filters(Filterable... filterables) {
        this(List.of(filterables));
    }

    public Filters(List<Filterable> filterables) {
        if (filterables == null || filterables.isEmpty()) {
            throw new IllegalArgumentException("Filters require at least one condition");
        }
        for (Filterable filterable : filterables) {
            filtersMap.computeIfAbsent(filterable.getFilterKey(), key -> new ArrayList<>()).add(filterable);
        }
    }

    public Map<String, List<Filterable>> getFiltersMap() {
        return Collections.unmodifiableMap(filtersMap);
    }

    /** The conditions under one filter key, empty when there are none. */
    public List<Filterable> getFilterByType(String type) {
        return filtersMap.getOrDefault(type, List.of());
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /** The "kinds" values, or {@code null} when the filter has none. */
    public List<Integer> getKinds() {
        return valuesOf("kinds", Integer.class);
    }

    /** The "authors" values (hex keys), or {@code null} when the filter has none. */
    public List<String> getAuthors() {
        return valuesOf("authors", String.class);
    }

    /** The "ids" values, or {@code null} when the filter has none. */
    public List<String> getIds() {
        return valuesOf("ids", String.class);
    }

    /** The "since" bound (the latest one when several are given), or {@code null}. */
    public Long getSince() {
        List<Long> values = valuesOf("since", Long.class);
        return values == null ? null : Collections.max(values);
    }

    /** The "until" bound (the earliest one when several are given), or {@code null}. */
    public Long getUntil() {
        List<Long> values = valuesOf("until", Long.class);
        return values == null ? null : Collections.min(values);
    }

    /** The "#x" tag conditions keyed by tag name without '#', or {@code null} when there are none. */
    public Map<String, List<String>> getTagFilters() {
        Map<String, List<String>> tagFilters = new LinkedHashMap<>();
        filtersMap.forEach((key, filterables) -> {
            if (key.startsWith("#")) {
                List<String> values = new ArrayList<>();
                filterables.forEach(f -> values.add(String.valueOf(f.getFilterableValue())));
                tagFilters.put(key.substring(1), values);
            }
        });
        return tagFilters.isEmpty() ? null : tagFilters;
    }

    /** The NIP-01 filter object as sent in a REQ. */
    public ObjectNode toJsonNode() {
        ObjectNode node = EventJsonMapper.mapper().createObjectNode();
        filtersMap.forEach((key, filterables) -> {
            if ("since".equals(key)) {
                node.put(key, getSince());
            } else if ("until".equals(key)) {
                node.put(key, getUntil());
            } else {
                ArrayNode values = node.putArray(key);
                filterables.forEach(f -> f.addToArrayNode(values));
            }
        });
        if (limit != null) {
            node.put("limit", limit);
        }
        return node;
    }

    private <T> List<T> valuesOf(String key, Class<T> type) {
        List<Filterable> filterables = filtersMap.get(key);
        if (filterables == null || filterables.isEmpty()) {
            return null;
        }
        List<T> values = new ArrayList<>(filterables.size());
        filterables.forEach(f -> values.add(type.cast(f.getFilterableValue())));
        return values;
    }

    @Override
    public String toString() {
        return toJsonNode().toString();
    }
}
