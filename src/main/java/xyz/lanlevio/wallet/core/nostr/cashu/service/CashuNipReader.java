/*
 * Opens relay subscriptions for wallet snapshot and history events and turns each incoming
 * NostrEvent into a WalletSnapshot or WalletHistory for the caller's consumer. Each subscribe
 * method builds a server-side filter, wraps the consumer, and returns the gateway's AutoCloseable
 * handle as is. The filter holds the author, the kind from the matching mapper and an optional d
 * identifier, plus an optional time window for history. Each wrapped consumer first tries the
 * mapper decode of the converted event. If that throws, it parses the event content as plain JSON
 * instead. Events that fail both decodes are dropped with no metric and no log.
 */
package xyz.lanlevio.wallet.core.nostr.cashu.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import nostr.event.impl.GenericEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistory;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryType;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.HistoryMapper;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.SnapshotMapper;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.observability.WalletMetrics;

/**
 * Stateless subscriber/query helper for Nostr wallet events. Builds server-side
 * filters and surfaces typed consumers for snapshot and history events using the
 * client-wrapped domain entities.
 */
public final class CashuNipReader
{
    private final NostrGatewayService gateway;
    private static final Logger LOGGER = LoggerFactory.getLogger(CashuNipReader.class);

    public CashuNipReader(final NostrGatewayService gateway)
    {
        this.gateway = Objects.requireNonNull(gateway, "gateway");
    }

    /** Subscribe to snapshot events for the given author and optional identifier. */
    public AutoCloseable openSnapshotSubscription(
            final String name,
            final String authorPubkeyHex,
            final String identifier,
            final Consumer<WalletSnapshot> consumer)
    {
        final NostrServerSideFilter filter = buildSnapshotFilter(authorPubkeyHex, identifier);
        // A new filter and consumer wrapper are built for each call, so every subscription has its
        // own wrapper; name goes straight to the gateway.
        return gateway.subscribe(name, filter, wrapSnapshotConsumer(consumer));
    }

    /** Subscribe to snapshot events using an explicit relay set. */
    public AutoCloseable openSnapshotSubscription(
            final Collection<String> relays,
            final String name,
            final String authorPubkeyHex,
            final String identifier,
            final Consumer<WalletSnapshot> consumer)
    {
        final NostrServerSideFilter filter = buildSnapshotFilter(authorPubkeyHex, identifier);
        return gateway.subscribe(relays, name, filter, wrapSnapshotConsumer(consumer));
    }

    /** Subscribe to history events for the given author with optional time window and identifier. */
    public AutoCloseable openHistorySubscription(
            final String name,
            final String authorPubkeyHex,
            final String identifier,
            final Instant since,
            final Instant until,
            final Consumer<WalletHistory> consumer)
    {
        final NostrServerSideFilter filter = buildHistoryFilter(authorPubkeyHex, identifier, since, until);
        return gateway.subscribe(name, filter, wrapHistoryConsumer(consumer));
    }

    /** Subscribe to history events using an explicit relay set. */
    public AutoCloseable openHistorySubscription(
            final Collection<String> relays,
            final String name,
            final String authorPubkeyHex,
            final String identifier,
            final Instant since,
            final Instant until,
            final Consumer<WalletHistory> consumer)
    {
        final NostrServerSideFilter filter = buildHistoryFilter(authorPubkeyHex, identifier, since, until);
        return gateway.subscribe(relays, name, filter, wrapHistoryConsumer(consumer));
    }

    /**
     * Asks for at most 100 events of SnapshotMapper.KIND by this single author. A null or blank
     * identifier adds no d-tag constraint, so every snapshot by the author matches. The author
     * itself is not null-checked here.
     */
    private NostrServerSideFilter buildSnapshotFilter(final String author, final String identifier)
    {
        final NostrFilterBuilder b = NostrFilterBuilder.newBuilder()
                .authors(new String[]{author})
                .kinds(new int[]{SnapshotMapper.KIND})
                .limit(100);
        if (identifier != null && !identifier.isBlank())
        {
            b.identifiers(new String[]{identifier});
        }
        return b.build();
    }

    /**
     * Same shape as the snapshot filter but with HistoryMapper.KIND and a cap of 500. since and
     * until are each added only when non-null, so passing both as null leaves the time window
     * open.
     */
    private NostrServerSideFilter buildHistoryFilter(final String author, final String identifier,
                                                     final Instant since, final Instant until)
    {
        final NostrFilterBuilder b = NostrFilterBuilder.newBuilder()
                .authors(new String[]{author})
                .kinds(new int[]{HistoryMapper.KIND})
                .limit(500);
        if (identifier != null && !identifier.isBlank()) b.identifiers(new String[]{identifier});
        if (since != null) b.since(since);
        if (until != null) b.until(until);
        return b.build();
    }

    private Consumer<NostrEvent> wrapSnapshotConsumer(final Consumer<WalletSnapshot> consumer)
    {
        return ev -> {
            try
            {
                // Prefer the mapper-based decode of the generic event first
                GenericEvent ge = NostrEventAdapter.toNostrJavaEvent(ev);
                // Any Exception in this try block, including one thrown by consumer.accept, sends
                // the event on to the JSON fallback below.
                WalletSnapshot s = SnapshotMapper.fromEvent(ge);
                // The received counter goes up only after decoding has succeeded and before the
                // consumer runs.
                WalletMetrics.getInstance().recordSnapshotReceived();
                LOGGER.debug("cashu_nip reader snapshot_received author={} id={} balances={} outcome=accepted",
                        s.authorPubkeyHex(), s.identifier(), s.balances().size());
                consumer.accept(s);
            }
            catch (Exception ignored)
            {
                // Fallback to wallet JSON parsing if content is plain JSON
                try {
                    // If this parse also throws, the empty catch drops the event without a trace:
                    // no metric, no log, and no consumer call.
                    WalletSnapshot s = fallbackSnapshotFromWalletEvent(ev);
                    WalletMetrics.getInstance().recordSnapshotReceived();
                    LOGGER.debug("cashu_nip reader snapshot_received_fallback author={} id={} balances={} outcome=accepted",
                            s.authorPubkeyHex(), s.identifier(), s.balances().size());
                    consumer.accept(s);
                } catch (Exception ignore) { /* drop */ }
            }
        };
    }

    private Consumer<NostrEvent> wrapHistoryConsumer(final Consumer<WalletHistory> consumer)
    {
        return ev -> {
            try
            {
                GenericEvent ge = NostrEventAdapter.toNostrJavaEvent(ev);
                // Mirrors the snapshot wrapper. An Exception from the mapper decode or from
                // consumer.accept falls through to the JSON fallback, and a second failure drops
                // the event.
                WalletHistory h = HistoryMapper.fromEvent(ge);
                WalletMetrics.getInstance().recordHistoryReceived();
                LOGGER.debug("cashu_nip reader history_received author={} id={} entries={} outcome=accepted",
                        h.authorPubkeyHex(), h.identifier(), h.entries().size());
                consumer.accept(h);
            }
            catch (Exception ignored)
            {
                try {
                    WalletHistory h = fallbackHistoryFromWalletEvent(ev);
                    WalletMetrics.getInstance().recordHistoryReceived();
                    LOGGER.debug("cashu_nip reader history_received_fallback author={} id={} entries={} outcome=accepted",
                            h.authorPubkeyHex(), h.identifier(), h.entries().size());
                    consumer.accept(h);
                } catch (Exception ignore) { /* drop */ }
            }
        };
    }

    /**
     * Treats the content as a JSON object, and a new ObjectMapper is made on each call. A missing
     * "v" gives "1", and a missing "balances" array gives an empty list. Within an entry, a
     * missing "u" gives "" and a missing "a" gives 0. For example, content
     * {"balances":[{"u":"sat","a":21}]} with tag ["d","main"] yields version "1", one entry (sat,
     * 21) and identifier "main".
     */
    private WalletSnapshot fallbackSnapshotFromWalletEvent(final NostrEvent ev) throws Exception
    {
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode root = mapper.readTree(ev.content());
        final String v = root.path("v").asText("1");
        final List<WalletSnapshotEntry> balances = new ArrayList<>();
        for (final JsonNode n : root.path("balances")) {
            final String unit = n.path("u").asText();
            final long amount = n.path("a").asLong();
            balances.add(new WalletSnapshotEntry(unit, amount));
        }
        // identifier from tags ["d", id]
        String identifier = null;
        // Takes the first d tag that carries a value. A bare ["d"] tag is skipped and the search
        // goes on, so tags [["d"],["d","main"]] give "main". With no usable d tag the identifier
        // stays null.
        for (final List<String> tag : ev.tags()) {
            if (!tag.isEmpty() && "d".equals(tag.get(0))) {
                if (tag.size() >= 2) { identifier = tag.get(1); break; }
            }
        }
        // The author pubkey and createdAt come from the event envelope, not from the JSON content.
        return new WalletSnapshot(ev.pubkey(), identifier, v, ev.createdAt(), balances);
    }

    private WalletHistory fallbackHistoryFromWalletEvent(final NostrEvent ev) throws Exception
    {
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode root = mapper.readTree(ev.content());
        final String v = root.path("v").asText("1");
        final List<WalletHistoryEntry> entries = new ArrayList<>();
        for (final JsonNode n : root.path("entries")) {
            // A missing "t" falls back to the event's createdAt in epoch seconds, or to the
            // current time when createdAt is null. For example, an entry without "t" on an event
            // created at epoch second 1000 gets Instant.ofEpochSecond(1000).
            final long ts = n.path("t").asLong(ev.createdAt() != null ? ev.createdAt().getEpochSecond() : Instant.now().getEpochSecond());
            // "ty" defaults to MINT and must match a WalletHistoryType constant name exactly.
            // valueOf throws on any other text, such as lowercase "mint", which fails the whole
            // event and gets it dropped by the wrapper.
            final String ty = n.path("ty").asText("MINT");
            final String u = n.path("u").asText("sat");
            final long a = n.path("a").asLong(0L);
            // "m" and "mint" are null when the key is absent; otherwise their text value is used.
            final String m = n.has("m") ? n.path("m").asText(null) : null;
            final String mintOpt = n.has("mint") ? n.path("mint").asText(null) : null;
            entries.add(new WalletHistoryEntry(Instant.ofEpochSecond(ts),
                    WalletHistoryType.valueOf(ty), u, a, m, mintOpt));
        }
        String identifier = null;
        // Same first-usable d-tag lookup as in the snapshot fallback.
        for (final List<String> tag : ev.tags()) {
            if (!tag.isEmpty() && "d".equals(tag.get(0))) {
                if (tag.size() >= 2) { identifier = tag.get(1); break; }
            }
        }
        // Unlike the snapshot fallback, no createdAt is passed on. The WalletHistory gets only the
        // author, identifier, version and entries.
        return new WalletHistory(ev.pubkey(), identifier, v, entries);
    }
}
