// Stand-in for the nostr-java library type nostr.base.json.EventJsonMapper: the shared Jackson
// mapper for event and message JSON.
package nostr.base.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class EventJsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EventJsonMapper() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
