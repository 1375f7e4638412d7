// Stand-in for a Nostr relay: checks a received event's NIP-01 id and BIP-340 signature.
package xyz.lanlevio.stubs.relay;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import nostr.crypto.schnorr.Schnorr;

/**
 * Checks the shape, id and signature of a NIP-01 event, as a relay does before it accepts one.
 */
final class EventCheck {

    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern HEX128 = Pattern.compile("[0-9a-f]{128}");

    private EventCheck() {
    }

    /**
     * Checks an event object.
     *
     * @return null when the event is well formed and its id and signature hold, else a NIP-01
     *         reason starting with {@code "invalid: "}
     */
    static String problem(ObjectMapper mapper, JsonNode event) {
        if (event == null || !event.isObject()) {
            return "invalid: event is not a JSON object";
        }
        JsonNode id = event.get("id");
        JsonNode pubkey = event.get("pubkey");
        JsonNode createdAt = event.get("created_at");
        JsonNode kind = event.get("kind");
        JsonNode tags = event.get("tags");
        JsonNode content = event.get("content");
        JsonNode sig = event.get("sig");
        if (id == null || !id.isTextual() || !HEX64.matcher(id.asText()).matches()) {
            return "invalid: id must be 64 lowercase hex characters";
        }
        if (pubkey == null || !pubkey.isTextual() || !HEX64.matcher(pubkey.asText()).matches()) {
            return "invalid: pubkey must be 64 lowercase hex characters";
        }
        if (sig == null || !sig.isTextual() || !HEX128.matcher(sig.asText()).matches()) {
            return "invalid: sig must be 128 lowercase hex characters";
        }
        if (createdAt == null || !createdAt.isIntegralNumber() || createdAt.asLong() < 0) {
            return "invalid: created_at must be a non-negative integer";
        }
        if (kind == null || !kind.isIntegralNumber() || kind.asLong() < 0 || kind.asLong() > 65535) {
            return "invalid: kind must be an integer between 0 and 65535";
        }
        if (content == null || !content.isTextual()) {
            return "invalid: content must be a string";
        }
        if (tags == null || !tags.isArray()) {
            return "invalid: tags must be an array";
        }
        for (JsonNode tag : tags) {
            if (!tag.isArray()) {
                return "invalid: every tag must be an array of strings";
            }
            for (JsonNode part : tag) {
                if (!part.isTextual()) {
                    return "invalid: every tag must be an array of strings";
                }
            }
        }

        byte[] expected;
        try {
            expected = computeId(mapper, event);
        } catch (JsonProcessingException e) {
            return "invalid: event cannot be serialized";
        }
        HexFormat hex = HexFormat.of();
        if (!hex.formatHex(expected).equals(id.asText())) {
            return "invalid: event id does not match";
        }
        boolean verified;
        try {
            verified = Schnorr.verify(expected, hex.parseHex(pubkey.asText()), hex.parseHex(sig.asText()));
        } catch (Exception e) {
            verified = false;
        }
        return verified ? null : "invalid: bad signature";
    }

    /**
     * The NIP-01 id: sha256 of the UTF-8 JSON {@code [0,pubkey,created_at,kind,tags,content]}
     * without whitespace. Jackson escapes as JSON.stringify does (short escapes for \b \t \n \f
     * \r, quote and backslash, other control characters as \\u00XX, everything else raw).
     */
    static byte[] computeId(ObjectMapper mapper, JsonNode event) throws JsonProcessingException {
        ArrayNode serial = mapper.createArrayNode();
        serial.add(0);
        serial.add(event.get("pubkey").asText());
        serial.add(event.get("created_at").asLong());
        serial.add(event.get("kind").asInt());
        serial.add(event.get("tags"));
        serial.add(event.get("content").asText());
        byte[] utf8 = mapper.writeValueAsString(serial).getBytes(StandardCharsets.UTF_8);
        try {
            return MessageDigest.getInstance("SHA-256").digest(utf8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
