// Stand-in for the nostr-java library type nostr.event.message.BaseMessage: a NIP-01 client-to-relay
// message, encoded as a JSON array whose first element is the command.
package nostr.event.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;

import nostr.base.json.EventJsonMapper;

public abstract class BaseMessage {

    private final String command;

    protected BaseMessage(String command) {
        this.command = command;
    }

    /** Adds the elements that follow the command. */
    protected abstract void addElements(ArrayNode array);

    /** The wire frame, e.g. ["CLOSE","sub-1"]. */
    public String encode() throws JsonProcessingException {
        ArrayNode array = EventJsonMapper.mapper().createArrayNode();
        array.add(command);
        addElements(array);
        return EventJsonMapper.mapper().writeValueAsString(array);
    }
}
