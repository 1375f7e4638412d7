/*
 * Loads JSON test fixtures from the classpath and returns them as raw text, parsed trees or
 * compact re-serialized strings, all through one shared ObjectMapper. Every loader goes through
 * open, and I/O failures are rethrown as IllegalStateException. The transfer fixture's recipient
 * is read once during class initialization, so a missing transfer resource makes the whole class
 * fail to load.
 */
package xyz.lanlevio.wallet.core.nostr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Centralized helper for Nostr test fixtures so that unit tests share a canonical
 * source of truth for event payloads and relay acknowledgements.
 */
public final class NostrTestFixtures {

    public static final String TRANSFER_EVENT_ID = "event-p2pk-fixture";
    public static final String TRANSFER_EVENT_RESOURCE = "nostr/p2pk-transfer.json";
    public static final String TRANSFER_ACK_OK_RESOURCE = "nostr/transfer-ack-ok.json";
    public static final String TRANSFER_ACK_DUPLICATE_RESOURCE = "nostr/transfer-ack-duplicate.json";

    /**
     * Must stay declared above CANONICAL_RECIPIENT: static fields initialize in textual order, and
     * jsonNode would otherwise see a null MAPPER.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * path avoids a null when the recipient field is absent.
     */
    private static final String CANONICAL_RECIPIENT =
            jsonNode(TRANSFER_EVENT_RESOURCE).path("recipient").asText();

    private NostrTestFixtures() {
    }

    /**
     * Parsing then writing strips whitespace, so fixtures that differ only in layout compare
     * equal, for example { "a" : 1 } becomes {"a":1}.
     */
    public static String canonicalJson(String resourceName) {
        try (InputStream in = open(resourceName)) {
            JsonNode node = MAPPER.readTree(in);
            return MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load Nostr fixture " + resourceName, e);
        }
    }

    public static JsonNode jsonNode(String resourceName) {
        try (InputStream in = open(resourceName)) {
            return MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load Nostr fixture " + resourceName, e);
        }
    }

    /**
     * Returns the bytes unchanged as UTF-8 text, keeping the fixture's original formatting.
     */
    public static String rawJson(String resourceName) {
        try (InputStream in = open(resourceName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load Nostr fixture " + resourceName, e);
        }
    }

    public static String transferRecipient() {
        return CANONICAL_RECIPIENT;
    }

    /**
     * Same compaction as canonicalJson, but for JSON already held in a string.
     */
    public static String canonicalize(String json) {
        try {
            JsonNode node = MAPPER.readTree(json);
            return MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to canonicalize JSON", e);
        }
    }

    private static InputStream open(String resourceName) {
        // A missing resource gives null here; requireNonNull turns it into a NullPointerException
        // naming the fixture, which the callers' IOException handlers do not catch.
        InputStream in = NostrTestFixtures.class.getClassLoader().getResourceAsStream(resourceName);
        return Objects.requireNonNull(in, "Missing Nostr fixture " + resourceName);
    }

    /**
     * Parse JSON string to JsonNode for test comparisons.
     */
    public static JsonNode parse(String json) {
        // Like canonicalize, but returns the tree for structural comparison.
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to parse JSON", e);
        }
    }
}
