/*
 * Converts between nostr-java GenericEvent objects, a JSON text form of an event, and nostrdb Note
 * records. toJson fills a fixed JSON template with the event's fields, using Jackson only for the
 * tags array and a hand-written escape for the content; fromJson parses that shape back with
 * Jackson, and fromNote copies the fields from a Note. Both readers rebuild each non-empty tag
 * array as a GenericTag, taking the first element as the code and the rest as parameters, so a
 * typed tag read back comes back as a GenericTag. All calls share one ObjectMapper.
 */
package xyz.lanlevio.wallet.storage.nostrdb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.nostrdb.Note;

@Slf4j
class NostrEventJsonConverter {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Any exception inside the body, such as one from a null public key, is rethrown as
     * IllegalArgumentException.
     */
    String toJson(GenericEvent event) {
        try {
            ArrayNode tagsArray = objectMapper.createArrayNode();
            if (event.getTags() != null) {
                for (BaseTag tag : event.getTags()) {
                    ArrayNode tagArray = objectMapper.createArrayNode();
                    // The code always comes first in the array, and extractTagCode gives "" when
                    // no code can be read.
                    tagArray.add(extractTagCode(tag));

                    // GenericTag parameters are written as they are; any other tag type writes
                    // each supported field value, "" when unset.
                    if (tag instanceof GenericTag) {
                        GenericTag genericTag = (GenericTag) tag;
                        List<String> params = genericTag.getParams();
                        if (params != null) {
                            for (String param : params) {
                                // A null parameter becomes "" so that later parameters keep their
                                // positions; for example, params ["abc", null] are written as
                                // [code, "abc", ""].
                                tagArray.add(param != null ? param : "");
                            }
                        }
                    } else {
                        for (Field field : tag.getSupportedFields()) {
                            tagArray.add(tag.getFieldValue(field).orElse(""));
                        }
                    }
                    tagsArray.add(tagArray);
                }
            }

            // Jackson renders the tags array to text, which is then inserted unquoted through %s.
            String tagsJson = objectMapper.writeValueAsString(tagsArray);
            // The escape covers backslash, quote, newline, carriage return and tab, and writes
            // other control characters as \\u escapes.
            String content = event.getContent() != null ? escapeJsonString(event.getContent()) : "";

            // created_at and kind use %d, so they come out as JSON numbers. An unset signature
            // gives "sig":"", which fromJson treats the same as a missing sig.
            return String.format(
                "{\"id\":\"%s\",\"pubkey\":\"%s\",\"created_at\":%d,\"kind\":%d,\"tags\":%s,\"content\":\"%s\",\"sig\":\"%s\"}",
                event.getId(),
                event.getPubKey().toString(),
                event.getCreatedAt(),
                event.getKind(),
                tagsJson,
                content,
                event.getSignature() != null ? event.getSignature().toString() : ""
            );
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to serialize event to JSON", e);
        }
    }

    GenericEvent fromNote(Note note) {
        try {
            GenericEvent event = new GenericEvent();
            event.setId(note.id());
            event.setPubKey(new PublicKey(note.pubkey()));
            event.setCreatedAt(note.createdAt());
            event.setKind(note.kind());
            event.setContent(note.content());

            // An empty or null signature leaves the event unsigned instead of being passed to
            // Signature.fromString.
            if (note.sig() != null && !note.sig().isEmpty()) {
                event.setSignature(Signature.fromString(note.sig()));
            }

            List<BaseTag> tags = new ArrayList<>();
            if (note.tags() != null) {
                for (List<String> tagValues : note.tags()) {
                    if (tagValues != null && !tagValues.isEmpty()) {
                        String code = tagValues.get(0);
                        // For the tag ["e","abc","wss"], the code is "e" and the params are
                        // ["abc","wss"]. A one-element tag gets no params.
                        String[] params = tagValues.subList(1, tagValues.size()).toArray(new String[0]);
                        tags.add(GenericTag.of(code, params));
                    }
                }
            }
            event.setTags(tags);
            return event;
        } catch (Exception e) {
            log.warn("Failed to convert note to event: {}", e.getMessage());
            throw new IllegalArgumentException("Failed to convert note to event", e);
        }
    }

    GenericEvent fromJson(String json) {
        try {
            JsonNode node = objectMapper.readTree(json);
            GenericEvent event = new GenericEvent();
            // node.get returns null for a missing field, so a missing id, pubkey, created_at, kind
            // or content throws a NullPointerException. That exception is not caught by the
            // JsonProcessingException handler below.
            event.setId(node.get("id").asText());
            event.setPubKey(new PublicKey(node.get("pubkey").asText()));
            event.setCreatedAt(node.get("created_at").asLong());
            event.setKind(node.get("kind").asInt());
            event.setContent(node.get("content").asText());

            String sig = node.has("sig") ? node.get("sig").asText() : null;
            if (sig != null && !sig.isEmpty()) {
                event.setSignature(Signature.fromString(sig));
            }

            List<BaseTag> tags = new ArrayList<>();
            JsonNode tagsNode = node.get("tags");
            if (tagsNode != null && tagsNode.isArray()) {
                for (JsonNode tagNode : tagsNode) {
                    if (tagNode.isArray() && tagNode.size() > 0) {
                        String code = tagNode.get(0).asText();
                        String[] params = new String[tagNode.size() - 1];
                        for (int i = 1; i < tagNode.size(); i++) {
                            // asText gives non-text values in text form; for example, the number 5
                            // becomes "5".
                            params[i - 1] = tagNode.get(i).asText();
                        }
                        tags.add(GenericTag.of(code, params));
                    }
                }
            }
            event.setTags(tags);
            return event;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to parse JSON to event", e);
        }
    }

    private String escapeJsonString(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again.
        String escaped = value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String extractTagCode(BaseTag tag) {
        try {
            String code = tag.getCode();
            return code != null ? code : "";
        } catch (NullPointerException e) {
            return "";
        }
    }
}
