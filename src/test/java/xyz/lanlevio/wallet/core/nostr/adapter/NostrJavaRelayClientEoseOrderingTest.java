package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Proves the wallet wrapper's own EOSE callback cannot overtake
 * EVENT frames that were delivered before the EOSE frame.
 */
class NostrJavaRelayClientEoseOrderingTest {

    /** The unit test never opens a socket, so the value is unused on the wire. */
    private static final String RELAY_URL = "ws://test.invalid:7777";

    /** Number of EVENT frames delivered before the EOSE frame. */
    private static final int EVENT_COUNT = 8;

    @Test
    @DisplayName("every EVENT dispatched before EOSE is consumed before EOSE fires")
    @SuppressWarnings({"unchecked", "deprecation"})
    // ArgumentCaptor<Consumer<String>> is built from the raw Consumer class and therefore needs an
    // unchecked conversion at assignment.
    void eoseNeverOvertakesEarlierEvents() throws Exception {
        // --- Mock upstream NostrRelayClient ---
        NostrRelayClient upstream = Mockito.mock(NostrRelayClient.class);
        // We just need a non-null, closeable handle.
        AutoCloseable upstreamHandle = () -> { };
        // The captor is declared before stubbing so the listener the wrapper hands upstream can be
        // pulled out later and driven directly, standing in for the relay socket.
        ArgumentCaptor<Consumer<String>> listenerCaptor = ArgumentCaptor.forClass(Consumer.class);
        Mockito.doReturn(upstreamHandle).when(upstream).subscribe(
                ArgumentMatchers.any(ReqMessage.class),                  // REQ message
                (Consumer<String>) listenerCaptor.capture(),             // onMessage (raw JSON)
                ArgumentMatchers.any(Consumer.class),                    // onFailure
                ArgumentMatchers.any(Runnable.class));                   // onComplete

        // --- Real wrapper around a managed context that holds the mock ---
        SpringContextFactory.ManagedSpringContext context =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream);
        NostrJavaRelayClient client = new NostrJavaRelayClient(RELAY_URL, context);
        client.connect();

        // --- Build the wallet-side subscription with a consumer that sleeps to widen the race window ---
        List<String> received = new CopyOnWriteArrayList<>();
        // The 5 ms sleep per event makes consumption slower than frame delivery, so an EOSE that
        // skipped the queue would fire with fewer than EVENT_COUNT events recorded.
        Consumer<NostrEvent> consumer = evt -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            received.add(evt.id());
        };
        CountDownLatch eoseFired = new CountDownLatch(1);
        // A one-element array lets the lambda record the count; -1 marks that EOSE never fired,
        // which differs from any real count.
        int[] consumedWhenEoseFired = new int[]{ -1 };
        Runnable onEose = () -> {
            // The size is read at the instant EOSE fires, not after the joins, because later
            // consumption would hide an overtaken event.
            consumedWhenEoseFired[0] = received.size();
            eoseFired.countDown();
        };

        NostrSubscription subscription = new NostrSubscription("sub-dev225", evt -> true);
        client.subscribe(subscription, consumer, onEose);

        Consumer<String> listener = listenerCaptor.getValue();
        org.junit.jupiter.api.Assertions.assertNotNull(listener, "wallet wrapper must register a message listener");

        ArgumentCaptor<ReqMessage> reqCaptor = ArgumentCaptor.forClass(ReqMessage.class);
        Mockito.verify(upstream).subscribe(reqCaptor.capture(), ArgumentMatchers.any(Consumer.class),
                ArgumentMatchers.any(Consumer.class), ArgumentMatchers.any(Runnable.class));
        String subscriptionId = reqCaptor.getValue().getSubscriptionId();

        // --- Feed N EVENT frames as quickly as possible, then the EOSE frame ---
        // Each frame is handed to the listener on its own thread.
        List<Thread> handlers = new ArrayList<>();
        for (int i = 0; i < EVENT_COUNT; i++) {
            // hexId(i) gives each frame a distinct id, so the eight events cannot be merged as
            // duplicates.
            String json = eventJson(subscriptionId, hexId(i));
            Thread t = new Thread(() -> listener.accept(json));
            handlers.add(t);
            t.start();
            // warm-up: ensure the consume thread has actually registered this frame
            // before we move on; this isolates the race to the EOSE-after-dispatched contract
            int expected = i + 1;
            // The two-second deadline bounds the spin; the assertion below then fails rather than
            // hanging.
            long deadline = System.currentTimeMillis() + 2_000;
            // An event counts as registered if it is still in flight or already consumed; both
            // together must reach i + 1 before the next frame is sent, so each EVENT has reached
            // the wrapper before EOSE is delivered.
            while ((client.inFlightEventCountForTest(subscriptionId) + received.size()) < expected
                    && System.currentTimeMillis() < deadline) {
                Thread.onSpinWait();
            }
            org.junit.jupiter.api.Assertions.assertTrue(
                    (client.inFlightEventCountForTest(subscriptionId) + received.size()) >= expected,
                    "frame " + i + " must be registered by the wallet before the next is delivered");
        }
        String eoseJson = "[\"EOSE\",\"" + subscriptionId + "\"]";
        Thread eoseThread = new Thread(() -> listener.accept(eoseJson));
        handlers.add(eoseThread);
        eoseThread.start();

        // Wait for everything to settle.
        for (Thread t : handlers) {
            // join has a timeout so a stuck handler cannot hang the test; the latch await below
            // reports a missing EOSE.
            t.join(10_000);
        }
        org.junit.jupiter.api.Assertions.assertTrue(
                eoseFired.await(5, TimeUnit.SECONDS),
                "EOSE listener must fire");

        // The load-bearing assertion: at the moment EOSE fired, every single dispatched event
        // must already have been consumed.
        org.junit.jupiter.api.Assertions.assertEquals(EVENT_COUNT, consumedWhenEoseFired[0],
                "every EVENT dispatched before EOSE must be consumed before the EOSE listener fires; "
                        + "a lower number is a partial result");
    }

    /** Produce a 64-hex-char event id with {@code i} appended. */
    private static String hexId(int i) {
        // %02x keeps the suffix two hex digits for i from 0 to 255; EVENT_COUNT of 8 gives
        // suffixes 00 through 07.
        String suffix = String.format("%02x", i);
        return "aa".repeat(31) + suffix; // 62 + 2 = 64 hex chars
    }

    private static final String PUBKEY_RR = "bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22";

    /** Minimal NIP-01 EVENT frame for one event. */
    private static String eventJson(String subscriptionId, String id) {
        // The subscription id comes from the captured REQ because the wrapper may send a different
        // id than the one given to NostrSubscription.
        return "[\"EVENT\",\"" + subscriptionId + "\",{"
                + "\"id\":\"" + id + "\","
                + "\"pubkey\":\"" + PUBKEY_RR + "\","
                + "\"kind\":1,"
                + "\"content\":\"dev225\","
                + "\"created_at\":1700000000,"
                + "\"tags\":[]"
                + "}]";
    }
}
