/*
 * Exercises NostrdbEventStore and the services layered on it, with events built through
 * NostrEventAdapter. The first test writes events straight to the store, then checks tag, content
 * and kind queries and the joining of chunked events by NostrdbChunkReassemblyService. The second
 * publishes an event through a NostrGatewayService that has the RelayStandIn relay as its only
 * relay. It then reads the event back through CachingNostrGatewayDecorator and checks that a
 * local-only query on the same store returns it too.
 */
package xyz.lanlevio.wallet.storage.nostrdb;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import nostr.base.PublicKey;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.PubKeyTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.stubs.relay.RelayStandIn;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthMonitor;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthRepository;
import xyz.lanlevio.wallet.core.nostr.relay.RelayReEvaluator;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.storage.nostrdb.chunk.NostrdbChunkReassemblyService;

/** Stores, queries and reassembles chunks in the store, and caches relay results through the decorator. */
class NostrdbEventStoreRoundTripTest {

    /**
     * Every event written in these tests has this author, so the chunks of one document can be
     * found by author together with the "doc" prefix.
     */
    private static final String AUTHOR = "b".repeat(64);

    @TempDir
    Path home;

    @Test
    void storesQueriesAndReassemblesChunks() {
        // Each test opens a store in its own temporary directory, and try-with-resources closes
        // it.
        try (NostrdbEventStore store = new NostrdbEventStore(home.resolve("ndb"))) {
            store.store(event(1, "hello nostrdb", List.of(List.of("t", "demo"))));
            // Chunk 1 is stored before chunk 0, so joining the content must follow the index in
            // the "chunk" tag (index, total of 2), not the storage order.
            store.storeBatch(List.of(
                    event(30078, "world", List.of(List.of("d", "doc-chunk-1"), List.of("chunk", "1", "2"))),
                    event(30078, "hello ", List.of(List.of("d", "doc-chunk-0"), List.of("chunk", "0", "2")))));

            assertThat(store.query(NostrEventFilter.builder().tag("t", "demo").build()))
                    .extracting(GenericEvent::getContent).containsExactly("hello nostrdb");
            assertThat(store.searchContent("nostrdb", 10)).hasSize(1);
            // The count is taken over stored events, so the two chunks count separately, not as
            // one joined document.
            assertThat(store.countByKind(30078)).isEqualTo(2);

            NostrdbChunkReassemblyService chunks = new NostrdbChunkReassemblyService(store);
            // The "doc" prefix matches both "doc-chunk-N" d-tags. Chunk 0 "hello " followed by
            // chunk 1 "world" gives "hello world".
            assertThat(chunks.reassemble("doc", AUTHOR, 30078)).get()
                    .satisfies(c -> assertThat(c.content()).isEqualTo("hello world"));
            // The two chunks come back as a single joined event, so the query returns one event,
            // not two.
            assertThat(chunks.queryWithReassembly(NostrEventFilter.builder().kinds(30078).build()))
                    .extracting(GenericEvent::getContent).containsExactly("hello world");

            // The limit keeps the newest event, whether it was reassembled or not.
            store.store(NostrEventAdapter.toNostrJavaEvent(NostrEvent.unsigned(AUTHOR, 30078, "older note",
                    Instant.now().minusSeconds(60), List.of(List.of("d", "plain")))));
            // With a limit of 1, only the joined document is returned, since it is newer than
            // "older note".
            assertThat(chunks.queryWithReassembly(NostrEventFilter.builder().kinds(30078).build(), 1))
                    .extracting(GenericEvent::getContent).containsExactly("hello world");

            // A typed tag keeps its value, so the event is found by it.
            GenericEvent dm = event(4, "to carol", List.of());
            // setTags replaces the empty tag list with one PubKeyTag, and the "p" query below
            // finds the event by that key.
            dm.setTags(List.of(new PubKeyTag(new PublicKey("c".repeat(64)))));
            store.store(dm);
            assertThat(store.query(NostrEventFilter.builder().tag("p", "c".repeat(64)).build()))
                    .extracting(GenericEvent::getContent).containsExactly("to carol");
        }
    }

    @Test
    void cachesRelayResults() throws Exception {
        try (RelayStandIn relay = RelayStandIn.start(0);
             NostrdbEventStore store = new NostrdbEventStore(home.resolve("ndb"))) {
            // The config lists only this test's relay. Key material, identity and relay health are
            // all kept under the temporary home.
            NostrGatewayService gateway = new NostrGatewayService(
                    () -> new NostrGatewayConfig(List.of(new NostrRelayOption(relay.url(), false))),
                    new IdentityKeyService(home), new WalletKeyManager(SecureKeyStore.create(home)),
                    new NostrJavaRelayClientFactory(), RelaySelectionPolicyType.STICKY.createPolicy(),
                    new RelayHealthMonitor(), new RelayReEvaluator(),
                    new RelayHealthRepository(home.resolve("relay-health.properties")), false);
            String me = gateway.identityKey().publicKeyHex();
            // The event is authored by the gateway's own identity key, so that key works as the
            // author in the filter below.
            gateway.publish(NostrEvent.unsigned(me, 1, "from the relay", Instant.now(), List.of()));

            CachingNostrGatewayDecorator cache = new CachingNostrGatewayDecorator(gateway, store, null);
            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).authors(me).build();
            // The query asks for kind 1 by this author, with a limit of 50 and a one-second wait.
            // It returns the published event, and the local-only query right after it shows the
            // event also reached the store.
            assertThat(cache.queryEventsWithCache(filter, new int[]{1}, new String[]{me}, 50, Duration.ofSeconds(1)))
                    .extracting(NostrEvent::content).containsExactly("from the relay");
            assertThat(cache.queryLocalOnly(filter)).extracting(NostrEvent::content).containsExactly("from the relay");
            // The gateway is not a try-with-resources resource, so it is closed here, before the
            // relay and store are closed.
            gateway.close();
        }
    }

    /**
     * Builds an unsigned event by AUTHOR, timestamped now, in the GenericEvent form that the store
     * accepts.
     */
    private static GenericEvent event(int kind, String content, List<List<String>> tags) {
        return NostrEventAdapter.toNostrJavaEvent(NostrEvent.unsigned(AUTHOR, kind, content, Instant.now(), tags));
    }
}
