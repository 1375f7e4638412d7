package xyz.lanlevio.wallet.core.nostr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Immutable representation of a Nostr event aligned with NIP-01.
 *
 * @param id        SHA-256 serialized event id (hex)
 * @param pubkey    hex-encoded public key of the author
 * @param kind      NIP-defined event type discriminator
 * @param content   payload or message body (may be null when tags carry data)
 * @param createdAt timestamp when the event was authored
 * @param tags      indexable metadata entries (e.g. [["e", "<id>"], ["p", "<pubkey>"]])
 * @param sig       schnorr signature compatible with NIP-01 (optional for unsigned updates)
 * @deprecated Marked for removal; convert to nostr-java events via
 *             {@link xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter}.
 */
@Deprecated(since = "1.1.0", forRemoval = true)
public record NostrEvent(
        String id,
        String pubkey,
        int kind,
        String content,
        Instant createdAt,
        List<List<String>> tags,
        String sig) {

    /**
     * A single shared mapper; Jackson's ObjectMapper is thread-safe for writing once configured.
     */
    private static final ObjectMapper CANONICAL_MAPPER = new ObjectMapper();

    public NostrEvent {
        // A null timestamp becomes the current time, so two records built from the same null input
        // can differ in createdAt.
        createdAt = createdAt != null ? createdAt : Instant.now();
        // Copying makes the outer tag list unmodifiable and detached from the caller's list.
        tags = tags != null ? List.copyOf(tags) : List.of();
    }

    /**
     * Creates an unsigned event with deterministic identifier.
     *
     * @param pubkey author public key
     * @param kind   numeric event kind
     * @param content optional text payload
     * @param createdAt UTC timestamp
     * @param tags tag list following NIP-01 conventions
     * @return event instance without signature
     */
    public static NostrEvent unsigned(
            String pubkey,
            int kind,
            String content,
            Instant createdAt,
            List<List<String>> tags) {
        // The id is computed from the caller's createdAt before the constructor runs, so a null
        // createdAt fails here instead of being replaced with now.
        String id = generateDeterministicId(pubkey, kind, content, tags, createdAt);
        return new NostrEvent(id, pubkey, kind, content, createdAt, tags, null);
    }

    /**
     * Calculates the deterministic id defined by NIP-01.
     */
    public static String generateDeterministicId(
            String pubkey,
            int kind,
            String content,
            List<List<String>> tags,
            Instant createdAt) {
        Objects.requireNonNull(pubkey, "pubkey");
        Objects.requireNonNull(createdAt, "createdAt");

        // Builds the NIP-01 serialization array [0, pubkey, created_at, kind, tags, content];
        // field order decides the hash, so it must not change.
        ArrayNode root = CANONICAL_MAPPER.createArrayNode();
        root.add(0);
        root.add(pubkey);
        // Only whole seconds are hashed; sub-second precision in createdAt does not affect the id.
        root.add(createdAt.getEpochSecond());
        root.add(kind);

        ArrayNode tagsNode = CANONICAL_MAPPER.createArrayNode();
        if (tags != null) {
            for (List<String> tag : tags) {
                ArrayNode tagNode = CANONICAL_MAPPER.createArrayNode();
                if (tag != null) {
                    for (String value : tag) {
                        // Null tag values and null tags are serialized as "" and [] so the hash
                        // stays defined; such events hash as if empty strings were supplied.
                        tagNode.add(value == null ? "" : value);
                    }
                }
                tagsNode.add(tagNode);
            }
        }
        root.add(tagsNode);
        // Null content hashes the same as empty content.
        root.add(content != null ? content : "");

        try {
            // Compact output without extra whitespace is what the hash is taken over;
            // pretty-printing would change the id.
            byte[] canonical = CANONICAL_MAPPER.writeValueAsBytes(root);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(canonical);
            // Lowercase hex of the 32-byte digest, giving a 64-character id.
            return HexFormat.of().formatHex(hash);
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Failed to generate deterministic Nostr event id", e);
        }
    }
}
