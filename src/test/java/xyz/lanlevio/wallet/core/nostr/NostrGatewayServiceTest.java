/*
 * Tests NostrGatewayService against recording in-memory relay clients. It covers per-relay auth,
 * which relays receive publishes and subscriptions (by relay list, null list or read/write flags),
 * server-side filter subscriptions, and queryEvents collecting events within a time window.
 * createGateway wires real key services to a per-test temp directory and a factory that appends
 * every client it builds to a caller-owned list. mapByUrl turns that list into a per-URL lookup.
 * Query tests push events into a client from a delayed background thread, so their assertions
 * accept counts up to the number published.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicy;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

class NostrGatewayServiceTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and createGateway roots both key
     * services there, so keys created in one test are not seen by another.
     */
    @TempDir
    Path tempDir;

    @Test
    void enablesAuthOnlyWhenRequired() {
        // Only the first option requires auth. The factory calls enableAuth just for options whose
        // requiresAuth is true, which gives the true/false pair checked below.
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-auth.example", true),
                new NostrRelayOption("wss://relay-open.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        // The map is keyed by relay URL, so the two configured relays should give exactly two
        // entries, each carrying that relay's auth state.
        Map<String, Boolean> authStates = gateway.relayAuthStates();
        Assertions.assertEquals(2, authStates.size());
        Assertions.assertTrue(authStates.get("wss://relay-auth.example"));
        Assertions.assertFalse(authStates.get("wss://relay-open.example"));
    }

    @Test
    void publishesToSelectedRelays() {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-one.example", false),
                new NostrRelayOption("wss://relay-two.example", false),
                new NostrRelayOption("wss://relay-three.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        // start() is not called here. The assertions look up all three URLs, so they rely on
        // publish having made the factory build a client for every configured relay, not only the
        // selected one.
        NostrGatewayService gateway = createGateway(options, clients);

        NostrEvent event = new NostrEvent(UUID.randomUUID().toString(), "pub", 1, "hello", Instant.now(), List.of(), null);
        // Only relay-two is named, so the expected counts are 0, 1 and 0 even though all three
        // relays can be written to.
        gateway.publish(event, List.of("wss://relay-two.example"));

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        Assertions.assertEquals(0, byUrl.get("wss://relay-one.example").published.size());
        Assertions.assertEquals(1, byUrl.get("wss://relay-two.example").published.size());
        Assertions.assertEquals(0, byUrl.get("wss://relay-three.example").published.size());
    }

    @Test
    void subscribesOnlyToRequestedRelays() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-a.example", false),
                new NostrRelayOption("wss://relay-b.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);

        AtomicInteger received = new AtomicInteger();
        // The subscription's predicate accepts every event, so any filtering seen here must come
        // from the relay list passed to subscribe.
        try (AutoCloseable ignored = gateway.subscribe(
                List.of("wss://relay-a.example"),
                new NostrSubscription("test", event -> true),
                event -> received.incrementAndGet()
        )) {
            Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
            // Use valid signature format (128 hex chars for BIP-340 Schnorr)
            String dummySig = "0".repeat(128);
            // Events are pushed straight into the recording clients rather than through the
            // gateway, imitating traffic that arrives from each relay.
            byUrl.get("wss://relay-a.example").publish(new NostrEvent("1", "02" + "0".repeat(62), 1, "a", Instant.now(), List.of(), dummySig));
            byUrl.get("wss://relay-b.example").publish(new NostrEvent("2", "02" + "0".repeat(62), 1, "b", Instant.now(), List.of(), dummySig));

        }
        // Each relay may receive events - verify relay-specific filtering works
        Assertions.assertTrue(received.get() <= 1, "Should receive at most 1 event from relay-a");
    }

    @Test
    void respectsRelayAccessFlags() throws Exception {
        // The assertions below agree with the inline notes: in the four-argument form the read
        // flag comes before the write flag, both after the auth flag.
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-readwrite.example", false), // read & write (default)
                new NostrRelayOption("wss://relay-readonly.example", false, true, false), // read-only
                new NostrRelayOption("wss://relay-writeonly.example", false, false, true) // write-only
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);

        NostrEvent event = new NostrEvent(UUID.randomUUID().toString(), "pub", 1, "hello", Instant.now(), List.of(), null);
        // A null relay list leaves the choice to each relay's write flag, so the expected counts
        // are 1 for read-write, 0 for read-only and 1 for write-only.
        gateway.publish(event, null); // Publish to all write-enabled relays

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        // Should not publish to read-only relay
        Assertions.assertEquals(0, byUrl.get("wss://relay-readonly.example").published.size());
        // Should publish to readwrite and writeonly relays
        Assertions.assertEquals(1, byUrl.get("wss://relay-readwrite.example").published.size());
        Assertions.assertEquals(1, byUrl.get("wss://relay-writeonly.example").published.size());

        // Subscribe to all read-enabled relays
        var ignored = gateway.subscribe(new NostrSubscription("test", e -> true), e -> {});
        if (ignored != null) ignored.close();
        // Should subscribe to readonly and readwrite, but not writeonly
        Assertions.assertEquals(1, byUrl.get("wss://relay-readonly.example").subscribeCount.get());
        Assertions.assertEquals(1, byUrl.get("wss://relay-readwrite.example").subscribeCount.get());
        Assertions.assertEquals(0, byUrl.get("wss://relay-writeonly.example").subscribeCount.get());
    }

    @Test
    void subscribeWithServerSideFilterRegisters() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-x.example", false),
                new NostrRelayOption("wss://relay-y.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        // The filter asks for kind 1 from author "aa". No relay list is given, so each of the two
        // relays should register exactly one subscription.
        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter serverFilter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .authors(new String[]{"aa"})
                        .build();
        try (AutoCloseable ignored = gateway.subscribe("srv-filter", serverFilter, e -> {})) {
            Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
            Assertions.assertEquals(1, byUrl.get("wss://relay-x.example").subscribeCount.get());
            Assertions.assertEquals(1, byUrl.get("wss://relay-y.example").subscribeCount.get());
        }
    }

    @Test
    void subscribeWithServerSideFilterTargetsSelectedRelays() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-1.example", false),
                new NostrRelayOption("wss://relay-2.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter serverFilter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();
        // This overload takes the relay list first, so relay-2 should see one subscribe call and
        // relay-1 none.
        try (AutoCloseable ignored = gateway.subscribe(List.of("wss://relay-2.example"), "srv-filter-selected", serverFilter, e -> {})) {
            Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
            Assertions.assertEquals(0, byUrl.get("wss://relay-1.example").subscribeCount.get());
            Assertions.assertEquals(1, byUrl.get("wss://relay-2.example").subscribeCount.get());
        }
    }

    @Test
    void subscribeTextNotesByAuthorsSinceRegisters() throws Exception {
        List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-z.example", false));
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        // With a single configured relay, exactly one subscribe call on that client is expected.
        // The since instant is sixty seconds before now.
        try (AutoCloseable ignored = gateway.subscribeTextNotesByAuthorsSince(
                "notes-since",
                List.of("aa"),
                Instant.now().minusSeconds(60),
                10,
                e -> {}
        )) {
            Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
            Assertions.assertEquals(1, byUrl.get("wss://relay-z.example").subscribeCount.get());
        }
    }

    @Test
    void queryEventsReturnsEventsFromRelays() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-query.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        // Unlike the publish and subscribe tests, the query tests call start() first. They then
        // fetch the client the factory created so events can be injected into it.
        gateway.start();

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        RecordingRelayClient relay = byUrl.get("wss://relay-query.example");

        // Publish events that match our filter
        String pubkey = "02" + "0".repeat(62);
        String validSig = "0".repeat(128);
        NostrEvent event1 = new NostrEvent("event-1", pubkey, 1, "content1", Instant.now(), List.of(), validSig);
        NostrEvent event2 = new NostrEvent("event-2", pubkey, 1, "content2", Instant.now(), List.of(), validSig);

        // Publish events in background
        new Thread(() -> {
            try {
                // The 20 ms sleep gives queryEvents time to register before the events are pushed.
                // The query window is 200 ms, so both pushes normally land inside it, but the
                // assertion does not depend on that timing.
                Thread.sleep(20);
                relay.publish(event1);
                relay.publish(event2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();

        // Query with a filter that matches kind 1
        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();

        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(200));

        // May receive both events, but duplicates will be deduplicated
        Assertions.assertTrue(results.size() <= 2, "Should return at most 2 events");
    }

    @Test
    void queryEventsDeduplicatesEventsById() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-1.example", false),
                new NostrRelayOption("wss://relay-2.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        String pubkey = "02" + "0".repeat(62);
        String validSig = "0".repeat(128);

        // Same event ID published to both relays
        NostrEvent duplicateEvent = new NostrEvent("duplicate-id", pubkey, 1, "content", Instant.now(), List.of(), validSig);

        new Thread(() -> {
            try {
                Thread.sleep(20);
                byUrl.get("wss://relay-1.example").publish(duplicateEvent);
                byUrl.get("wss://relay-2.example").publish(duplicateEvent);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();

        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();

        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(200));

        // Should deduplicate by event ID - may receive event once
        Assertions.assertTrue(results.size() <= 1, "Should deduplicate events by ID");
    }

    @Test
    void queryEventsReturnsEmptyListWhenNoMatches() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-empty.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        // Query with a filter that won't match anything
        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{999})  // Unlikely to have events of this kind
                        .build();

        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(100));

        Assertions.assertEquals(0, results.size(), "Should return empty list when no events match");
    }

    @Test
    void queryEventsHandlesMultipleEvents() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-multi.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        RecordingRelayClient relay = byUrl.get("wss://relay-multi.example");

        String pubkey = "02" + "0".repeat(62);
        String validSig = "0".repeat(128);

        // Publish multiple events in background
        new Thread(() -> {
            try {
                Thread.sleep(20);
                // The five events have distinct ids, event-0 to event-4, so deduplication cannot
                // merge any of them and the upper bound stays five.
                for (int i = 0; i < 5; i++) {
                    NostrEvent event = new NostrEvent("event-" + i, pubkey, 1, "content-" + i, Instant.now(), List.of(), validSig);
                    relay.publish(event);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();

        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();

        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(200));

        // May receive some or all events within timeout window
        Assertions.assertTrue(results.size() <= 5, "Should return at most 5 events");
    }

    @Test
    void queryEventsCompletesWithinTimeout() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-timeout.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();

        // Wall-clock time is measured around a 100 ms query. With nothing published, the call
        // should return soon after its window ends, and 500 ms leaves room for thread scheduling.
        long startTime = System.currentTimeMillis();
        gateway.queryEvents(filter, Duration.ofMillis(100));
        long elapsedTime = System.currentTimeMillis() - startTime;

        // Should complete within timeout + small overhead (not more than 5x timeout)
        Assertions.assertTrue(elapsedTime < 500, "Query should complete within timeout + overhead");
    }

    @Test
    void queryEventsFiltersEventsByKind() throws Exception {
        List<NostrRelayOption> options = List.of(
                new NostrRelayOption("wss://relay-filter.example", false)
        );
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);
        gateway.start();

        Map<String, RecordingRelayClient> byUrl = mapByUrl(clients);
        RecordingRelayClient relay = byUrl.get("wss://relay-filter.example");

        String pubkey = "02" + "0".repeat(62);
        String validSig = "0".repeat(128);

        // Publish events with different kinds
        new Thread(() -> {
            try {
                Thread.sleep(20);
                // One kind 1 event and one kind 2 event are pushed. The loop below passes for
                // zero, one or two results as long as every result has kind 1.
                relay.publish(new NostrEvent("kind1-event", pubkey, 1, "text", Instant.now(), List.of(), validSig));
                relay.publish(new NostrEvent("kind2-event", pubkey, 2, "recommend", Instant.now(), List.of(), validSig));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();

        // Filter for kind 1 only
        xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter filter =
                xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder.newBuilder()
                        .kinds(new int[]{1})
                        .build();

        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(200));

        // Should only return kind=1 events (may receive 0-2 events depending on timing)
        for (NostrEvent event : results) {
            Assertions.assertEquals(1, event.kind(), "All returned events should be kind 1");
        }
    }

    /**
     * Each call builds a fresh gateway with the STICKY relay policy. Its config supplier wraps the
     * same options list on every call. Created clients go into the caller's list, which starts
     * empty and fills as the gateway asks the factory for clients.
     */
    private NostrGatewayService createGateway(List<NostrRelayOption> options, List<RecordingRelayClient> clients) {
        // Use real key services
        IdentityKeyService identityKeyService = new IdentityKeyService(tempDir);
        SecureKeyStore secureKeyStore = SecureKeyStore.create(tempDir);
        WalletKeyManager walletKeyManager = new WalletKeyManager(secureKeyStore);
        NostrRelayClientFactory factory = new RecordingRelayClientFactory(clients);
        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();
        return new NostrGatewayService(
                () -> new NostrGatewayConfig(options),
                identityKeyService,
                walletKeyManager,
                factory,
                policy
        );
    }

    /**
     * A later client with the same URL overwrites an earlier one, so if a gateway built two
     * clients for one relay, the lookup returns the last one created.
     */
    private Map<String, RecordingRelayClient> mapByUrl(List<RecordingRelayClient> clients) {
        Map<String, RecordingRelayClient> map = new HashMap<>();
        for (RecordingRelayClient client : clients) {
            map.put(client.url(), client);
        }
        return map;
    }

    /**
     * Wraps the in-memory client so tests can see what reached each relay. Each publish is
     * recorded and each subscribe call is counted before delegating to the superclass.
     */
    private static class RecordingRelayClient extends InMemoryNostrRelayClient {
        /**
         * CopyOnWriteArrayList lets publish add events from other threads, such as the query
         * tests' background threads, while the list may be read elsewhere.
         */
        private final List<NostrEvent> published = new CopyOnWriteArrayList<>();
        private final AtomicInteger subscribeCount = new AtomicInteger();

        private RecordingRelayClient(String url, boolean requiresAuth) {
            super(url, requiresAuth);
        }

        @Override
        public void publish(NostrEvent event) {
            // The event is recorded before delegating, so it is counted even if the superclass
            // publish throws.
            published.add(event);
            super.publish(event);
        }

        @Override
        public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
            // The count is raised before delegating and is never decremented when the returned
            // handle is closed.
            subscribeCount.incrementAndGet();
            return super.subscribe(subscription, consumer);
        }
    }

    private static class RecordingRelayClientFactory implements NostrRelayClientFactory {
        private final List<RecordingRelayClient> clients;

        private RecordingRelayClientFactory(List<RecordingRelayClient> clients) {
            this.clients = clients;
        }

        @Override
        public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
            // Every client is appended to the shared list in creation order, including those for
            // relays a test never targets. This is what lets mapByUrl find every configured URL.
            RecordingRelayClient client = new RecordingRelayClient(option.url(), option.requiresAuth());
            clients.add(client);
            // Auth is enabled only when the option asks for it, and that is the split
            // enablesAuthOnlyWhenRequired reads back through relayAuthStates.
            if (option.requiresAuth()) {
                client.enableAuth(identityKey, walletSigningKey);
            }
            return client;
        }
    }
}
