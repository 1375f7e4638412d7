// Stand-in for the nostr-java library type nostr.event.message.ReqMessage: the NIP-01
// ["REQ", <subscription id>, <filter>...] message.
package nostr.event.message;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;

import nostr.event.filter.Filters;

public class ReqMessage extends BaseMessage {

    public static final String COMMAND = "REQ";

    private final String subscriptionId;
    private final List<Filters> filtersList;

    public ReqMessage(String subscriptionId, List<Filters> filtersList) {
        super(COMMAND);
        if (subscriptionId == null || subscriptionId.isEmpty() || subscriptionId.length() > 64) {
            throw new IllegalArgumentException("subscription id must be 1 to 64 characters");
        }
        this.subscriptionId = subscriptionId;
        this.filtersList = List.copyOf(filtersList);
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    protected void addElements(ArrayNode array) {
        array.add(subscriptionId);
        filtersList.forEach(filters -> array.add(filters.toJsonNode()));
    }
}
