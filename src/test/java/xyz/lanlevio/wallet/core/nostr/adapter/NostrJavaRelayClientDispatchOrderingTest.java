package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Per-subscription dispatch ordering: an EOSE listener frame must NOT be observed through
 * the wrapper before all in-flight {@code EVENT} frames previously received on the same
 * subscription have completed dispatch to the user-supplied {@link Consumer Consumer<NostrEvent>}.
 *
 * <p>For subscription id {@code S}, the EOSE listener for {@code S} must observe the EVENT
 * consumer for {@code S} as exited.</p>
 *
 * <p>Pairs with {@link NostrJavaRelayClientConcurrentWriteTest}, which covers the write side.</p>
 */
class NostrJavaRelayClientDispatchOrderingTest {

    private static final String RELAY_URL = "ws://test.invalid:7777";

    @Test
    void eoseListenerWaitsForInflightEventConsumerOnSameSubscription() throws Exception {
        final NostrRelayClient upstream = mock(NostrRelayClient.class);
        final AutoCloseable upstreamHandle = () -> {};

        // The captured listener lets the test inject EVENT and EOSE frames as if they came from
        // the relay.
        final ArgumentCaptor<Consumer<String>> listenerCaptor = ArgumentCaptor.forClass(Consumer.class);
        // doReturn does not call the mocked method while stubbing, so registering the captor does
        // not record a call.
        doReturn(upstreamHandle).when(upstream).subscribe(
                any(ReqMessage.class),
                listenerCaptor.capture(),
                any(Consumer.class),
                any(Runnable.class));

        final SpringContextFactory.ManagedSpringContext context =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream);
        final NostrJavaRelayClient client = new NostrJavaRelayClient(RELAY_URL, context);
        client.connect();

        // A consumer that blocks for 150 ms. EOSE MUST be held back until it returns.
        final long eventBlockMs = 150L;
        final AtomicLong consumerExitNanos = new AtomicLong();

        final Consumer<NostrEvent> slowConsumer = evt -> {
            // Restores the interrupt flag so shutdownNow can still stop the pool thread.
            try { Thread.sleep(eventBlockMs); } catch (final InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // Stamped after the sleep, so it marks when the consumer returned, not when it began.
            consumerExitNanos.set(System.nanoTime());
        };

        final AtomicLong eoseFiredNanos = new AtomicLong();
        final CountDownLatch eoseFired = new CountDownLatch(1);
        final Runnable onEose = () -> {
            // Stamped before the latch, so the time is set before the test thread reads it.
            eoseFiredNanos.set(System.nanoTime());
            eoseFired.countDown();
        };

        final NostrSubscription subscription = new NostrSubscription("sub-ordering", evt -> true);
        client.subscribe(subscription, slowConsumer, onEose);

        final Consumer<String> listener = listenerCaptor.getValue();
        assertNotNull(listener, "wallet wrapper must register a message listener with the upstream WS client");

        // Recover the wrapper-assigned subscription id so we can address the EVENT/EOSE frames
        // to it. The wrapper passes a NIP-01-shaped REQ to upstream.subscribe(...).
        final ArgumentCaptor<ReqMessage> reqCaptor = ArgumentCaptor.forClass(ReqMessage.class);
        verify(upstream).subscribe(reqCaptor.capture(), any(Consumer.class), any(Consumer.class), any(Runnable.class));
        // The id is assigned inside the wrapper, so frames built with any other id would not reach
        // this subscription.
        final String subscriptionId = reqCaptor.getValue().getSubscriptionId();

        final String eventJson = "[\"EVENT\",\"" + subscriptionId + "\","
                + "{\"id\":\"aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11aa11\","
                + "\"pubkey\":\"bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22bb22\","
                + "\"kind\":1,"
                + "\"content\":\"ordering-probe\","
                + "\"created_at\":1700000000,"
                + "\"tags\":[]}]";
        final String eoseJson = "[\"EOSE\",\"" + subscriptionId + "\"]";

        // Two threads, so EVENT and EOSE are dispatched at once and only the wrapper's own
        // ordering can keep them in order.
        final ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Frame A: EVENT — start the slow consumer.
            final CountDownLatch eventStarted = new CountDownLatch(1);
            final CompletableFuture<Void> eventDispatch = CompletableFuture.runAsync(() -> {
                eventStarted.countDown();
                listener.accept(eventJson);
            }, pool);

            // Wait until the EVENT dispatch has begun so the EOSE below is genuinely
            // "queued behind" it. Without this synchronization, a fast machine could
            // dispatch EOSE before EVENT and pass the test even with a regression.
            assertTrue(eventStarted.await(2, TimeUnit.SECONDS));
            // Tiny delay to ensure the EVENT consumer is parked in its sleep, not just
            // executing the method body's first lines.
            Thread.sleep(10L);

            // Frame B: EOSE — race it against the still-running EVENT consumer.
            final CompletableFuture<Void> eoseDispatch = CompletableFuture.runAsync(
                    () -> listener.accept(eoseJson), pool);

            // 3 s leaves room for the 150 ms consumer plus scheduling, and still fails if EOSE is
            // never delivered.
            assertTrue(eoseFired.await(3, TimeUnit.SECONDS), "EOSE listener must fire within 3 s of dispatch");

            // The contract: EOSE must have been delivered AFTER the EVENT consumer's work
            // completed. With no per-subscription lock the EOSE listener fires while the
            // consumer is still sleeping inside its handler — the assertion below fails.
            assertTrue(consumerExitNanos.get() > 0, "EVENT consumer must have completed");
            // Equal timestamps also pass, since the EOSE listener only has to run after the
            // consumer has returned.
            assertTrue(eoseFiredNanos.get() >= consumerExitNanos.get(),
                    "EOSE listener fired " + (consumerExitNanos.get() - eoseFiredNanos.get())
                            + " ns BEFORE the EVENT consumer returned — per-subscription dispatch lock"
                            + " is not holding");

            // Surfaces any exception thrown inside either dispatch, which the timestamp checks
            // would not show.
            eventDispatch.get(5, TimeUnit.SECONDS);
            eoseDispatch.get(5, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
            // Any close error is ignored so that it cannot mask the assertion result.
            try { client.close(); } catch (final Exception ignored) {}
        }
    }
}
