package xyz.lanlevio.wallet.core.nostr.adapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.handler.SessionLimitExceededException;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Unit coverage for {@link NostrJavaRelayClient#subscribe} single-shot in-band retry.
 *
 * <p>The simulated send failure is a generic {@link IOException} whose cause carries a
 * {@link SessionLimitExceededException}, the overflow signal.
 *
 * <p>Scenarios pinned here:
 * <ol>
 *   <li>Overflow path: first {@code subscribe()} throws a synthetic
 *       "Failed to send subscription payload" wrapping
 *       {@link SessionLimitExceededException}; wrapper reconnects once and
 *       succeeds on the retry. Caller receives a live handle, wrapper is
 *       connected, and the post-reconnect underlying client is in place.</li>
 *   <li>Overflow path whose reconnect fails: the original cause surfaces inside a
 *       {@code RelaySubscribeException} and the wrapper stays disconnected.</li>
 *   <li>Non-overflow IOException (e.g. malformed filter) surfaces as a failure and
 *       does <em>not</em> trigger reconnect or retry.</li>
 * </ol>
 */
class NostrJavaRelayClientReconnectTest {

    /** Never dialled; the contexts are built around mocks. */
    private static final String RELAY_URL = "ws://test.invalid:7777";

    @Test
    @SuppressWarnings({"unchecked", "deprecation"})
    // Matchers built from the raw Consumer class need an unchecked cast.
    void subscribeAfterOverflow_internallyRetriesAndSucceeds() throws Exception {
        // --- Mock upstream NostrRelayClient whose subscribe overflows; a second mock succeeds ---
        NostrRelayClient overflowingClient = Mockito.mock(NostrRelayClient.class);
        SessionLimitExceededException overflowCause =
                new SessionLimitExceededException("simulated decorator overflow", CloseStatus.SESSION_NOT_RELIABLE);
        // The overflow signal sits in the cause, not the top-level type, so detection has to walk
        // the cause chain; a bare IOException must not count as overflow.
        IOException overflowIo = new IOException("Failed to send subscription payload", overflowCause);
        // doAnswer is used because IOException is checked and the stubbed subscribe may not
        // declare it; the lambda throws it on every call.
        Mockito.doAnswer(inv -> { throw overflowIo; }).when(overflowingClient).subscribe(
                ArgumentMatchers.any(ReqMessage.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                ArgumentMatchers.any(Runnable.class));

        NostrRelayClient happyClient = Mockito.mock(NostrRelayClient.class);
        AutoCloseable happySubscriptionHandle = () -> { };
        Mockito.doReturn(happySubscriptionHandle).when(happyClient).subscribe(
                ArgumentMatchers.any(ReqMessage.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                ArgumentMatchers.any(Runnable.class));

        // --- Context initially wraps the overflowing client ---
        SpringContextFactory.ManagedSpringContext overflowingContext =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, overflowingClient);
        // Each reconnect override increments this counter, so a test can prove whether reconnect
        // ran and how often.
        AtomicInteger reconnectCalls = new AtomicInteger(0);

        // Client whose reconnect() swaps a field pointing at the happy mock
        TestableNostrJavaRelayClient client =
                new TestableNostrJavaRelayClient(RELAY_URL, overflowingContext, reconnectCalls, happyClient);
        client.connect();

        NostrSubscription subscription = new NostrSubscription("sub-overflow", evt -> true);
        Consumer<NostrEvent> consumer = evt -> { };

        // This call carries no EOSE callback; the retry path goes through the plain two-argument
        // subscribe.
        AutoCloseable handle = client.subscribe(subscription, consumer);

        Assertions.assertEquals(1, reconnectCalls.get(),
                "Reconnect must fire exactly once inside the failing subscribe");
        org.junit.jupiter.api.Assertions.assertNotNull(handle,
                "Internal retry must return a handle to the caller");
        // connected is true only because the override set it by reflection; the real reconnect
        // never runs here.
        Assertions.assertTrue(client.isConnected(), "Adapter should be connected after the internal retry");

        // --- Verify the post-reconnect client is now in use ---
        NostrRelayClient postReconnectWebSocketClient = currentWebSocketClient(client);
        // assertSame checks identity: the retry must read the webSocketClient field again after
        // reconnect, not reuse a reference captured before it.
        Assertions.assertSame(happyClient, postReconnectWebSocketClient,
                "Adapter must be using the post-reconnect underlying client");
    }

    @Test
    @SuppressWarnings({"unchecked", "deprecation"})
    void subscribeAfterOverflow_reconnectFails_propagatesOriginalCause() throws Exception {
        NostrRelayClient overflowingClient = Mockito.mock(NostrRelayClient.class);
        SessionLimitExceededException overflowCause =
                new SessionLimitExceededException("simulated decorator overflow", CloseStatus.SESSION_NOT_RELIABLE);
        IOException overflowIo = new IOException("Failed to send subscription payload", overflowCause);
        Mockito.doAnswer(inv -> { throw overflowIo; }).when(overflowingClient).subscribe(
                ArgumentMatchers.any(ReqMessage.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                ArgumentMatchers.any(Runnable.class));

        SpringContextFactory.ManagedSpringContext overflowingContext =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, overflowingClient);
        AtomicInteger reconnectCalls = new AtomicInteger(0);

        // Subclass whose reconnect() throws before the in-catch retry can fire.
        TestableNostrJavaRelayClient client =
                new ReconnectFailingTestableNostrJavaRelayClient(RELAY_URL, overflowingContext, reconnectCalls);
        client.connect();

        NostrSubscription subscription = new NostrSubscription("sub-overflow-no-reco", evt -> true);
        NostrJavaRelayClient.RelaySubscribeException thrown = Assertions.assertThrows(
                NostrJavaRelayClient.RelaySubscribeException.class,
                () -> client.subscribe(subscription, evt -> { }),
                "Reconnect failure during in-catch retry must surface as RelaySubscribeException");

        Assertions.assertEquals(1, reconnectCalls.get(), "Reconnect must be attempted before giving up");
        // The thrown exception must wrap the first subscribe failure, not the
        // IllegalStateException from reconnect.
        Throwable cause = thrown.getCause();
        org.junit.jupiter.api.Assertions.assertInstanceOf(IOException.class, cause,
                "Cause should be the original overflow IOException");
        Assertions.assertEquals("Failed to send subscription payload", cause.getMessage(),
                "Cause message should preserve the original upstream nostr-java failure");
        org.junit.jupiter.api.Assertions.assertInstanceOf(SessionLimitExceededException.class, cause.getCause(),
                "Root cause should still be SessionLimitExceededException (§6.7d failure shape)");
        // The overflow path must have cleared connected before reconnecting; since reconnect
        // threw, nothing set it back to true.
        org.junit.jupiter.api.Assertions.assertFalse(client.isConnected(),
                "Adapter must stay disconnected when the retry's reconnect failed");
    }

    @Test
    @SuppressWarnings({"unchecked", "deprecation"})
    void subscribeFailureWithoutOverflow_doesNotRetryOrMarkDisconnected() throws Exception {
        NostrRelayClient client = Mockito.mock(NostrRelayClient.class);
        // Non-overflow failure — e.g. malformed filter. No SessionLimitExceededException in the chain.
        IOException nonOverflow = new IOException("relay rejected REQ — bad filter");
        // The message mentions a rejection but the cause chain holds no
        // SessionLimitExceededException, so this must be treated as an ordinary failure.
        Mockito.doAnswer(inv -> { throw nonOverflow; }).when(client).subscribe(
                ArgumentMatchers.any(ReqMessage.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                (Consumer<String>) ArgumentMatchers.any(Consumer.class),
                ArgumentMatchers.any(Runnable.class));

        SpringContextFactory.ManagedSpringContext ctx =
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, client);
        AtomicInteger reconnectCalls = new AtomicInteger(0);
        TestableNostrJavaRelayClient adapter =
                new TestableNostrJavaRelayClient(RELAY_URL, ctx, reconnectCalls, client);
        adapter.connect();

        NostrSubscription subscription = new NostrSubscription("sub-bad-filter", evt -> true);
        Assertions.assertThrows(NostrJavaRelayClient.RelaySubscribeException.class,
                () -> adapter.subscribe(subscription, evt -> { }));

        // Only an overflow marks the adapter disconnected; another send failure leaves the
        // connection state unchanged.
        Assertions.assertTrue(adapter.isConnected(), "Non-overflow IOException must NOT flip connected=false");
        Assertions.assertEquals(0, reconnectCalls.get(),
                "Non-overflow IOException must NOT trigger reconnect or retry");
    }

    // --- Helpers ---

    /** Reflectively read the {@code webSocketClient} field for test assertions. */
    private static NostrRelayClient currentWebSocketClient(NostrJavaRelayClient adapter) throws Exception {
        // This reads the private field by name; renaming webSocketClient in NostrJavaRelayClient
        // breaks these tests at run time, not at compile time.
        Field f = NostrJavaRelayClient.class.getDeclaredField("webSocketClient");
        f.setAccessible(true);
        return (NostrRelayClient) f.get(adapter);
    }

    // --- Test subclass ---

    /**
     * Overrides {@link NostrJavaRelayClient#reconnect()} to swap in the underlying raw
     * {@link NostrRelayClient} and mark the adapter connected via test-only reflection,
     * without going through a real {@code ManagedSpringContext} lifecycle.
     */
    private static class TestableNostrJavaRelayClient extends NostrJavaRelayClient {

        private final java.util.concurrent.atomic.AtomicInteger reconnectCalls;
        private final NostrRelayClient happyClient;

        TestableNostrJavaRelayClient(
                String relayUrl,
                SpringContextFactory.ManagedSpringContext context,
                java.util.concurrent.atomic.AtomicInteger reconnectCalls,
                NostrRelayClient happyClient) {
            super(relayUrl, context);
            this.reconnectCalls = reconnectCalls;
            this.happyClient = happyClient;
        }

        @Override
        protected void reconnect() {
            incrementReconnectCalls();
            // Simulate successful reconnect: swap in the happy mock.
            try {
                // Both fields are written by reflection because the real reconnect would build a
                // new Spring context and dial the relay.
                Field webSocketField = NostrJavaRelayClient.class.getDeclaredField("webSocketClient");
                webSocketField.setAccessible(true);
                webSocketField.set(this, happyClient);
                Field connectedField = NostrJavaRelayClient.class.getDeclaredField("connected");
                connectedField.setAccessible(true);
                connectedField.setBoolean(this, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Test reconnect override failed", e);
            }
        }

        protected final void incrementReconnectCalls() {
            reconnectCalls.incrementAndGet();
        }
    }

    private static final class ReconnectFailingTestableNostrJavaRelayClient extends TestableNostrJavaRelayClient {

        ReconnectFailingTestableNostrJavaRelayClient(
                String relayUrl,
                SpringContextFactory.ManagedSpringContext context,
                java.util.concurrent.atomic.AtomicInteger reconnectCalls) {
            // The mock given as happyClient is never used, because this reconnect throws before
            // any swap.
            super(relayUrl, context, reconnectCalls, Mockito.mock(NostrRelayClient.class));
        }

        @Override
        protected void reconnect() {
            incrementReconnectCalls();
            throw new IllegalStateException("simulated reconnect failure");
        }
    }

    /**
     * This helper is not called by any test shown here.
     */
    private static NostrEvent unsignedEvent() {
        return NostrEvent.unsigned("test-pubkey", 1, "test", Instant.now(), List.of());
    }
}
