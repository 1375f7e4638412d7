/*
 * Tests NostrGatewayService.queryEvents against in-memory relay clients whose EVENT and EOSE
 * deliveries are timed on a shared scheduled executor. Each test builds a gateway through
 * createGateway, whose factory adds every FakeRelayClient it creates to a list the test supplies.
 * After start() the test takes a client from that list and schedules deliveries on it. Assertions
 * check both wall-clock time and result counts, covering early return at EOSE, the settle window,
 * the timeout cap, EOSE quorum and racing dispatch. Tests that change the settleMs or eoseQuorum
 * system properties restore the earlier value in a finally block.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicy;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Tests for {@link NostrGatewayService#queryEvents(NostrServerSideFilter, Duration)} EOSE handling.
 * <p>
 * Verifies that queryEvents returns immediately at the quorum-th EOSE instead of
 * waiting for the full timeout.
 */
class NostrGatewayServiceQueryEventsTest {

    /**
     * JUnit supplies a fresh directory for each test, and both the identity key service and the
     * secure key store in createGateway are rooted in it.
     */
    @TempDir
    Path tempDir;

    /**
     * Every fake relay schedules its deliveries on this two-thread executor, so all delays are
     * measured on it. With two threads, two tasks due at the same moment can run concurrently.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    @AfterEach
    void tearDown() {
        // shutdownNow cancels deliveries still pending when a test ends, such as the 500 ms
        // straggler, and stops both threads.
        scheduler.shutdownNow();
    }

    @Test
    void queryEvents_returnsImmediatelyOnEose() {
        // There is one relay and it does not require auth, so the factory never calls enableAuth
        // on it.
        List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-eose.example", false));
        List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);

        gateway.start();

        FakeRelayClient relay = clients.get(0);
        // The same 64-character hex pubkey, "02" followed by 62 zeros, is reused by every test.
        String pubkey = "02" + "0".repeat(62);
        NostrEvent event1 = new NostrEvent("event-eose-1", pubkey, 1, "c1", Instant.now(), List.of(), null);
        NostrEvent event2 = new NostrEvent("event-eose-2", pubkey, 1, "c2", Instant.now(), List.of(), null);

        // Deliveries scheduled now are also buffered. When queryEvents subscribes, subscribe
        // replays the buffer with the same delays counted from that moment, so the query's
        // subscription gets both events at about 10 ms and EOSE at about 20 ms.
        relay.scheduleEvent(event1, 10);
        relay.scheduleEvent(event2, 10);
        relay.scheduleEose(20);

        NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                .kinds(1)
                .build();

        // The 500 ms bound is a tenth of the 5 s timeout. Passing shows the query ended on EOSE
        // rather than on the timeout.
        long start = System.currentTimeMillis();
        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofSeconds(5));
        long elapsed = System.currentTimeMillis() - start;

        // Should return almost immediately at EOSE, not wait 5 seconds
        assertTrue(elapsed < 500, "queryEvents should return immediately on EOSE (< 500 ms tolerance), but took " + elapsed + " ms");
        assertEquals(2, results.size(), "Both events should be present in the snapshot");
    }

    @Test
    void queryEvents_includesEventLandingJustAfterEose() {
        // The EVENT lands just AFTER the EOSE; the settle window must still keep it in the snapshot.
        String previousSettle = System.getProperty("wallet.relay.queryEvents.settleMs");
        // The property is set before the gateway is built, and the finally block puts back
        // whatever value was there before.
        System.setProperty("wallet.relay.queryEvents.settleMs", "2000");
        try {
            List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-settle.example", false));
            List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
            NostrGatewayService gateway = createGateway(options, clients);

            gateway.start();

            FakeRelayClient relay = clients.get(0);
            String pubkey = "02" + "0".repeat(62);
            NostrEvent onTime = new NostrEvent("event-before-eose", pubkey, 1, "c1", Instant.now(), List.of(), null);
            NostrEvent straggler = new NostrEvent("event-after-eose", pubkey, 1, "c2", Instant.now(), List.of(), null);

            // Delivery order on the snapshot subscription: event, EOSE, then a straggler ~10 ms later.
            relay.scheduleEvent(onTime, 10);
            // Replayed relative to the subscription, EOSE fires at about 20 ms and the straggler
            // at about 30 ms. That is about 10 ms after EOSE and well inside the 2000 ms settle
            // window.
            relay.scheduleEose(20);
            relay.scheduleEvent(straggler, 30);

            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).build();

            List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofSeconds(5));

            assertEquals(2, results.size(),
                    "an EVENT landing just after EOSE must still be in the snapshot; "
                            + "without the settle window the result is partial");
        } finally {
            // A null saved value means the property was unset, so it is cleared rather than set
            // back.
            if (previousSettle == null) {
                System.clearProperty("wallet.relay.queryEvents.settleMs");
            } else {
                System.setProperty("wallet.relay.queryEvents.settleMs", previousSettle);
            }
        }
    }

    @Test
    void queryEvents_withoutSettleWindow_dropsTheStraggler() {
        // Negative control: with the settle window disabled (0) the post-EOSE event is dropped.
        String previous = System.getProperty("wallet.relay.queryEvents.settleMs");
        // With settleMs set to "0" there is no settle window, so the query should return as soon
        // as EOSE is handled.
        System.setProperty("wallet.relay.queryEvents.settleMs", "0");
        try {
            List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-nosettle.example", false));
            List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
            NostrGatewayService gateway = createGateway(options, clients);

            gateway.start();

            FakeRelayClient relay = clients.get(0);
            String pubkey = "02" + "0".repeat(62);
            NostrEvent onTime = new NostrEvent("ns-before", pubkey, 1, "c1", Instant.now(), List.of(), null);
            NostrEvent straggler = new NostrEvent("ns-after", pubkey, 1, "c2", Instant.now(), List.of(), null);

            relay.scheduleEvent(onTime, 10);
            relay.scheduleEose(20);
            // The 500 ms delay puts the straggler long after the 20 ms EOSE, so timer jitter
            // cannot bring it into the snapshot.
            relay.scheduleEvent(straggler, 500); // well after the 20 ms EOSE

            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).build();

            List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofSeconds(5));

            assertEquals(1, results.size(),
                    "with settleMs=0 the straggler is dropped \u2014 this is the behaviour the settle window exists to replace");
        } finally {
            if (previous == null) {
                System.clearProperty("wallet.relay.queryEvents.settleMs");
            } else {
                System.setProperty("wallet.relay.queryEvents.settleMs", previous);
            }
        }
    }

    @Test
    void queryEvents_survivesRacingDispatchTheWayNostrJavaDoesIt() {
        // EVENTs and the EOSE are dispatched on racing threads, so the EOSE may be
        // handled before the EVENTs that preceded it; every EVENT must still be in the snapshot.
        String pubkey = "02" + "0".repeat(62);
        // The same four events are sent in every round, and the test expects all four back each
        // time.
        List<NostrEvent> wraps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            wraps.add(new NostrEvent("race-" + i, pubkey, 1, "c" + i, Instant.now(), List.of(), null));
        }

        // Which thread wins the race changes from run to run. Repeating 25 times with fresh
        // gateways and relays makes an EOSE-first ordering much more likely to occur at least
        // once.
        for (int round = 0; round < 25; round++) {
            List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-race.example", false));
            List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
            NostrGatewayService gateway = createGateway(options, clients);
            gateway.start();
            FakeRelayClient relay = clients.get(0);

            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).build();
            // Publish after the snapshot subscription is in place, so the subscribe baseline
            // cannot mask the race -- the dispatch happens while the subscriber is attached.
            scheduler.schedule(() -> relay.dispatchRacing(wraps), 15, TimeUnit.MILLISECONDS);

            // dispatchRacing adds nothing to the buffers. Only subscribers attached at the 15 ms
            // mark receive its events and EOSE.
            List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofSeconds(5));

            assertEquals(4, results.size(),
                    "round " + round + ": every EVENT dispatched before the EOSE must be in the snapshot. "
                            + "A short count here means EOSE was handled ahead of EVENTs "
                            + "that preceded it on the wire.");
        }
    }

    @Test
    void queryEvents_capsAtTimeoutWhenNoEose() {
        List<NostrRelayOption> options = List.of(new NostrRelayOption("wss://relay-no-eose.example", false));
        List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
        NostrGatewayService gateway = createGateway(options, clients);

        gateway.start();

        FakeRelayClient relay = clients.get(0);
        String pubkey = "02" + "0".repeat(62);
        NostrEvent event = new NostrEvent("event-no-eose", pubkey, 1, "content", Instant.now(), List.of(), null);

        // No EOSE is ever buffered, so only the timeout can end the query. The event arrives at
        // about 20 ms, well within the 300 ms timeout.
        relay.scheduleEvent(event, 20);
        // No EOSE scheduled

        NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).build();

        // The bounds give 20 ms of timer slack below the timeout and 500 ms above it. For 300 ms,
        // elapsed must fall in the range 280 to 799 ms.
        long timeoutMs = 300;
        long start = System.currentTimeMillis();
        List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofMillis(timeoutMs));
        long elapsed = System.currentTimeMillis() - start;

        // Should wait approximately the full timeout duration when no EOSE arrives
        assertTrue(elapsed >= timeoutMs - 20, "queryEvents should wait at least timeout when no EOSE arrives, took " + elapsed + " ms");
        assertTrue(elapsed < timeoutMs + 500, "queryEvents should cap near timeout when no EOSE arrives, took " + elapsed + " ms");
        assertEquals(1, results.size(), "Single event should be in the snapshot");
    }

    @Test
    void queryEvents_returnsOnFirstEoseUnlessQuorumAll() {
        // The current eoseQuorum value is saved so the finally block can restore it after both
        // parts have run.
        String previous = System.getProperty("wallet.relay.queryEvents.eoseQuorum");
        try {
            // Part A: default first-quorum returns at the fast relay's EOSE regardless of the
            // silent relay.
            List<NostrRelayOption> options = List.of(
                    new NostrRelayOption("wss://relay-fast.example", false),
                    new NostrRelayOption("wss://relay-silent.example", false));
            List<FakeRelayClient> clients = new CopyOnWriteArrayList<>();
            NostrGatewayService gateway = createGateway(options, clients);
            gateway.start();

            // Clients are looked up by URL, so the test does not depend on the order in which the
            // gateway creates them.
            FakeRelayClient fast = findClient(clients, "wss://relay-fast.example");
            assertNotNull(fast, "fast relay client must be registered");

            String pubkey = "02" + "0".repeat(62);
            NostrEvent event = new NostrEvent("event-fast", pubkey, 1, "c", Instant.now(), List.of(), null);
            fast.scheduleEvent(event, 10);
            fast.scheduleEose(30);

            NostrServerSideFilter filter = NostrFilterBuilder.newBuilder().kinds(1).build();
            // Clearing the property makes Part A run with the default quorum. Here one EOSE, from
            // the fast relay, is enough to end the query.
            System.clearProperty("wallet.relay.queryEvents.eoseQuorum");
            long start = System.currentTimeMillis();
            List<NostrEvent> results = gateway.queryEvents(filter, Duration.ofSeconds(2));
            long elapsed = System.currentTimeMillis() - start;

            assertTrue(elapsed < 500, "default first-quorum should return on first EOSE, took " + elapsed + " ms");
            assertEquals(1, results.size(), "fast relay's event should be in the snapshot");
            // The first gateway is closed before Part B builds a second gateway with different
            // relay URLs.
            gateway.close();

            // Part B: with quorum=all, the silent relay (which never EOSEs) keeps the collector
            // waiting until the timeout — vs the default behaviour above. Same fixture without
            // events on the silent relay so only EOSE-quorum affects the wait.
            List<NostrRelayOption> options1 = List.of(
                    new NostrRelayOption("wss://relay-fast2.example", false),
                    new NostrRelayOption("wss://relay-silent2.example", false));
            List<FakeRelayClient> clients1 = new CopyOnWriteArrayList<>();
            NostrGatewayService gateway1 = createGateway(options1, clients1);
            gateway1.start();

            FakeRelayClient fast1 = findClient(clients1, "wss://relay-fast2.example");
            assertNotNull(fast1, "fast relay client must be registered");

            String pubkey1 = "02" + "0".repeat(62);
            NostrEvent event1 = new NostrEvent("event-fast-2", pubkey1, 1, "c", Instant.now(), List.of(), null);
            fast1.scheduleEvent(event1, 10);
            fast1.scheduleEose(30);

            NostrServerSideFilter filter1 = NostrFilterBuilder.newBuilder().kinds(1).build();
            // With "all", the EOSE from the fast relay at 30 ms is not enough. The silent relay
            // never sends one, so only the 300 ms timeout can end the query.
            System.setProperty("wallet.relay.queryEvents.eoseQuorum", "all");
            long timeoutMs = 300;
            long start1 = System.currentTimeMillis();
            gateway1.queryEvents(filter1, Duration.ofMillis(timeoutMs));
            long elapsed1 = System.currentTimeMillis() - start1;

            // These are the same 20 ms and 500 ms tolerances as the no-EOSE test. Passing shows
            // the query waited out the timeout instead of returning at the fast relay's EOSE.
            assertTrue(elapsed1 >= timeoutMs - 20, "all-quorum must wait at least timeout when one relay never EOSEs, took " + elapsed1 + " ms");
            assertTrue(elapsed1 < timeoutMs + 500, "all-quorum must still cap near timeout, took " + elapsed1 + " ms");
            gateway1.close();
        } finally {
            if (previous == null) {
                System.clearProperty("wallet.relay.queryEvents.eoseQuorum");
            } else {
                System.setProperty("wallet.relay.queryEvents.eoseQuorum", previous);
            }
        }
    }

    /**
     * Builds a gateway with real key services over tempDir and a STICKY relay selection policy.
     * The fake factory adds each client it creates to the caller's list. The config supplier
     * builds a new NostrGatewayConfig from the same options every time it is called.
     */
    private NostrGatewayService createGateway(List<NostrRelayOption> options, List<FakeRelayClient> clients) {
        IdentityKeyService identityKeyService = new IdentityKeyService(tempDir);
        SecureKeyStore secureKeyStore = SecureKeyStore.create(tempDir);
        WalletKeyManager walletKeyManager = new WalletKeyManager(secureKeyStore);
        NostrRelayClientFactory factory = new FakeRelayClientFactory(clients, scheduler);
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
     * Does a linear scan by exact URL and returns null when no client matches. Callers check the
     * result with assertNotNull.
     */
    private FakeRelayClient findClient(List<FakeRelayClient> clients, String url) {
        for (FakeRelayClient c : clients) {
            if (c.url().equals(url)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds each client to the sink as soon as it is created and gives it the shared scheduler.
     * Auth is enabled only for options that require it.
     */
    private static final class FakeRelayClientFactory implements NostrRelayClientFactory {
        private final List<FakeRelayClient> sink;
        private final ScheduledExecutorService scheduler;

        FakeRelayClientFactory(List<FakeRelayClient> sink, ScheduledExecutorService scheduler) {
            this.sink = sink;
            this.scheduler = scheduler;
        }

        @Override
        public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
            FakeRelayClient client = new FakeRelayClient(option.url(), option.requiresAuth(), scheduler);
            sink.add(client);
            if (option.requiresAuth()) {
                client.enableAuth(identityKey, walletSigningKey);
            }
            return client;
        }
    }

    /**
     * Has two delivery paths. scheduleEvent and scheduleEose deliver to subscribers already
     * attached and also record the delivery in buffers. subscribe then replays those buffers to
     * every later subscriber, using the same delays counted from the time it is called.
     */
    private static final class FakeRelayClient implements NostrRelayClient {
        private final String url;
        private final boolean requiresAuth;
        private final ScheduledExecutorService scheduler;
        /**
         * The lists are copy-on-write because the test thread and the scheduler threads add to,
         * iterate and remove from them concurrently.
         */
        private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
        /**
         * bufferedEvents and bufferedEventDelaysMs are parallel lists: index i of each describes
         * the same event.
         */
        private final List<NostrEvent> bufferedEvents = new CopyOnWriteArrayList<>();
        private final List<Long> bufferedEoseDelaysMs = new CopyOnWriteArrayList<>();
        private final List<Long> bufferedEventDelaysMs = new CopyOnWriteArrayList<>();
        private volatile boolean authEnabled;

        FakeRelayClient(String url, boolean requiresAuth, ScheduledExecutorService scheduler) {
            this.url = url;
            this.requiresAuth = requiresAuth;
            this.scheduler = scheduler;
        }

        /**
         * Current subscribers receive the event without their subscription filter being applied.
         * Only the replay inside subscribe applies the filter.
         */
        void scheduleEvent(NostrEvent event, long delayMs) {
            bufferedEvents.add(event);
            bufferedEventDelaysMs.add(delayMs);
            for (Subscriber s : subscribers) {
                scheduler.schedule(() -> s.onEvent.accept(event), delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Dispatches the given EVENTs and then this relay's EOSE to every subscriber, each on its
         * own thread with no ordering between them, so the EOSE can win the race to the
         * callback.
         */
        void dispatchRacing(List<NostrEvent> events) {
            // Every EVENT and the EOSE each get a separate thread, and nothing joins them.
            // The callback order is therefore decided by the scheduler rather than by the order of
            // this loop, and the EOSE may run first.
            for (Subscriber sub : subscribers) {
                // Each event is sent on a new unjoined thread, so nothing enforces the order of
                // this loop.
                for (NostrEvent e : events) {
                    new Thread(() -> sub.onEvent.accept(e)).start();
                }
                // The EOSE gets its own thread as well, so it can run before some or all of the
                // event threads.
                new Thread(sub.onEose).start();
            }
        }

        /**
         * Only the delay is stored. Every buffered delay is replayed to each new subscriber, so
         * calling this twice would give a later subscriber two EOSE callbacks.
         */
        void scheduleEose(long delayMs) {
            bufferedEoseDelaysMs.add(delayMs);
            for (Subscriber s : subscribers) {
                scheduler.schedule(s.onEose, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public String url() {
            return url;
        }

        @Override
        public void connect() {
            // no-op
        }

        @Override
        public void enableAuth(IdentityKey identityKey, WalletSigningKey walletSigningKey) {
            // authEnabled takes the value of requiresAuth, so calling this on a relay that does
            // not require auth leaves it false.
            this.authEnabled = requiresAuth;
        }

        @Override
        public void publish(NostrEvent event) {
            // no-op
        }

        @Override
        public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
            // Delegates to the three-argument overload with an EOSE callback that does nothing.
            return subscribe(subscription, consumer, () -> { });
        }

        @Override
        public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer, Runnable onEose) {
            // The subscriber is registered before the replay. Deliveries scheduled from now on
            // reach it through the live path, and earlier ones reach it through the replay below.
            Subscriber s = new Subscriber(subscription, consumer, onEose);
            subscribers.add(s);

            // Emit buffered snapshot events respecting the subscription filter, then EOSE
            List<NostrEvent> snapshotEvents = new ArrayList<>(bufferedEvents);
            // The lists are copied so that entries added concurrently cannot shift the indices
            // while this loop runs.
            List<Long> snapshotEventDelays = new ArrayList<>(bufferedEventDelaysMs);
            for (int i = 0; i < snapshotEvents.size(); i++) {
                NostrEvent ev = snapshotEvents.get(i);
                // An event can be added before its delay, so the delay list may briefly be
                // shorter. In that case the event is replayed immediately, with a delay of 0.
                long delay = i < snapshotEventDelays.size() ? snapshotEventDelays.get(i) : 0;
                scheduler.schedule(() -> {
                    if (subscription.filter().test(ev)) {
                        consumer.accept(ev);
                    }
                }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            // Every buffered EOSE is replayed with its own delay, and no filter applies to EOSE.
            for (long eoseDelay : new ArrayList<>(bufferedEoseDelaysMs)) {
                scheduler.schedule(onEose, eoseDelay, java.util.concurrent.TimeUnit.MILLISECONDS);
            }

            // Closing the handle only removes the subscriber. Callbacks already handed to the
            // scheduler still run.
            return () -> subscribers.remove(s);
        }

        @Override
        public boolean isAuthEnabled() {
            return authEnabled;
        }

        @Override
        public void close() {
            // Clearing the subscribers stops future deliveries from reaching them, but tasks
            // already scheduled still fire.
            subscribers.clear();
        }

        /**
         * Holds the callbacks of one subscription. The delivery paths use onEvent and onEose,
         * while the subscription field is stored but not read there.
         */
        private static final class Subscriber {
            final NostrSubscription subscription;
            final Consumer<NostrEvent> onEvent;
            final Runnable onEose;

            Subscriber(NostrSubscription subscription, Consumer<NostrEvent> onEvent, Runnable onEose) {
                this.subscription = subscription;
                this.onEvent = onEvent;
                this.onEose = onEose;
            }
        }
    }
}
