package xyz.lanlevio.wallet.core.nostr.adapter;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import nostr.client.springwebsocket.NostrRelayClient;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * Unit coverage for {@link NostrJavaRelayClient#reconnect()} replacing the underlying
 * {@link nostr.client.springwebsocket.NostrRelayClient} inside the adapter's {@code sendLock}.
 *
 * <p>Holding {@code sendLock} for the swap guarantees no concurrent writer can observe
 * the old session closing. This test pins the adapter-level invariant that the new session
 * may be opened while a writer holds the lock, but the swap blocks until the lock is released.
 */
class NostrJavaRelayClientSessionLockTest {

    private static final String RELAY_URL = "ws://test.invalid:7777";

    @Test
    void reconnect_blocksWhileSendLockHeld_thenSwapsAfterRelease() throws Exception {
        // Arrange: reconnect-eligible adapter (ManagedSpringContext.isClosed()==true forces the
        // full swap path).
        SpringContextFactory.ManagedSpringContext ctx = mockContext();

        SessionSwapProbeClient client = new SessionSwapProbeClient(RELAY_URL, ctx);
        // The adapter starts disconnected, so the final isConnected check proves that reconnect
        // set it.
        setConnected(client, false);

        // Snapshot the pre-reconnect underlying client so the after-swap assertion can prove
        // a swap actually occurred.
        Object sessionBefore = webSocketClientOf(client);

        ReentrantLock sendLock = sendLockOf(client);
        Thread reconnectThread;
        sendLock.lock();
        try {
            reconnectThread = new Thread(client::reconnect, "reconnect-probe");
            // A daemon thread keeps a reconnect stuck on the lock from holding the JVM open if the
            // test fails.
            reconnectThread.setDaemon(true);
            reconnectThread.start();

            // Wait until the reconnect thread has opened the new session and is parked on
            // sendLock.
            awaitParkedOnLock(reconnectThread);

            // The new session opens promptly, but it is not attached while the writer holds the lock.
            Assertions.assertEquals(1, client.contextCreations.get(),
                    "the new session is opened without waiting for the writer");
            Assertions.assertSame(sessionBefore, webSocketClientOf(client),
                    "reconnect() must not swap the session while a writer holds sendLock");
            Assertions.assertTrue(reconnectThread.isAlive(), "reconnect() must be blocked on sendLock");
            Assertions.assertFalse(client.isConnected(), "reconnect() must not have completed yet");
        } finally {
            sendLock.unlock();
        }

        // Once released, verify the swap completes.
        reconnectThread.join(TimeUnit.SECONDS.toMillis(5));
        if (reconnectThread.isAlive()) {
            // Interrupt is best effort; the assertion below still fails if the thread has not
            // finished.
            reconnectThread.interrupt();
        }
        Assertions.assertFalse(reconnectThread.isAlive(), "reconnect() should finish once sendLock is free");

        Assertions.assertEquals(1, client.contextCreations.get(), "reconnect() opens exactly one session");
        Assertions.assertNotSame(sessionBefore, webSocketClientOf(client), "reconnect() swapped after release");
        Assertions.assertTrue(client.isConnected(), "adapter reconnected");
    }

    /**
     * Poll until the probe thread has parked on {@code sendLock} (or any other blocking
     * state inside the held-lock region). Returns once the thread is observed in
     * {@code WAITING}, {@code TIMED_WAITING}, or {@code BLOCKED}, or throws
     * {@link AssertionError} on timeout.
     */
    private static void awaitParkedOnLock(Thread t) throws InterruptedException {
        // nanoTime is used for the deadline because, unlike the wall clock, it cannot jump.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < deadlineNanos) {
            Thread.State state = t.getState();
            // Waiting on a ReentrantLock parks the thread as WAITING, not BLOCKED; all three
            // states are accepted because the thread state cannot show which lock it waits on.
            if (state == Thread.State.WAITING
                    || state == Thread.State.TIMED_WAITING
                    || state == Thread.State.BLOCKED) {
                return;
            }
            Thread.sleep(1);
        }
        throw new AssertionError(
                "reconnect thread did not park on sendLock within 5s; state=" + t.getState());
    }

    // --- Helpers ---

    private static SpringContextFactory.ManagedSpringContext mockContext() {
        SpringContextFactory.ManagedSpringContext ctx =
                Mockito.mock(SpringContextFactory.ManagedSpringContext.class);
        // Reports closed so reconnect() performs the full under-lock swap.
        Mockito.when(ctx.isClosed()).thenReturn(true);
        Mockito.when(ctx.getClient()).thenReturn(Mockito.mock(nostr.client.springwebsocket.NostrRelayClient.class));
        return ctx;
    }

    /**
     * Test subclass that records how many sessions are opened without dialing a live relay.
     */
    private static final class SessionSwapProbeClient extends NostrJavaRelayClient {
        final AtomicInteger contextCreations = new AtomicInteger();

        SessionSwapProbeClient(String relayUrl, SpringContextFactory.ManagedSpringContext ctx) {
            super(relayUrl, ctx);
        }

        @Override
        protected SpringContextFactory.ManagedSpringContext createRelayContext() {
            contextCreations.incrementAndGet();
            // Each new context also reports closed and carries its own mock client, so the
            // swapped-in client differs from the one captured at the start.
            return mockContext();
        }
    }

    private static ReentrantLock sendLockOf(NostrJavaRelayClient client) throws Exception {
        Field f = NostrJavaRelayClient.class.getDeclaredField("sendLock");
        f.setAccessible(true);
        return (ReentrantLock) f.get(client);
    }

    private static Object webSocketClientOf(NostrJavaRelayClient client) throws Exception {
        Field f = NostrJavaRelayClient.class.getDeclaredField("webSocketClient");
        f.setAccessible(true);
        return f.get(client);
    }

    private static void setConnected(NostrJavaRelayClient client, boolean value) throws Exception {
        Field f = NostrJavaRelayClient.class.getDeclaredField("connected");
        f.setAccessible(true);
        f.setBoolean(client, value);
    }

}
