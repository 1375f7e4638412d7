package xyz.lanlevio.identity.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Objects;

/**
 * A Nostr event (NIP-01) as handled by the identity domain.
 * <p>
 * An unsigned event has no ID, public key or signature; the signer fills them in.
 * </p>
 *
 * @param id        event ID (hex), or null before signing
 * @param pubkey    author public key (hex), or null before signing
 * @param createdAt timestamp in seconds since the epoch, or null for "now" at signing time
 * @param kind      event kind
 * @param tags      event tags
 * @param content   event content
 * @param sig       Schnorr signature (hex), or null before signing
 */
public record NostrEvent(
        String id,
        String pubkey,
        Long createdAt,
        int kind,
        List<Tag> tags,
        String content,
        String sig
) {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public NostrEvent {
        tags = tags != null ? List.copyOf(tags) : List.of();
        content = content != null ? content : "";
    }

    /**
     * Creates an unsigned event.
     */
    public NostrEvent(int kind, String content, List<Tag> tags, Long createdAt) {
        this(null, null, createdAt, kind, tags, content, null);
    }

    public boolean isSigned() {
        return sig != null;
    }

    /**
     * Serializes the event as a NIP-01 JSON object. Fields that are not set (id, pubkey,
     * created_at, sig) are left out.
     *
     * @return the JSON text
     */
    public String toJson() {
        ObjectNode node = MAPPER.createObjectNode();
        if (id != null) {
            node.put("id", id);
        }
        if (pubkey != null) {
            node.put("pubkey", pubkey);
        }
        if (createdAt != null) {
            node.put("created_at", createdAt);
        }
        node.put("kind", kind);
        ArrayNode tagsNode = node.putArray("tags");
        for (Tag tag : tags) {
            ArrayNode tagNode = tagsNode.addArray();
            for (String value : tag.values()) {
                tagNode.add(value);
            }
        }
        node.put("content", content);
        if (sig != null) {
            node.put("sig", sig);
        }
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize event", e);
        }
    }

    /**
     * An event tag: the tag name followed by its values, e.g. {@code ["p", "<pubkey>"]}.
     *
     * @param values the tag elements
     */
    public record Tag(String... values) {
        public Tag {
            Objects.requireNonNull(values, "Tag values cannot be null");
            values = values.clone();
        }
    }
}
