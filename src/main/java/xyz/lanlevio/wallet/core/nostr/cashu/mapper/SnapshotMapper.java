/*
 * Converts wallet balance snapshots to unsigned Nostr events and back, and holds the
 * package-private JSON and tag helpers that HistoryMapper also calls. toEvent builds the content
 * object, serialises it with write, adds a d tag through identifierTags and adapts the result.
 * fromEvent adapts the event back, checks its kind and parses the content in readContent, then
 * reads fields through requiredText and requiredLong, which throw IllegalArgumentException on a
 * missing or wrongly typed field. One static ObjectMapper serves every call.
 */
package xyz.lanlevio.wallet.core.nostr.cashu.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import nostr.event.impl.GenericEvent;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;

/**
 * Maps {@link WalletSnapshot} to and from its Nostr event (kind 17375).
 * <p>
 * Event shape: the author is the event pubkey, the snapshot time is {@code created_at}, the
 * identifier is the first {@code ["d", id]} tag (absent when the identifier is null or blank), and
 * the content is JSON {@code {"v":"1","balances":[{"u":"sat","a":100}]}}.
 * </p>
 */
public final class SnapshotMapper
{
    /** Replaceable wallet event kind used for snapshots. */
    public static final int KIND = 17375;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SnapshotMapper()
    {
    }

    /**
     * Builds the unsigned snapshot event; the relay client signs it on publish.
     */
    public static GenericEvent toEvent(final WalletSnapshot snapshot)
    {
        final ObjectNode content = MAPPER.createObjectNode();
        content.put("v", snapshot.version());
        final ArrayNode balances = content.putArray("balances");
        for (final WalletSnapshotEntry entry : snapshot.balances())
        {
            balances.addObject().put("u", entry.unit()).put("a", entry.amount());
        }
        // A snapshot without a time is stamped with the current time, so two builds of the same
        // snapshot can differ in created_at and so in their computed event id.
        final Instant createdAt = snapshot.createdAt() != null ? snapshot.createdAt() : Instant.now();
        final NostrEvent event = NostrEvent.unsigned(snapshot.authorPubkeyHex(), KIND, write(content),
                createdAt, identifierTags(snapshot.identifier()));
        return NostrEventAdapter.toNostrJavaEvent(event);
    }

    /**
     * Reads a snapshot event.
     *
     * @throws IllegalArgumentException when the event is not a snapshot event or its content is
     *                                  not snapshot JSON
     */
    public static WalletSnapshot fromEvent(final GenericEvent genericEvent)
    {
        final NostrEvent event = NostrEventAdapter.toWalletEvent(genericEvent);
        final JsonNode root = readContent(event, KIND);
        final List<WalletSnapshotEntry> balances = new ArrayList<>();
        // path yields a missing node when "balances" is absent, and iterating it yields nothing,
        // so such content reads as an empty balance list instead of failing.
        for (final JsonNode node : root.path("balances"))
        {
            balances.add(new WalletSnapshotEntry(requiredText(node, "u"), requiredLong(node, "a")));
        }
        // The snapshot time comes from the event's created_at, not from the content, matching
        // where toEvent put it.
        return new WalletSnapshot(event.pubkey(), identifierOf(event), requiredText(root, "v"),
                event.createdAt(), balances);
    }

    static List<List<String>> identifierTags(final String identifier)
    {
        // A null or blank identifier produces no tags at all; for example "  " gives an empty
        // list, so reading that event back returns a null identifier rather than the blank string.
        return identifier != null && !identifier.isBlank() ? List.of(List.of("d", identifier)) : List.of();
    }

    static String identifierOf(final NostrEvent event)
    {
        // Only the first d tag that has a value counts; a bare ["d"] tag is skipped, and an event
        // with no such tag yields null.
        for (final List<String> tag : event.tags())
        {
            if (tag.size() >= 2 && "d".equals(tag.get(0)))
            {
                return tag.get(1);
            }
        }
        return null;
    }

    static JsonNode readContent(final NostrEvent event, final int kind)
    {
        // The kind is checked before parsing, so a history event (7376) passed here is rejected
        // with both kinds in the message.
        if (event.kind() != kind)
        {
            throw new IllegalArgumentException("Expected event kind " + kind + " but got " + event.kind());
        }
        try
        {
            final JsonNode root = MAPPER.readTree(event.content());
            // Content such as [] or 5 parses as JSON but is rejected here, because every field is
            // then looked up by name on an object.
            if (root == null || !root.isObject())
            {
                throw new IllegalArgumentException("Event content is not a JSON object");
            }
            return root;
        }
        catch (JsonProcessingException e)
        {
            // Parse errors are rethrown as IllegalArgumentException so callers handle one
            // exception type for any bad content.
            throw new IllegalArgumentException("Event content is not JSON", e);
        }
    }

    static String requiredText(final JsonNode node, final String field)
    {
        final JsonNode value = node.get(field);
        if (value == null || !value.isTextual())
        {
            throw new IllegalArgumentException("Missing text field '" + field + "'");
        }
        return value.asText();
    }

    static long requiredLong(final JsonNode node, final String field)
    {
        final JsonNode value = node.get(field);
        // canConvertToLong rejects integers beyond the long range, and isIntegralNumber rejects
        // decimals such as 1.5, which asLong would otherwise truncate to 1.
        if (value == null || !value.canConvertToLong() || !value.isIntegralNumber())
        {
            throw new IllegalArgumentException("Missing integer field '" + field + "'");
        }
        return value.asLong();
    }

    static String write(final JsonNode content)
    {
        try
        {
            return MAPPER.writeValueAsString(content);
        }
        catch (JsonProcessingException e)
        {
            // Unlike read failures, a serialisation failure is reported as IllegalStateException,
            // since the input is a tree the mappers built rather than event data.
            throw new IllegalStateException("Failed to serialize event content", e);
        }
    }
}
