package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.client.springwebsocket.RelayTimeoutException;
import nostr.event.message.EventMessage;
import nostr.event.message.ReqMessage;
import nostr.id.Identity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Pins that one {@code publish()} waiting for its relay's {@code OK} never
 * blocks other work for that duration — not a subscribe, not another
 * thread's publish, and not a reconnect.
 *
 * <p>The failure modes are simulated at a mock relay:
 *
 * <ul>
 *   <li>an <b>EVENT</b> frame is <em>silently</em> swallowed — the pending
 *       publisher must not hold up anyone else;</li>
 *   <li><em>another</em> event's <b>OK</b> reply is delivered — it must not
 *       complete this publish, which times out instead;</li>
 *   <li>a <b>rejected</b> <b>OK</b> (e.g. {@code blocked:}) arrives — the
 *       publish does not throw and the event is not retried;</li>
 *   <li>a connection dropped <em>before</em> the {@code OK} fails the publish
 *       at once and retryably;</li>
 *   <li>a <b>reconnect</b> while a publish waits for its OK completes without
 *       waiting behind it and fails that pending publish;</li>
 *   <li>a missing {@code OK} closes the session, so the next publish
 *       reconnects;</li>
 *   <li>an AUTH answer is written as a frame, not sent as a request.</li>
 * </ul>
 *
 * <p>Reconnects are pinned too: a <b>slow reconnect handshake</b> must not
 * block writes on the current session; a <b>concurrent close()</b> must
 * finish without waiting out the handshake and leak no session; and writers
 * failing on one session share <b>one</b> reconnect instead of opening one
 * session apiece.
 *
 * <p>The transport is a mocked {@link NostrRelayClient}: subscribe frames are
 * written synchronously inside the call, listeners fire later on other
 * threads; {@code send(EventMessage)} waits up to
 * {@value #SEND_REPLY_WAIT_SECONDS}s for the {@code OK}.
 */
@DisplayName("NostrJavaRelayClient: a pending publish reply blocks nobody")
class NostrJavaRelayClientReplyWaitTest {

    private static final String RELAY_URL = "ws://test.invalid:7777";

    /** System property the client reads its publish ack timeout from. */
    private static final String ACK_TIMEOUT_PROPERTY = "wallet.relay.publish.ackTimeoutMs";

    /** Far below the blocking publish's reply wait, far above locking jitter:
     *  a regression re-creates a block that never ends, which fails loudly. */
    private static final long NOT_BLOCKED_MS = 2_000;

    /** Short enough that a missing-OK publish fails well inside the test's timeout. */
    private static final long SHORT_ACK_TIMEOUT_MS = 200;

    /** How long the fake relay's blocking {@code send} waits for an OK. */
    private static final long SEND_REPLY_WAIT_SECONDS = 8;

    /** An upper bound for waits the assertions expect to end. */
    private static final long WRITE_WAIT_SECONDS = 5;

    /** A well-formed event id that is never the id of a real event. */
    private static final String FOREIGN_EVENT_ID = "ab".repeat(32);

    /** Connect delay of the replacement session in the retry test. */
    private static final long CLOCK_TICK_MS = 1_100;

    private final Identity signer = Identity.generateRandomIdentity();
    private final FakeRelay relay = new FakeRelay();
    private final List<NostrJavaRelayClient> clients = new CopyOnWriteArrayList<>();

    @AfterEach
    void releasePendingRepliesAndClose() {
        // Clears the ack timeout property that some tests set so later tests see the default.
        System.clearProperty(ACK_TIMEOUT_PROPERTY);
        // Releases publishers whose OK never came, so no writer thread is
        // orphaned from the test.
        relay.acceptAll();
        // Only tracked clients are closed here; tests that close their own client skip track().
        clients.forEach(NostrJavaRelayClient::close);
    }

    @Test
    @Timeout(10)
    void subscribeIsNotBlockedByAPendingPublishReply() throws Exception {
        // connectedClient also enables local signing, which the publishes below need.
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        CompletableFuture<Void> stuckPublish = publishInBackground(client, event("never answered"));
        relay.awaitEventWrites(1); // the EVENT frame is out; the OK never comes

        CompletableFuture<AutoCloseable> subscribe = CompletableFuture.supplyAsync(
                () -> client.subscribe(new NostrSubscription("probe", e -> true), e -> {}));

        assertThat(subscribe.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS)).isNotNull();
        assertThat(stuckPublish).isNotDone();
    }

    @Test
    @Timeout(10)
    void reconnectIsNotBlockedByAPendingPublishReply() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        ReconnectProbeClient client = track(new ReconnectProbeClient(relay.upstream, freshRelay.upstream));
        client.connect();
        enableLocalSigning(client);

        CompletableFuture<Void> stuckPublish = publishInBackground(client, event("never answered"));
        relay.awaitEventWrites(1);

        // Drop the connection: the next publish must reconnect.
        setConnected(client, false);
        // Reconnect runs on its own thread so a regression that queues it behind the stuck publish
        // shows up as a timeout on the bounded get below, not as a hung test.
        CompletableFuture<Void> reconnect = CompletableFuture.runAsync(client::reconnect);

        // The reconnect must not queue behind the stuck reply wait.
        reconnect.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);
        // One context creation proves the reconnect opened a session of its own rather than
        // waiting for the stuck publish to finish.
        assertThat(client.contextCreations.get()).isEqualTo(1);
        assertThat(client.isConnected()).isTrue();

        // The publish already on the wire fails now instead of sitting out
        // its timeout.
        Throwable stuckFailure = catchThrowable(() -> stuckPublish.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS));
        // The stuck publish is already on the old session, so the reconnect must fail it;
        // otherwise it would wait out its full reply wait.
        assertThat(stuckFailure).hasCauseInstanceOf(NostrJavaRelayClient.RelayPublishException.class);
    }

    @Test
    @Timeout(10)
    void missingOkClosesTheSessionSoTheNextPublishReconnects() {
        // The ack timeout is read from a system property, so it is set before the client publishes
        // and cleared in the teardown so it never leaks into other tests.
        System.setProperty(ACK_TIMEOUT_PROPERTY, String.valueOf(SHORT_ACK_TIMEOUT_MS));
        FakeRelay freshRelay = new FakeRelay();
        freshRelay.answerNewEvents();
        ReconnectProbeClient client = track(new ReconnectProbeClient(relay.upstream, freshRelay.upstream));
        client.connect();
        enableLocalSigning(client);

        // The first publish writes its EVENT into the void and times out on
        // its missing OK; the second one reconnects.
        Throwable firstFailure = catchThrowable(() -> client.publish(event("lost")));
        Throwable secondFailure = catchThrowable(() -> client.publish(event("after reconnect")));

        // A transport timeout keeps its cause.
        assertThat(firstFailure).hasCauseInstanceOf(RelayTimeoutException.class);
        // A timed-out session is closed, which is what makes the retry possible.
        assertThat(relay.sessionClosed).as("silent session closed").isTrue();
        assertThat(secondFailure).isNull();
        // The second publish must reconnect exactly once and land a single EVENT on the fresh
        // relay.
        assertThat(client.contextCreations.get()).isEqualTo(1);
        assertThat(freshRelay.eventWrites.get()).isEqualTo(1);
    }

    @Test
    @Timeout(10)
    void aSlowConnectDoesNotBlockWritesOnTheOldSession() throws Exception {
        relay.answerNewEvents();
        FakeRelay freshRelay = new FakeRelay();
        CountDownLatch connecting = new CountDownLatch(1);
        CountDownLatch finishConnect = new CountDownLatch(1);
        ReconnectProbeClient client = track(
                new ReconnectProbeClient(relay.upstream, freshRelay.upstream, connecting, finishConnect));
        client.connect();
        enableLocalSigning(client);
        // Drop the connection so the reconnect has work to do.
        setConnected(client, false);

        // Strand a reconnect inside its handshake.
        CompletableFuture<Void> reconnect = CompletableFuture.runAsync(client::reconnect);
        assertThat(connecting.await(5, TimeUnit.SECONDS)).as("connect started").isTrue();

        // While that handshake is in flight the connection is back, so a
        // write must go straight through on the session that is still there.
        setConnected(client, true);
        CompletableFuture<Void> publish = publishInBackground(client, event("during connect"));
        publish.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);
        assertThat(relay.eventWrites.get()).isEqualTo(1);
        // The reconnect must still be pending here, or the write above would not prove it ran
        // during the handshake.
        assertThat(reconnect).isNotDone(); // still waiting out the handshake

        finishConnect.countDown();
        reconnect.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    @Timeout(10)
    void closeDuringASlowConnectIsNotBlockedAndLeaksNothing() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        CountDownLatch connecting = new CountDownLatch(1);
        CountDownLatch finishConnect = new CountDownLatch(1);
        ReconnectProbeClient client = new ReconnectProbeClient(
                relay.upstream, freshRelay.upstream, connecting, finishConnect);
        client.connect();
        setConnected(client, false); // force a reconnect onto the slow handshake

        CompletableFuture<Void> reconnect = CompletableFuture.runAsync(client::reconnect);
        assertThat(connecting.await(5, TimeUnit.SECONDS)).as("connect started").isTrue();

        // close() must not queue behind the stuck handshake.
        CompletableFuture.runAsync(client::close).get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);

        // Releasing the handshake only after close() returns forces the reconnect to finish
        // against a closed client; the fresh session it built must then be closed rather than
        // installed.
        finishConnect.countDown(); // the handshake completes against a client that closed meanwhile
        Throwable reconnectFailure = catchThrowable(() -> reconnect.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS));

        assertThat(relay.sessionClosed).as("old session closed").isTrue();
        assertThat(freshRelay.sessionClosed).as("late session closed").isTrue();
        assertThat(reconnectFailure).hasCauseInstanceOf(IllegalStateException.class);
        assertThat(client.isConnected()).isFalse();
    }

    @Test
    @Timeout(10)
    void twoWritersFailingOnOneSessionOpenExactlyOneNewSession() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        freshRelay.answerNewEvents();
        CountDownLatch lateWriterFailed = new CountDownLatch(1);
        CountDownLatch firstWriterDone = new CountDownLatch(1);
        AtomicInteger oldSessionWrites = new AtomicInteger();
        // The session is dead: the FIRST write to it is slow to fail, so a
        // second publisher reaches the same dead session meanwhile.
        doAnswer(invocation -> {
            if (oldSessionWrites.incrementAndGet() == 1) {
                lateWriterFailed.countDown();
                // Only the first write on the old session gets the slow failure, so the late
                // writer is still inside its failing write while the next publisher finds the
                // session dead and reconnects.
                throw new LateSessionClosedException(firstWriterDone);
            }
            throw new IOException("WebSocket session is closed");
        }).when(relay.upstream).subscribe(startsWith("[\"EVENT\""), any(Consumer.class), any(Consumer.class), any());

        ReconnectProbeClient client = track(new ReconnectProbeClient(relay.upstream, freshRelay.upstream));
        client.connect();
        enableLocalSigning(client);

        CompletableFuture<Void> lateWriter = publishInBackground(client, event("late"));
        assertThat(lateWriterFailed.await(5, TimeUnit.SECONDS)).as("late write failed").isTrue();

        // This publish opens the ONE reconnect both failures need — the
        // replacement answers at once.
        client.publish(event("first"));
        // Only now does the late writer's failure surface — into a session
        // that is already replaced.
        firstWriterDone.countDown();
        lateWriter.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);

        assertThat(client.contextCreations.get()).as("new sessions opened").isEqualTo(1);
        assertThat(freshRelay.sessionClosed).as("fresh session left open").isFalse();
        // Two writes on the fresh session prove the late publish was retried there and not
        // dropped, and that "first" did not go out twice.
        assertThat(freshRelay.eventWrites.get()).isEqualTo(2); // "first" + the retried "late"
    }

    @Test
    @Timeout(10)
    void twoSubscribesFailingOnOneSessionOpenExactlyOneNewSession() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        CountDownLatch lateSubscribeFailed = new CountDownLatch(1);
        CountDownLatch firstSubscribeDone = new CountDownLatch(1);
        AtomicInteger oldSessionReqs = new AtomicInteger();
        doAnswer(invocation -> {
            // Same pattern as the writer test, applied to REQ frames: the first subscribe fails
            // slowly so a second subscribe meets the same dead session meanwhile.
            if (oldSessionReqs.incrementAndGet() == 1) {
                lateSubscribeFailed.countDown();
                throw new LateSessionClosedException(firstSubscribeDone);
            }
            throw new IOException("WebSocket session is closed");
        }).when(relay.upstream).subscribe(any(ReqMessage.class), any(Consumer.class), any(Consumer.class), any(Runnable.class));

        ReconnectProbeClient client = track(new ReconnectProbeClient(relay.upstream, freshRelay.upstream));
        client.connect();

        CompletableFuture<AutoCloseable> lateSubscribe = CompletableFuture.supplyAsync(
                () -> client.subscribe(new NostrSubscription("late", e -> true), e -> {}));
        assertThat(lateSubscribeFailed.await(5, TimeUnit.SECONDS)).as("late REQ failed").isTrue();

        client.subscribe(new NostrSubscription("first", e -> true), e -> {});
        firstSubscribeDone.countDown();
        lateSubscribe.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);

        assertThat(client.contextCreations.get()).as("new sessions opened").isEqualTo(1);
        assertThat(freshRelay.sessionClosed).as("fresh session left open").isFalse();
    }

    @Test
    @Timeout(10)
    void reconnectOnAClosedClientOpensNothing() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        ReconnectProbeClient client = new ReconnectProbeClient(relay.upstream, freshRelay.upstream);
        client.connect();
        client.close();

        Throwable failure = catchThrowable(client::reconnect);

        assertThat(failure).isInstanceOf(IllegalStateException.class);
        // A reconnect on a closed client must fail before asking for any context, so zero
        // creations rather than one.
        assertThat(client.contextCreations.get()).isZero();
    }

    @Test
    @Timeout(10)
    void retryAfterReconnectSendsTheSameEventId() throws Exception {
        // Both the dead session and its replacement record the event ids
        // written to them; only the replacement answers.
        List<String> attemptedIds = new CopyOnWriteArrayList<>();
        FakeRelay freshRelay = new FakeRelay();
        freshRelay.answerNewEvents();
        doAnswer(invocation -> {
            attemptedIds.add(FakeRelay.eventIdOf(invocation.getArgument(0)));
            throw new IOException("WebSocket session is closed");
        }).when(relay.upstream).subscribe(startsWith("[\"EVENT\""), any(Consumer.class), any(Consumer.class), any());
        doAnswer(invocation -> {
            attemptedIds.add(FakeRelay.eventIdOf(invocation.getArgument(0)));
            // Answer through the raw listener the EVENT was written with.
            freshRelay.onEventWritten(
                    FakeRelay.eventIdOf(invocation.getArgument(0)), invocation.<Consumer<String>>getArgument(1));
            return (AutoCloseable) () -> {};
        }).when(freshRelay.upstream).subscribe(startsWith("[\"EVENT\""), any(Consumer.class), any(Consumer.class), any());

        // The replacement session takes a while to connect.
        ReconnectProbeClient client = track(
                new ReconnectProbeClient(relay.upstream, freshRelay.upstream, Duration.ofMillis(1100)));
        client.connect();

        client.publish(unsignedEvent("retried"));

        // A different id on the retry would mean a duplicate publish under a
        // new id.
        assertThat(attemptedIds).hasSize(2);
        assertThat(attemptedIds.get(1)).isEqualTo(attemptedIds.get(0));
    }

    @Test
    @Timeout(10)
    void connectionClosedBeforeOkFailsThePublish() throws Exception {
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        CompletableFuture<Void> stuckPublish = publishInBackground(client, event("never answered"));
        relay.awaitEventWrites(1); // the EVENT frame is out on the session

        relay.closeSession(); // drop the connection before any OK

        Throwable failure = catchThrowable(() -> stuckPublish.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS));
        assertThat(failure).hasCauseInstanceOf(NostrJavaRelayClient.RelayPublishException.class);
        // A drop before the OK leaves the outcome unknown, so the failure must be marked
        // retryable.
        assertThat(((NostrJavaRelayClient.RelayPublishException) failure.getCause()).isRetryable()).isTrue();
    }

    @Test
    @Timeout(10)
    void secondPublishIsNotBlockedByAPendingPublishReply() throws Exception {
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        CompletableFuture<Void> stuckPublish = publishInBackground(client, event("never answered"));
        relay.awaitEventWrites(1);

        relay.answerNewEvents();
        CompletableFuture<Void> secondPublish = publishInBackground(client, event("answered"));

        secondPublish.get(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS);
        assertThat(stuckPublish).isNotDone(); // still waiting on its own OK
    }

    @Test
    @Timeout(10)
    void publishDoesNotUseRequestReplySend() throws Exception {
        relay.answerNewEvents();
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        client.publish(event("hello"));

        verify(relay.upstream, never()).send(anyString());
        verify(relay.upstream, never()).send(any(EventMessage.class));
    }

    @Test
    @Timeout(10)
    void anotherEventsOkDoesNotCompleteThisPublish() {
        System.setProperty(ACK_TIMEOUT_PROPERTY, String.valueOf(SHORT_ACK_TIMEOUT_MS));
        // The relay answers every EVENT — but always for some OTHER event.
        // The publisher must time out instead of completing on that OK.
        relay.answerNewEventsWithAnotherEventsOk();
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        Throwable failure = catchThrowable(() -> client.publish(event("mine")));

        assertThat(failure).isInstanceOf(NostrJavaRelayClient.RelayPublishException.class)
                .hasCauseInstanceOf(RelayTimeoutException.class);
    }

    @Test
    @Timeout(10)
    void rejectedEventDoesNotThrow() {
        relay.rejectNewEvents();
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        Throwable failure = catchThrowable(() -> client.publish(event("rejected")));

        assertThat(failure).isNull();
        // A relay rejection is a final verdict: one write and no retry, even though the publish
        // does not throw.
        assertThat(relay.eventWrites.get()).isEqualTo(1); // never retried
    }

    @Test
    @Timeout(10)
    void missingOkFailsAfterTheAckTimeout() {
        System.setProperty(ACK_TIMEOUT_PROPERTY, String.valueOf(SHORT_ACK_TIMEOUT_MS));
        NostrJavaRelayClient client = connectedClient(relay.upstream);

        Throwable failure = catchThrowable(() -> client.publish(event("lost")));

        // A transport timeout keeps its cause.
        assertThat(failure).isInstanceOf(NostrJavaRelayClient.RelayPublishException.class)
                .hasCauseInstanceOf(RelayTimeoutException.class);
        // A timeout is flagged retryable because the relay may never have seen the event.
        assertThat(((NostrJavaRelayClient.RelayPublishException) failure).isRetryable()).isTrue();
    }

    @Test
    void nonPositiveAckTimeoutFallsBackToTheDefault() {
        long defaultTimeout = NostrJavaRelayClient.publishAckTimeoutMs();

        System.setProperty(ACK_TIMEOUT_PROPERTY, "0");
        long zeroConfigured = NostrJavaRelayClient.publishAckTimeoutMs();

        System.setProperty(ACK_TIMEOUT_PROPERTY, "-5");
        long negativeConfigured = NostrJavaRelayClient.publishAckTimeoutMs();

        // A non-positive timeout would time the publish out before the OK
        // can even arrive.
        assertThat(defaultTimeout).isPositive();
        // Zero and negative settings both fall back to the default; a non-positive wait would
        // expire before any OK.
        assertThat(zeroConfigured).isEqualTo(defaultTimeout);
        assertThat(negativeConfigured).isEqualTo(defaultTimeout);
    }

    @Test
    @Timeout(10)
    void closedSessionOnWriteReconnectsAndRetriesOnce() throws Exception {
        FakeRelay freshRelay = new FakeRelay();
        freshRelay.answerNewEvents();
        // Every EVENT write on the old session fails with "WebSocket session
        // is closed"; the retry goes out on the fresh session.
        doAnswer(invocation -> {
            throw new IOException("WebSocket session is closed");
        }).when(relay.upstream).subscribe(startsWith("[\"EVENT\""), any(Consumer.class), any(Consumer.class), any());
        ReconnectProbeClient client = track(new ReconnectProbeClient(relay.upstream, freshRelay.upstream));
        client.connect();
        enableLocalSigning(client);

        client.publish(event("retried"));

        assertThat(client.contextCreations.get()).isEqualTo(1);
        assertThat(freshRelay.eventWrites.get()).isEqualTo(1);
    }

    @Test
    @Timeout(10)
    void acceptedEventIsDeliveredToLoopbackSubscribers() throws Exception {
        // The fake relay does not echo the event: delivery to the client's
        // own subscriber must come from the client after the OK.
        relay.answerNewEvents();
        NostrJavaRelayClient client = connectedClient(relay.upstream);
        CountDownLatch delivered = new CountDownLatch(1);
        client.subscribe(
                new NostrSubscription("loopback", e -> "looped".equals(e.content())),
                e -> delivered.countDown());

        client.publish(event("looped"));

        assertThat(delivered.await(NOT_BLOCKED_MS, TimeUnit.MILLISECONDS)).isTrue();
    }

    @Test
    @Timeout(10)
    void authAnswerIsAFrameWriteNotARequest() throws Exception {
        NostrJavaRelayClient client = connectedClient(relay.upstream);
        client.subscribe(new NostrSubscription("auth", e -> true), e -> {});

        relay.broadcastToSubscriptions("[\"AUTH\",\"challenge-108\"]");

        // The answer goes out through the raw frame writer and never through
        // the SDK's blocking request/reply send().
        verify(relay.upstream, timeout(2_000)).subscribe(
                argThat((String frame) -> frame.startsWith("[\"AUTH\"") && frame.contains("challenge-108")),
                any(Consumer.class), any(Consumer.class), any());
        verify(relay.upstream, never()).send(any(EventMessage.class));
    }

    // ---- Fixture ------------------------------------------------------------

    private <T extends NostrJavaRelayClient> T track(T client) {
        clients.add(client);
        return client;
    }

    private NostrJavaRelayClient connectedClient(NostrRelayClient upstream) {
        NostrJavaRelayClient client = track(new NostrJavaRelayClient(
                RELAY_URL, new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream)));
        client.connect();
        enableLocalSigning(client);
        return client;
    }

    private void enableLocalSigning(NostrJavaRelayClient client) {
        client.enableAuth(
                IdentityKey.fromNostrJava(signer.getPrivateKey(), signer.getPublicKey()),
                new WalletSigningKey(new byte[32], new byte[32], new byte[16], 1));
    }

    private NostrEvent event(String content) {
        return new NostrEvent(null, signer.getPublicKey().toString(), 1, content, Instant.now(), List.of(), null);
    }

    /** Same as {@link #event}; named for tests that publish without local signing enabled. */
    private NostrEvent unsignedEvent(String content) {
        return event(content);
    }

    private static CompletableFuture<Void> publishInBackground(NostrJavaRelayClient client, NostrEvent event) {
        return CompletableFuture.runAsync(() -> client.publish(event));
    }

    private static void setConnected(NostrJavaRelayClient client, boolean value) throws Exception {
        // connected is private in the client, so reflection is the only way to force a reconnect
        // without a real disconnect.
        Field field = NostrJavaRelayClient.class.getDeclaredField("connected");
        field.setAccessible(true);
        field.setBoolean(client, value);
    }

    // ---- Fakes --------------------------------------------------------------

    /**
     * A relay-shaped mock: {@code subscribe} writes its frame synchronously
     * and — for subscription frames — calls listeners later on other threads
     * (EOSE first, then whatever is {@link #broadcastToSubscriptions broadcast});
     * {@code send} blocks up to {@value NostrJavaRelayClientReplyWaitTest#SEND_REPLY_WAIT_SECONDS}
     * seconds on the {@code OK} reply. An EVENT frame is answered on the
     * listener it was written with once {@link #answerNewEvents()} /
     * {@link #rejectNewEvents()} has been called, and stays pending (written,
     * but never answered) otherwise.
     */
    private static final class FakeRelay {

        private final NostrRelayClient upstream = mock(NostrRelayClient.class);
        private final Map<String, Consumer<String>> pendingEvents = new ConcurrentHashMap<>();
        private final Map<Consumer<String>, Runnable> rawListeners = new ConcurrentHashMap<>();
        private final List<Consumer<String>> subscriptionListeners = new CopyOnWriteArrayList<>();
        /** onClose hooks of the REQ subscriptions, run when the session drops. */
        private final List<Runnable> subscriptionCloseListeners = new CopyOnWriteArrayList<>();
        private final AtomicInteger eventWrites = new AtomicInteger();
        private final Semaphore eventWritePermits = new Semaphore(0);
        private volatile String autoReply;   // verdict part of the OK frame, e.g. "true,\"\""
        private volatile boolean answerWithForeignId;
        /** Set by {@link #closeSession()}: later writes against {@link #upstream} throw. */
        private volatile boolean sessionClosed;

        FakeRelay() {
            try {
                doAnswer(invocation -> {
                    failIfClosed();
                    ReqMessage req = invocation.getArgument(0);
                    Consumer<String> listener = invocation.getArgument(1);
                    subscriptionListeners.add(listener);
                    subscriptionCloseListeners.add(invocation.getArgument(3));
                    // EOSE arrives on a later thread, like a real client's
                    // read loop.
                    new Thread(() -> listener.accept("[\"EOSE\",\"" + req.getSubscriptionId() + "\"]")).start();
                    return (AutoCloseable) () -> subscriptionListeners.remove(listener);
                }).when(upstream).subscribe(
                        any(ReqMessage.class), any(Consumer.class), any(Consumer.class), any(Runnable.class));

                doAnswer(invocation -> {
                    failIfClosed();
                    String frame = invocation.getArgument(0);
                    Consumer<String> listener = invocation.getArgument(1);
                    Runnable onClose = invocation.getArgument(3);
                    // A null onClose is replaced with a no-op so closeSession() can run every hook
                    // without null checks.
                    rawListeners.put(listener, onClose == null ? () -> {} : onClose);
                    if (frame.startsWith("[\"EVENT\"")) {
                        onEventWritten(eventIdOf(frame), listener);
                    }
                    return (AutoCloseable) () -> rawListeners.remove(listener);
                }).when(upstream).subscribe(
                        startsWith("["), any(Consumer.class), any(Consumer.class), any());

                doAnswer(invocation -> blockingSend(invocation.getArgument(0)))
                        .when(upstream).send(any(EventMessage.class));
                // Closing the upstream drops the session like a real disconnect.
                doAnswer(invocation -> {
                    closeSession();
                    return null;
                }).when(upstream).close();
            } catch (IOException e) {
                // The stubbing calls declare IOException but never throw it.
                throw new IllegalStateException(e); // the stubbing calls declare IOException but never throw it
            }
        }

        private void failIfClosed() throws IOException {
            if (sessionClosed) {
                throw new IOException("WebSocket session is closed");
            }
        }

        private List<String> blockingSend(EventMessage message) throws Exception {
            CompletableFuture<String> reply = new CompletableFuture<>();
            onEventWritten(message.getEvent().getId(), reply::complete);
            // This is the SDK's blocking request/reply path; it waits up to
            // SEND_REPLY_WAIT_SECONDS, far longer than NOT_BLOCKED_MS, so any test that goes
            // through it fails its bounded waits.
            return List.of(reply.get(SEND_REPLY_WAIT_SECONDS, TimeUnit.SECONDS));
        }

        /**
         * @param listener the session the EVENT was written on — its OK is
         *                 delivered there too.
         */
        private void onEventWritten(String eventId, Consumer<String> listener) {
            eventWrites.incrementAndGet();
            // One permit per EVENT write lets awaitEventWrites wait for a number of writes without
            // polling the counter.
            eventWritePermits.release();
            String reply = autoReply;
            if (reply == null) {
                // No verdict scripted: the EVENT stays pending until acceptAll().
                pendingEvents.put(eventId, listener);
                return;
            }
            String answeredId = answerWithForeignId ? FOREIGN_EVENT_ID : eventId;
            // The OK is sent from another thread, as a real read loop would, so the publisher is
            // already waiting when it arrives.
            new Thread(() -> listener.accept(okFrame(answeredId, reply))).start();
        }

        void answerNewEvents() {
            autoReply = "true,\"\"";
        }

        void rejectNewEvents() {
            autoReply = "false,\"blocked: test\"";
        }

        void answerNewEventsWithAnotherEventsOk() {
            answerWithForeignId = true;
            answerNewEvents();
        }

        void acceptAll() {
            // Publishers left waiting get an accepting OK so no background publish thread outlives
            // the test.
            pendingEvents.forEach((id, listener) -> listener.accept(okFrame(id, "true,\"\"")));
        }

        /** Delivers a frame to every live subscription. */
        void broadcastToSubscriptions(String frame) {
            subscriptionListeners.forEach(listener -> listener.accept(frame));
        }

        /**
         * Drops the session: later writes fail, and every raw and subscription
         * close hook runs, like a real WebSocket drop.
         */
        void closeSession() {
            sessionClosed = true;
            // Hooks run before the maps are cleared, so every listener alive at the drop sees the
            // close exactly once.
            rawListeners.values().forEach(Runnable::run);
            rawListeners.clear();
            subscriptionCloseListeners.forEach(Runnable::run);
            subscriptionCloseListeners.clear();
        }

        /** Waits until this relay has seen {@code count} more EVENT writes. */
        void awaitEventWrites(int count) throws InterruptedException {
            assertThat(eventWritePermits.tryAcquire(count, 5, TimeUnit.SECONDS))
                    .as("EVENT frames written").isTrue();
        }

        private static String okFrame(String eventId, String verdict) {
            return "[\"OK\",\"" + eventId + "\"," + verdict + "]";
        }

        private static String eventIdOf(String frame) {
            int key = frame.indexOf("\"id\"");
            // Finds the quote that opens the value after the "id" key's colon; for {"id":"ab12"}
            // this returns ab12. It assumes the id is a quoted string and the frame contains an
            // "id" key.
            int open = frame.indexOf('"', frame.indexOf(':', key) + 1);
            return frame.substring(open + 1, frame.indexOf('"', open + 1));
        }
    }

    /**
     * A session-closed failure whose {@link #getMessage()} blocks until
     * {@link #release} opens, so the failing write only completes once the
     * test lets it.
     */
    private static final class LateSessionClosedException extends IOException {

        private final transient CountDownLatch release;

        LateSessionClosedException(CountDownLatch release) {
            super("WebSocket session is closed");
            this.release = release;
        }

        @Override
        public String getMessage() {
            // Delays the failure until the test releases it.
            try {
                // The wait is bounded at five seconds so a test that never releases the latch
                // still finishes.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The delay sits in getMessage(), so it happens wherever the client reads the
            // failure's message, as if the write itself were slow to fail.
            return super.getMessage();
        }
    }

    /**
     * Deterministic reconnect: the constructor's context serves the first
     * session, every later context creation hands out the fresh upstream — no
     * real networking, on either path.
     */
    private static final class ReconnectProbeClient extends NostrJavaRelayClient {

        private final AtomicInteger contextCreations = new AtomicInteger();
        private final NostrRelayClient freshUpstream;
        private final CountDownLatch connecting;
        private final CountDownLatch finishConnect;
        private final Duration connectDelay;

        ReconnectProbeClient(NostrRelayClient upstream, NostrRelayClient freshUpstream) {
            // An open finishConnect latch (count zero) lets the connect go through at once;
            // connecting is never awaited on this path.
            this(upstream, freshUpstream, new CountDownLatch(1), new CountDownLatch(0), Duration.ZERO);
        }

        /**
         * Models a slow reconnect handshake: every context creation counts
         * down {@link #connecting} and then blocks until {@link #finishConnect}
         * is released.
         */
        ReconnectProbeClient(NostrRelayClient upstream, NostrRelayClient freshUpstream,
                             CountDownLatch connecting, CountDownLatch finishConnect) {
            this(upstream, freshUpstream, connecting, finishConnect, Duration.ZERO);
        }

        /**
         * Models a connect that takes {@code connectDelay} to complete.
         */
        ReconnectProbeClient(NostrRelayClient upstream, NostrRelayClient freshUpstream, Duration connectDelay) {
            this(upstream, freshUpstream, new CountDownLatch(1), new CountDownLatch(0), connectDelay);
        }

        private ReconnectProbeClient(NostrRelayClient upstream, NostrRelayClient freshUpstream,
                                     CountDownLatch connecting, CountDownLatch finishConnect,
                                     Duration connectDelay) {
            super(RELAY_URL, new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream));
            this.freshUpstream = freshUpstream;
            this.connecting = connecting;
            this.finishConnect = finishConnect;
            this.connectDelay = connectDelay;
        }

        @Override
        protected SpringContextFactory.ManagedSpringContext createRelayContext() {
            // Counted before the delay, so a creation stranded in its handshake already shows in
            // contextCreations.
            contextCreations.incrementAndGet();
            connecting.countDown();
            try {
                Thread.sleep(connectDelay.toMillis());
                // Blocks until the test lets the handshake finish.
                assertThat(finishConnect.await(5, TimeUnit.SECONDS)).isTrue();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted handshake fails the reconnect, with the interrupt flag restored
                // first.
                throw new IllegalStateException(e);
            }
            return new SpringContextFactory.ManagedSpringContext(RELAY_URL, freshUpstream);
        }
    }
}
