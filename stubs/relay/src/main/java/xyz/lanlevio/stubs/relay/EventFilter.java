// Stand-in for a Nostr relay: one NIP-01 REQ filter and its match rules.
package xyz.lanlevio.stubs.relay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A NIP-01 filter: {@code ids}, {@code authors}, {@code kinds}, {@code #<letter>} tag values,
 * {@code since}, {@code until} and {@code limit}. Every condition present must hold; within a
 * list any one value may match. Keys the relay does not know are ignored.
 */
final class EventFilter {

    private Set<String> ids;
    private Set<String> authors;
    private Set<Long> kinds;
    private final Map<String, Set<String>> tags = new HashMap<>();
    private Long since;
    private Long until;
    private Integer limit;

    private EventFilter() {
    }

    /** Parses a filter object; throws {@link IllegalArgumentException} with the reason when malformed. */
    static EventFilter parse(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("filter is not a JSON object");
        }
        EventFilter filter = new EventFilter();
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            String key = field.getKey();
            JsonNode value = field.getValue();
            switch (key) {
                case "ids" -> filter.ids = strings(key, value);
                case "authors" -> filter.authors = strings(key, value);
                case "kinds" -> {
                    if (!value.isArray()) {
                        throw new IllegalArgumentException("kinds must be an array of integers");
                    }
                    filter.kinds = new HashSet<>();
                    for (JsonNode k : value) {
                        if (!k.isIntegralNumber()) {
                            throw new IllegalArgumentException("kinds must be an array of integers");
                        }
                        filter.kinds.add(k.asLong());
                    }
                }
                case "since" -> filter.since = number(key, value);
                case "until" -> filter.until = number(key, value);
                case "limit" -> filter.limit = (int) Math.max(0, Math.min(Integer.MAX_VALUE, number(key, value)));
                default -> {
                    if (key.length() == 2 && key.charAt(0) == '#' && Character.isLetter(key.charAt(1))) {
                        filter.tags.put(key.substring(1), strings(key, value));
                    }
                }
            }
        }
        return filter;
    }

    private static Set<String> strings(String key, JsonNode value) {
        if (!value.isArray()) {
            throw new IllegalArgumentException(key + " must be an array of strings");
        }
        Set<String> out = new HashSet<>();
        for (JsonNode v : value) {
            if (!v.isTextual()) {
                throw new IllegalArgumentException(key + " must be an array of strings");
            }
            out.add(v.asText());
        }
        return out;
    }

    private static long number(String key, JsonNode value) {
        if (!value.isNumber()) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        return value.asLong();
    }

    /** The filter's limit, or null when it has none; it bounds only the stored events sent before EOSE. */
    Integer limit() {
        return limit;
    }

    /** Whether the event (already checked to be well formed) satisfies every condition but the limit. */
    boolean matches(JsonNode event) {
        if (ids != null && !ids.contains(event.get("id").asText())) {
            return false;
        }
        if (authors != null && !authors.contains(event.get("pubkey").asText())) {
            return false;
        }
        if (kinds != null && !kinds.contains(event.get("kind").asLong())) {
            return false;
        }
        long createdAt = event.get("created_at").asLong();
        if (since != null && createdAt < since) {
            return false;
        }
        if (until != null && createdAt > until) {
            return false;
        }
        for (Map.Entry<String, Set<String>> wanted : tags.entrySet()) {
            boolean found = false;
            for (JsonNode tag : event.get("tags")) {
                if (tag.size() > 1 && tag.get(0).asText().equals(wanted.getKey())
                        && wanted.getValue().contains(tag.get(1).asText())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
