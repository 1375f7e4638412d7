/*
 * Integration tests drive NostrJavaRelayClient against the relay that BaseRelayIntegrationTest
 * provides, covering connect and disconnect, publishing, subscriptions, authentication, close and
 * circuit-breaker naming. Before each test, setUp builds fresh keys, a TestMessageClient and a new
 * client, and tearDown closes that client, so tests share no client state. Each test must call
 * connect before publish or subscribe, since both throw IllegalStateException on an unconnected
 * client. Published events are unsigned, and only a client given enableAuth with a token gets them
 * accepted by the relay. Subscription tests hand callbacks to subscribe and wait on CountDownLatch
 * objects, because events arrive on another thread.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nostr.base.Kind;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.stubs.relay.RelayStandIn;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Integration tests for {@link NostrJavaRelayClient} against a real relay.
 *
 * <p>These tests verify:
 * <ul>
 *   <li>Connection lifecycle</li>
 *   <li>Event publishing</li>
 *   <li>Subscription management</li>
 *   <li>Circuit breaker integration</li>
 *   <li>Authentication enablement and state</li>
 *   <li>Resource cleanup and Spring context closure</li>
 * </ul>
 *
 * @see NostrJavaRelayClient
 * @see BaseRelayIntegrationTest
 */
class NostrJavaRelayClientIntegrationTest extends BaseRelayIntegrationTest {

    /**
     * Rebuilt by setUp before every test and closed in tearDown, so a test that closes or
     * disconnects it cannot affect the next test.
     */
    private NostrJavaRelayClient client;
    /**
     * JCA elliptic-curve key pair, used both by the message client and by the two-key enableAuth
     * overload.
     */
    private IdentityKey testIdentityKey;
    private WalletSigningKey testWalletSigningKey;
    /**
     * Built from testIdentityKey and passed to every client in this class, including the one
     * created against the restarted relay.
     */
    private TestMessageClient testMessageClient;

    @BeforeEach
    void setUp() throws Exception {
        // Generate EC keypair for testing
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
        // A 256-bit key size selects a 256-bit named curve in the standard EC provider; a fresh
        // pair is generated for every test.
        keyGen.initialize(256);
        KeyPair keyPair = keyGen.generateKeyPair();

        testIdentityKey = new IdentityKey(
            keyPair.getPrivate(),
            keyPair.getPublic()
        );

        // Create test wallet signing key
        byte[] privateKey = new byte[32];
        // The wallet key bytes follow fixed sequences rather than random data, so every run builds
        // the same key.
        byte[] publicKey = new byte[32];
        byte[] salt = new byte[16];
        for (int i = 0; i < 32; i++) {
            privateKey[i] = (byte) i;
            // Values above 127 wrap when cast to byte: i = 28 gives 128, which becomes -128.
            publicKey[i] = (byte) (i + 100);
        }
        for (int i = 0; i < 16; i++) {
            // The salt runs from 200 to 215, all above 127, so each byte is negative; i = 0 gives
            // 200, stored as -56.
            salt[i] = (byte) (i + 200);
        }
        testWalletSigningKey = new WalletSigningKey(privateKey, publicKey, salt, 1000);

        testMessageClient = new TestMessageClient(testIdentityKey);

        // Create client connected to test relay with message client
        client = new NostrJavaRelayClient(getRelayUri(), testMessageClient);
    }

    /**
     * A test may already have closed the client, so any exception from a second close is swallowed
     * and cannot fail an otherwise passing test.
     */
    @AfterEach
    void tearDown() {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                // Ignore - context might already be closed
            }
        }
    }

    // ==================== Connection Lifecycle Tests ====================

    @Test
    void testConnect_successfullyConnects() {
        // When
        client.connect();

        // Then
        assertTrue(client.isConnected(), "Client should be connected after connect()");
    }

    /**
     * Repeated connect calls on a connected client must neither throw nor drop the connection.
     */
    @Test
    void testConnect_isIdempotent() {
        // Given - already connected
        client.connect();

        // When - connect multiple times
        client.connect();
        client.connect();

        // Then - should still be connected (no error)
        assertTrue(client.isConnected(), "Client should be connected");
    }

    /**
     * The check before disconnect proves that the later false comes from disconnect and not from a
     * failed connect.
     */
    @Test
    void testDisconnect_successfullyDisconnects() {
        // Given - connected
        client.connect();
        assertTrue(client.isConnected());

        // When
        client.disconnect();

        // Then
        assertFalse(client.isConnected(), "Client should be disconnected after disconnect()");
    }

    // ==================== Event Publishing Tests ====================

    @Test
    void testPublish_successfullyPublishesEvent() {
        // Given
        client.connect();
        // The relay refuses unsigned events, so the message client signs them under its own key.
        client.enableAuth("test-auth-token");
        // 64 hex zeros form a well-formed 32-byte pubkey.
        String validDummyPubkey = "0".repeat(64);
        NostrEvent event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "Integration test event from NostrJavaRelayClient",
            Instant.now(),
            List.of()
        );

        // When/Then - should not throw exception
        assertDoesNotThrow(() -> client.publish(event),
            "Publishing event should not throw exception");
    }

    /**
     * This client gets no enableAuth token, which is the only difference from the passing publish
     * tests and the cause of the rejection.
     */
    @Test
    void testPublish_throwsWhenRelayRejectsEvent() {
        client.connect();
        // Nothing signs this event, so the relay answers OK false.
        NostrEvent event = NostrEvent.unsigned("0".repeat(64), Kind.TEXT_NOTE.getValue(), "unsigned", Instant.now(), List.of());

        // The rejection surfaces as the client's own nested exception type, not as
        // IllegalStateException, so a refused event stays distinct from a missing connection.
        assertThrows(NostrJavaRelayClient.RelayPublishException.class, () -> client.publish(event));
    }

    /**
     * Five publishes in a row on one connection check that an accepted event does not leave the
     * client unable to publish or disconnected.
     */
    @Test
    void testPublish_multipleEventsSequentially() {
        // Given
        client.connect();
        client.enableAuth("test-auth-token");
        String validDummyPubkey = "0".repeat(64);

        // When/Then - publish 5 events
        for (int i = 0; i < 5; i++) {
            NostrEvent event = NostrEvent.unsigned(
                validDummyPubkey,
                Kind.TEXT_NOTE.getValue(),
                "Test event " + i,
                Instant.now(),
                List.of()
            );
            // The loop variable is effectively final inside each iteration, so the lambda can
            // capture the event and i for the message.
            assertDoesNotThrow(() -> client.publish(event),
                "Publishing event " + i + " should not throw exception");
        }

        // Verify client still connected
        assertTrue(client.isConnected(), "Client should remain connected");
    }

    /**
     * No connect call is made here, so publish must fail on connection state before any relay
     * traffic.
     */
    @Test
    void testPublish_throwsExceptionWhenNotConnected() {
        // Given - NOT connected
        assertFalse(client.isConnected());
        String validDummyPubkey = "0".repeat(64);
        NostrEvent event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "Test event",
            Instant.now(),
            List.of()
        );

        // When/Then
        assertThrows(IllegalStateException.class,
            () -> client.publish(event),
            "Should throw IllegalStateException when publishing without connecting");
    }

    // ==================== Subscription Tests ====================

    @Test
    void testSubscribe_receivesPublishedEvents() throws Exception {
        // Given - client with auth enabled
        client.enableAuth("test-auth-token");
        // Here auth is enabled before connect, while the publish tests enable it after connect;
        // both orders are expected to work.
        client.connect();
        CountDownLatch eventReceived = new CountDownLatch(1);
        AtomicReference<NostrEvent> receivedEvent = new AtomicReference<>();

        // A predicate that always returns true lets every incoming event through to the consumer.
        NostrSubscription subscription = new NostrSubscription(
            "test-subscription",
            event -> true // Accept all events
        );

        // When - subscribe
        AutoCloseable subscriptionHandle = client.subscribe(subscription, event -> {
            // The reference is set before the latch is counted down, so the test thread sees the
            // event once await returns.
            receivedEvent.set(event);
            eventReceived.countDown();
        });

        // Then - publish event and verify it's received
        String validDummyPubkey = "0".repeat(64);
        NostrEvent publishedEvent = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "Event for subscription test",
            Instant.now(),
            List.of()
        );

        // The subscription is registered before publishing, so the event has to arrive as a live
        // delivery.
        client.publish(publishedEvent);

        // Wait for event to be received
        boolean received = eventReceived.await(10, TimeUnit.SECONDS);
        assertTrue(received, "Event should be received within 10 seconds");
        assertNotNull(receivedEvent.get(), "Received event should not be null");
        // Only content is compared, since the relay may return the event with fields such as id or
        // signature that the unsigned original lacks.
        assertEquals(publishedEvent.content(), receivedEvent.get().content(),
            "Event content should match");

        // Cleanup
        subscriptionHandle.close();
    }

    /**
     * Filtering happens in the subscription predicate on the client, not in a relay filter, so the
     * relay may send both kinds and the predicate must drop kind 3.
     */
    @Test
    void testSubscribe_clientSideFilteringWorks() throws Exception {
        // Given - client with auth enabled
        client.enableAuth("test-auth-token");
        client.connect();
        String validDummyPubkey = "0".repeat(64);
        // Both kinds get latches in the handler, but the test waits only on the kind 1 latch.
        CountDownLatch kind1Received = new CountDownLatch(1);
        CountDownLatch kind3Received = new CountDownLatch(1);
        AtomicInteger eventsReceived = new AtomicInteger(0);

        // Subscribe to kind 1 only (client-side filtering)
        NostrSubscription subscription = new NostrSubscription(
            "kind-1-only",
            event -> event.kind() == Kind.TEXT_NOTE.getValue()
        );

        AutoCloseable subscriptionHandle = client.subscribe(subscription, event -> {
            eventsReceived.incrementAndGet();
            if (event.kind() == Kind.TEXT_NOTE.getValue()) {
                kind1Received.countDown();
            } else if (event.kind() == Kind.CONTACT_LIST.getValue()) {
                kind3Received.countDown();
            }
        });

        // When - publish kind 1 and kind 3 events
        NostrEvent kind1Event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "This is a text note",
            Instant.now(),
            List.of()
        );
        client.publish(kind1Event);

        // A contact-list event (kind 3) with empty JSON content, which the predicate on kind must
        // reject.
        NostrEvent kind3Event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.CONTACT_LIST.getValue(),
            "{}",
            Instant.now(),
            List.of()
        );
        client.publish(kind3Event);

        // Then - kind 1 should be received
        boolean kind1ReceivedSuccess = kind1Received.await(10, TimeUnit.SECONDS);
        // The wait is up to 10 seconds for the text note to pass the predicate.
        assertTrue(kind1ReceivedSuccess, "Kind 1 event should be received");

        // Cleanup
        subscriptionHandle.close();
    }

    /**
     * Two subscriptions on one client must each get the same published event.
     */
    @Test
    void testSubscribe_multipleSubscriptionsWork() throws Exception {
        // Given - client with auth enabled
        client.enableAuth("test-auth-token");
        client.connect();
        CountDownLatch sub1Received = new CountDownLatch(1);
        CountDownLatch sub2Received = new CountDownLatch(1);

        NostrSubscription subscription1 = new NostrSubscription(
            "sub1",
            event -> true
        );

        NostrSubscription subscription2 = new NostrSubscription(
            "sub2",
            event -> true
        );

        // When - create two subscriptions
        AutoCloseable handle1 = client.subscribe(subscription1, event -> sub1Received.countDown());
        AutoCloseable handle2 = client.subscribe(subscription2, event -> sub2Received.countDown());

        // Then - publish event and verify both receive it
        String validDummyPubkey = "0".repeat(64);
        NostrEvent event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "Event for multiple subscriptions",
            Instant.now(),
            List.of()
        );
        client.publish(event);

        // The awaits run in sequence, so a failing run can take up to 20 seconds before the
        // assertions report.
        boolean sub1Success = sub1Received.await(10, TimeUnit.SECONDS);
        boolean sub2Success = sub2Received.await(10, TimeUnit.SECONDS);

        assertTrue(sub1Success, "Subscription 1 should receive event");
        assertTrue(sub2Success, "Subscription 2 should receive event");

        // Cleanup
        handle1.close();
        handle2.close();
    }

    /**
     * A subscription handle must tolerate a second close without throwing.
     */
    @Test
    void testSubscribe_canBeClosedCleanly() throws Exception {
        // Given - connected client
        client.connect();
        NostrSubscription subscription = new NostrSubscription(
            "closable",
            event -> true
        );

        // When - subscribe and close
        AutoCloseable handle = client.subscribe(subscription, event -> {});

        // Then - close should not throw
        assertDoesNotThrow(() -> handle.close(), "Closing subscription should not throw");

        // Closing again should also not throw
        assertDoesNotThrow(() -> handle.close(), "Closing again should not throw");
    }

    /**
     * A restarted relay holds no subscriptions, so a delivery after the restart shows the client
     * sent its subscription again on reconnect.
     */
    @Test
    void testSubscribe_resumesAfterTheRelayRestarts() throws Exception {
        // Without loopback, the client's own event reaches its subscription only through the relay.
        System.setProperty("wallet.relay.loopback.enabled", "false");
        // The restart test uses its own relay instead of the shared one so it can close that relay
        // without affecting other tests.
        RelayStandIn relay = RelayStandIn.start(0);
        NostrJavaRelayClient restarted = new NostrJavaRelayClient(relay.url(), testMessageClient);
        try {
            restarted.enableAuth("test-auth-token");
            restarted.connect();
            CountDownLatch received = new CountDownLatch(1);
            restarted.subscribe(new NostrSubscription("restart", event -> true), event -> {
                if (event.content().equals("after restart")) {
                    received.countDown();
                }
            });

            // The port is read before closing so the new relay listens where the client will
            // reconnect.
            int port = relay.port();
            relay.close();
            relay = RelayStandIn.start(port);
            // The loop polls every 100 ms, at most 50 times (about 5 seconds), until the client
            // reports the dropped connection.
            for (int i = 0; i < 50 && restarted.isConnected(); i++) {
                Thread.sleep(100);
            }
            // Only this content counts the latch down, so an event replayed from before the
            // restart cannot pass the test.
            restarted.publish(NostrEvent.unsigned("0".repeat(64), Kind.TEXT_NOTE.getValue(), "after restart", Instant.now(), List.of()));

            assertTrue(received.await(10, TimeUnit.SECONDS), "The subscription should be sent again after the reconnect");
        } finally {
            // Clearing the property in finally keeps loopback off from leaking into later tests
            // even when an assertion fails.
            System.clearProperty("wallet.relay.loopback.enabled");
            restarted.close();
            relay.close();
        }
    }

    /**
     * Subscribing before connect must fail with IllegalStateException, the same rule that publish
     * follows.
     */
    @Test
    void testSubscribe_throwsExceptionWhenNotConnected() {
        // Given - NOT connected
        assertFalse(client.isConnected());
        NostrSubscription subscription = new NostrSubscription(
            "test",
            event -> true
        );

        // When/Then
        assertThrows(IllegalStateException.class,
            () -> client.subscribe(subscription, event -> {}),
            "Should throw IllegalStateException when subscribing without connecting");
    }

    // ==================== Authentication Tests ====================

    @Test
    void testEnableAuth_canBeEnabled() {
        // Given - auth not enabled
        assertFalse(client.isAuthEnabled());

        // When
        assertDoesNotThrow(() -> client.enableAuth(testIdentityKey, testWalletSigningKey),
            "Enabling auth should not throw exception");

        // Then
        assertTrue(client.isAuthEnabled(), "Auth should be enabled after enableAuth()");
    }

    /**
     * The two-key enableAuth is called before connect; the token form is added after connect so
     * that the relay accepts the published event.
     */
    @Test
    void testEnableAuth_clientStillWorksWithAuthEnabled() {
        // Given - enable auth
        client.enableAuth(testIdentityKey, testWalletSigningKey);
        assertTrue(client.isAuthEnabled());

        // When - connect
        assertDoesNotThrow(() -> client.connect(), "Connecting with auth enabled should not throw");
        // The test identity is no Nostr key, so the message client signs the event for the relay.
        client.enableAuth("test-auth-token");

        // Then - publish should work
        String validDummyPubkey = "0".repeat(64);
        NostrEvent event = NostrEvent.unsigned(
            validDummyPubkey,
            Kind.TEXT_NOTE.getValue(),
            "Event with auth enabled",
            Instant.now(),
            List.of()
        );
        assertDoesNotThrow(() -> client.publish(event),
            "Publishing with auth enabled should not throw");

        assertTrue(client.isConnected());
    }

    // ==================== Resource Cleanup Tests ====================

    @Test
    void testClose_cleansUpResources() {
        // Given - connected client with subscription
        client.connect();
        // Being connected and holding an open subscription make close release both a live
        // connection and a live subscription.
        assertTrue(client.isConnected());

        NostrSubscription subscription = new NostrSubscription(
            "cleanup-test",
            event -> true
        );
        // assertDoesNotThrow returns the supplier's value, so the handle is captured while a
        // failure is still reported with a message.
        AutoCloseable handle = assertDoesNotThrow(
            () -> client.subscribe(subscription, event -> {}),
            "Subscribe should not throw");

        // When - close
        assertDoesNotThrow(() -> client.close(), "Close should not throw exception");

        // Then - client should be disconnected and context closed
        assertFalse(client.isConnected(), "Client should not be connected after close");
        // The client owns a Spring context that close must shut down, and after that connect
        // throws IllegalStateException instead of reconnecting.
        assertTrue(client.getSpringContext().isClosed(), "Spring context should be closed");

        // Operations after close should fail
        assertThrows(IllegalStateException.class,
            () -> client.connect(),
            "Operations after close should throw IllegalStateException");
    }

    /**
     * Three close calls in a row must all succeed and leave the client disconnected.
     */
    @Test
    void testClose_isIdempotent() {
        // Given - connected client
        client.connect();

        // When - close multiple times
        assertDoesNotThrow(() -> {
            client.close();
            client.close();
            client.close();
        }, "Multiple close calls should not throw");

        // Then - should be in closed state
        assertFalse(client.isConnected());
    }

    // ==================== Circuit Breaker Tests ====================

    @Test
    void testCircuitBreaker_isInitialized() {
        // Then - circuit breaker should exist
        assertNotNull(client.getCircuitBreaker(), "Circuit breaker should be initialized");
        // The breaker name is "relay-" followed by the relay URI exactly as getRelayUri returns
        // it, so each relay gets its own breaker.
        assertEquals("relay-" + getRelayUri(), client.getCircuitBreaker().getName(),
            "Circuit breaker name should include relay URL");
    }

    // ==================== Edge Cases ====================

    @Test
    void testPublish_nullEventThrowsException() {
        // Given
        client.connect();

        // When/Then
        assertThrows(NullPointerException.class,
            () -> client.publish(null),
            "Publishing null event should throw NullPointerException");
    }

    /**
     * The client connects first so the failure comes from the null argument, not from connection
     * state.
     */
    @Test
    void testSubscribe_nullSubscriptionThrowsException() {
        // Given
        client.connect();

        // When/Then
        assertThrows(NullPointerException.class,
            () -> client.subscribe(null, event -> {}),
            "Null subscription should throw NullPointerException");
    }

    @Test
    void testSubscribe_nullConsumerThrowsException() {
        // Given
        client.connect();
        // The subscription itself is valid, so the NullPointerException can only come from the
        // null consumer.
        NostrSubscription subscription = new NostrSubscription("test", event -> true);

        // When/Then
        assertThrows(NullPointerException.class,
            () -> client.subscribe(subscription, null),
            "Null consumer should throw NullPointerException");
    }
}
