// Stand-in for the nostr-java library type nostr.event.impl.GenericEvent: a NIP-01 event with its
// canonical serialization, id (sha256 of [0,pubkey,created_at,kind,tags,content]) and BIP-340
// signature checks.
package nostr.event.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import nostr.base.ISignable;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.base.json.EventJsonMapper;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.BaseEvent;
import nostr.event.BaseTag;
import nostr.util.NostrUtil;

public class GenericEvent extends BaseEvent implements ISignable {

    private String id;
    private PublicKey pubKey;
    private Long createdAt;
    private Integer kind;
    private List<BaseTag> tags = new ArrayList<>();
    private String content;
    private Signature signature;

    public GenericEvent() {
    }

    /** An event known only by its id (as used in id filters). */
    public GenericEvent(String id) {
        this.id = id;
    }

    public GenericEvent(PublicKey pubKey, Integer kind, List<BaseTag> tags, String content) {
        this.pubKey = pubKey;
        this.kind = kind;
        this.tags = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
        this.content = content;
    }

    /**
     * Fills in created_at (now, when unset) and recomputes the id from the serialized event.
     */
    public void update() {
        if (createdAt == null) {
            createdAt = Instant.now().getEpochSecond();
        }
        this.id = NostrUtil.bytesToHex(NostrUtil.sha256(serialize().getBytes(StandardCharsets.UTF_8)));
    }

    /** The NIP-01 id preimage: [0,pubkey,created_at,kind,tags,content] as compact JSON. */
    private String serialize() {
        if (pubKey == null || createdAt == null || kind == null) {
            throw new IllegalStateException("pubkey, created_at and kind are required to serialize an event");
        }
        ArrayNode array = EventJsonMapper.mapper().createArrayNode();
        array.add(0);
        array.add(pubKey.toHexString());
        array.add(createdAt);
        array.add(kind);
        array.add(tagsToArrayNode());
        array.add(content != null ? content : "");
        return writeJson(array);
    }

    /**
     * Checks the event: required fields present, id matching the serialized event and a valid
     * signature by the event's pubkey.
     *
     * @throws IllegalStateException when any check fails
     */
    public void validate() {
        if (id == null || !id.matches("[0-9a-f]{64}")) {
            throw new IllegalStateException("Invalid event id: " + id);
        }
        if (signature == null) {
            throw new IllegalStateException("Event is not signed");
        }
        String expected = NostrUtil.bytesToHex(NostrUtil.sha256(serialize().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(id)) {
            throw new IllegalStateException("Event id does not match its content: " + id);
        }
        if (!Schnorr.verify(NostrUtil.hexToBytes(id), pubKey.getRawData(), signature.getRawData())) {
            throw new IllegalStateException("Invalid signature for event " + id);
        }
    }

    /** The full NIP-01 event object {id,pubkey,created_at,kind,tags,content,sig}. */
    public ObjectNode toJsonNode() {
        ObjectNode node = EventJsonMapper.mapper().createObjectNode();
        node.put("id", id);
        node.put("pubkey", pubKey != null ? pubKey.toHexString() : null);
        if (createdAt != null) {
            node.put("created_at", createdAt);
        } else {
            node.putNull("created_at");
        }
        if (kind != null) {
            node.put("kind", kind);
        } else {
            node.putNull("kind");
        }
        node.set("tags", tagsToArrayNode());
        node.put("content", content != null ? content : "");
        node.put("sig", signature != null ? signature.toString() : null);
        return node;
    }

    /** Recomputes the id and returns it as the 32-byte message to sign. */
    @Override
    public byte[] getSignableMessage() {
        update();
        return NostrUtil.hexToBytes(id);
    }

    private ArrayNode tagsToArrayNode() {
        ArrayNode tagsNode = EventJsonMapper.mapper().createArrayNode();
        if (tags != null) {
            for (BaseTag tag : tags) {
                ArrayNode tagNode = tagsNode.addArray();
                if (tag != null) {
                    tag.toList().forEach(element -> tagNode.add(element != null ? element : ""));
                }
            }
        }
        return tagsNode;
    }

    private static String writeJson(JsonNode node) {
        try {
            return EventJsonMapper.mapper().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write event JSON", e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public void setPubKey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public List<BaseTag> getTags() {
        return tags;
    }

    public void setTags(List<BaseTag> tags) {
        this.tags = tags;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "GenericEvent" + toJsonNode();
    }
}
