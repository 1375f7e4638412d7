package xyz.lanlevio.wallet.core.nostr.cashu.mapper;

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
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistory;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryType;

/**
 * Maps {@link WalletHistory} to and from its Nostr event (kind 7376).
 * <p>
 * Event shape: the author is the event pubkey, {@code created_at} is the publish time, the
 * identifier is the first {@code ["d", id]} tag (absent when the identifier is null or blank), and
 * the content is JSON {@code {"v":"1","entries":[{"t":1700000000,"ty":"MINT","u":"sat","a":100,
 * "m":"memo","mint":"https://mint"}]}} with {@code t} in epoch seconds and {@code m} and
 * {@code mint} present only when set.
 * </p>
 */
public final class HistoryMapper
{
    /** Wallet history event kind. */
    public static final int KIND = 7376;

    /**
     * Shared across calls; an ObjectMapper that is not reconfigured may be used from many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HistoryMapper()
    {
    }

    /**
     * Builds the unsigned history event; the relay client signs it on publish.
     */
    public static GenericEvent toEvent(final WalletHistory history)
    {
        final ObjectNode content = MAPPER.createObjectNode();
        content.put("v", history.version());
        final ArrayNode entries = content.putArray("entries");
        for (final WalletHistoryEntry entry : history.entries())
        {
            // Only whole seconds are written, so a timestamp of 1700000000.9 s reads back as
            // 1700000000 s.
            final ObjectNode node = entries.addObject()
                    .put("t", entry.timestamp().getEpochSecond())
                    .put("ty", entry.type().name())
                    .put("u", entry.unit())
                    .put("a", entry.amount());
            // Null memo and mint are left out rather than written as JSON null; optionalText turns
            // the absent field back into null.
            if (entry.memo() != null)
            {
                node.put("m", entry.memo());
            }
            if (entry.mintUrl() != null)
            {
                node.put("mint", entry.mintUrl());
            }
        }
        // Unlike snapshots, history has no time of its own, so created_at is always the build time
        // and entry times live only in the content.
        final NostrEvent event = NostrEvent.unsigned(history.authorPubkeyHex(), KIND,
                SnapshotMapper.write(content), Instant.now(), SnapshotMapper.identifierTags(history.identifier()));
        return NostrEventAdapter.toNostrJavaEvent(event);
    }

    /**
     * Reads a history event.
     *
     * @throws IllegalArgumentException when the event is not a history event or its content is
     *                                  not history JSON (including an unknown entry type)
     */
    public static WalletHistory fromEvent(final GenericEvent genericEvent)
    {
        final NostrEvent event = NostrEventAdapter.toWalletEvent(genericEvent);
        final JsonNode root = SnapshotMapper.readContent(event, KIND);
        final List<WalletHistoryEntry> entries = new ArrayList<>();
        // path yields a missing node when entries is absent, so such content reads as a history
        // with no entries.
        for (final JsonNode node : root.path("entries"))
        {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which gives the documented failure.
            entries.add(new WalletHistoryEntry(
                    Instant.ofEpochSecond(SnapshotMapper.requiredLong(node, "t")),
                    WalletHistoryType.valueOf(SnapshotMapper.requiredText(node, "ty")),
                    SnapshotMapper.requiredText(node, "u"),
                    SnapshotMapper.requiredLong(node, "a"),
                    optionalText(node, "m"),
                    optionalText(node, "mint")));
        }
        return new WalletHistory(event.pubkey(), SnapshotMapper.identifierOf(event),
                SnapshotMapper.requiredText(root, "v"), entries);
    }

    /**
     * A present but non-text value, such as a number, reads as null instead of failing.
     */
    private static String optionalText(final JsonNode node, final String field)
    {
        final JsonNode value = node.get(field);
        return value != null && value.isTextual() ? value.asText() : null;
    }
}
