// Stand-in for the nostr-java library type nostr.event.message.CloseMessage: the NIP-01
// ["CLOSE", <subscription id>] message.
package nostr.event.message;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class CloseMessage extends BaseMessage {

    public static final String COMMAND = "CLOSE";

    private final String subscriptionId;

    public CloseMessage(String subscriptionId) {
        super(COMMAND);
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected void addElements(ArrayNode array) {
        array.add(subscriptionId);
    }
}
