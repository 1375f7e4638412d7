// Stand-in for the nostr-java library type nostr.event.message.EventMessage: the NIP-01
// ["EVENT", <event JSON>] message.
package nostr.event.message;

import com.fasterxml.jackson.databind.node.ArrayNode;

import nostr.event.impl.GenericEvent;

public class EventMessage extends BaseMessage {

    public static final String COMMAND = "EVENT";

    private final GenericEvent event;

    public EventMessage(GenericEvent event) {
        super(COMMAND);
        this.event = event;
    }

    public GenericEvent getEvent() {
        return event;
    }

    @Override
    protected void addElements(ArrayNode array) {
        array.add(event.toJsonNode());
    }
}
