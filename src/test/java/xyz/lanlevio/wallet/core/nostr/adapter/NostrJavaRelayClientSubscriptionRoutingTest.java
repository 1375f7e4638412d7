/*
 * Feeds raw relay frames into the listener that the wallet's relay client registers with its
 * upstream client, and counts what reaches the wallet-side consumer and EOSE callback. The
 * upstream client is a Mockito mock. Stubbing its subscribe call captures the listener, and
 * verifying that call captures the REQ, which supplies the id that counts as ours. The order
 * matters: connect, then subscribe, then read the captors, then push frames. Foreign frames go
 * first so that a later count of one proves they added nothing.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Checks that {@link NostrJavaRelayClient} routes incoming relay frames by subscription id:
 * EVENT and EOSE frames carrying another subscription's id must be ignored, while frames
 * carrying the id of our own REQ are delivered to the consumer and the EOSE callback.
 *
 * <p>Driven directly against a mocked upstream client, which captures the message listener
 * the wallet wrapper registers and the REQ it sends.
 */
class NostrJavaRelayClientSubscriptionRoutingTest {

    /**
     * The reserved .invalid domain never resolves, so nothing here can reach a real relay.
     */
    private static final String RELAY_URL = "ws://test.invalid:7777";

    @Test
    void foreignSubscriptionPayloadsAreIgnored() throws Exception {
        // Only the mock's subscribe is stubbed; other calls fall back to Mockito defaults.
        NostrRelayClient upstream = mock(NostrRelayClient.class);
        // An empty close action is enough, because the test never inspects what closing the
        // subscription does upstream.
        AutoCloseable upstreamHandle = () -> {
        };
        ArgumentCaptor<Consumer<String>> listenerCaptor = ArgumentCaptor.forClass(Consumer.class);
        // The stub fires when the wrapper calls subscribe inside client.subscribe, so
        // listenerCaptor only holds a value after that call.
        doReturn(upstreamHandle).when(upstream).subscribe(
                any(ReqMessage.class),
                listenerCaptor.capture(),
                any(Consumer.class),
                any(Runnable.class));

        // The context is built around the mock, so the wrapper's traffic goes to the mock.
        SpringContextFactory.ManagedSpringContext context =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream);
        NostrJavaRelayClient client = new NostrJavaRelayClient(RELAY_URL, context);
        client.connect();

        AtomicInteger eventsConsumed = new AtomicInteger();
        AtomicInteger eoseFired = new AtomicInteger();
        Consumer<NostrEvent> consumer = event -> eventsConsumed.incrementAndGet();
        Runnable onEose = eoseFired::incrementAndGet;
        // The filter accepts every event, so a frame that is not counted was dropped by id routing
        // and not by filtering.
        NostrSubscription subscription = new NostrSubscription("sub-routing", event -> true);

        try {
            client.subscribe(subscription, consumer, onEose);

            // getValue returns the listener from the most recent stubbed subscribe call.
            Consumer<String> listener = listenerCaptor.getValue();
            assertNotNull(listener, "wallet wrapper must register a message listener");

            ArgumentCaptor<ReqMessage> reqCaptor = ArgumentCaptor.forClass(ReqMessage.class);
            verify(upstream).subscribe(
                    reqCaptor.capture(),
                    any(Consumer.class),
                    any(Consumer.class),
                    any(Runnable.class));
            // The id is read from the REQ that was actually sent, so the test holds however the
            // wrapper turns "sub-routing" into a wire id.
            String subscriptionId = reqCaptor.getValue().getSubscriptionId();

            // A foreign subscription's EVENT/EOSE must be ignored entirely.
            listener.accept(eventJson("sub-someone-else"));
            // An EOSE frame is just the two-element array ["EOSE", id].
            listener.accept("[\"EOSE\",\"sub-someone-else\"]");
            assertEquals(0, eventsConsumed.get(), "a foreign subscription's EVENT was consumed as ours");
            assertEquals(0, eoseFired.get(),
                    "a foreign subscription's EOSE ended our query early — queryEvents returns a random partial result set");

            // The matching subscription's own EVENT/EOSE still work.
            listener.accept(eventJson(subscriptionId));
            listener.accept("[\"EOSE\",\"" + subscriptionId + "\"]");
            // Exactly one, not at least one: any foreign EVENT delivered late would push this to
            // two.
            assertEquals(1, eventsConsumed.get(), "our own EVENT must be consumed");
            assertEquals(1, eoseFired.get(), "our own EOSE must fire the listener");
        } finally {
            // Close failures are swallowed so that they cannot hide an assertion failure thrown in
            // the try block.
            try {
                client.close();
            } catch (Exception ignored) {
                // best-effort cleanup
            }
        }
    }

    private static String eventJson(String subscriptionId) {
        // Builds an EVENT frame of the form ["EVENT", id, event]; only the id varies, because the
        // test counts deliveries and does not read the event body.
        return "[\"EVENT\",\"" + subscriptionId + "\","
                + "{\"id\":\"aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11\","
                + "\"pubkey\":\"bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22\","
                + "\"kind\":1,"
                + "\"content\":\"routing-probe\","
                + "\"created_at\":1700000000,"
                + "\"tags\":[]}]";
    }
}
