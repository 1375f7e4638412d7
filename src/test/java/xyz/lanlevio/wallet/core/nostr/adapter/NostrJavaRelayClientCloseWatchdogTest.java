package xyz.lanlevio.wallet.core.nostr.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.event.message.CloseMessage;
import nostr.event.message.ReqMessage;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * {@code CLOSE} is a websocket text frame, not a relay request, so it must not go through the
 * request/reply {@code send()}. These tests pin that the frame is written through {@code
 * NostrRelayClient.subscribe(String, …)} — the same no-reply write path as {@code REQ} — and
 * that the caller of {@link AutoCloseable#close()} never waits on the relay.
 */
@DisplayName("NostrJavaRelayClient: CLOSE is a frame, not a request")
class NostrJavaRelayClientCloseWatchdogTest {

    /**
     * The .invalid domain never resolves, and the mocked upstream stands in for the socket, so no
     * real connection is made.
     */
    private static final String RELAY_URL = "ws://test.invalid:7777";

    private static NostrJavaRelayClient client(NostrRelayClient upstream) {
        NostrJavaRelayClient c = new NostrJavaRelayClient(RELAY_URL,
                new SpringContextFactory.ManagedSpringContext(RELAY_URL, upstream));
        c.connect();
        return c;
    }

    /** Upstream whose {@code REQ} is answered by an immediate EOSE. */
    private static NostrRelayClient upstream() throws Exception {
        NostrRelayClient upstream = mock(NostrRelayClient.class);
        doAnswer(inv -> {
            ReqMessage req = inv.getArgument(0);
            Consumer<String> listener = inv.getArgument(1);
            // EOSE is delivered on a separate thread, as a relay reply would be, so the
            // subscribe caller is not the thread that sees it.
            new Thread(() -> listener.accept("[\"EOSE\",\"" + req.getSubscriptionId() + "\"]")).start();
            // A no-op handle, so closing the upstream REQ subscription has no effect of its own.
            return (AutoCloseable) () -> {
            };
        }).when(upstream).subscribe(any(ReqMessage.class), any(Consumer.class), any(Consumer.class), any(Runnable.class));
        return upstream;
    }

    private static NostrSubscription sub(String name) {
        return new NostrSubscription(name, evt -> true);
    }

    @Test
    @DisplayName("CLOSE is written as a no-reply frame, never through request/reply send()")
    void closeFrameDoesNotUseSend() throws Exception {
        NostrRelayClient upstream = upstream();
        // Counted down when the raw-frame subscribe runs, so the test can wait for the CLOSE frame
        // that close() writes asynchronously.
        CountDownLatch framed = new CountDownLatch(1);
        doAnswer(inv -> {
            framed.countDown();
            return (AutoCloseable) () -> {
            };
        }).when(upstream).subscribe(anyString(), any(Consumer.class), any(Consumer.class), any());

        NostrJavaRelayClient c = client(upstream);
        try {
            AutoCloseable handle = c.subscribe(sub("probe"), e -> {
            });
            handle.close();

            assertThat(framed.await(5, TimeUnit.SECONDS)).as("CLOSE frame written").isTrue();
            // The frame travels the subscribe-with-raw-JSON path, exactly like REQ ...
            verify(upstream).subscribe(startsWith("[\"CLOSE\""), any(Consumer.class), any(Consumer.class), any());
            // ... and never the request/reply one.
            verify(upstream, never()).send(any(CloseMessage.class));
            // Both send overloads are checked, so a CLOSE serialised to a string and sent as a
            // request would also fail the test.
            verify(upstream, never()).send(anyString());
        } finally {
            c.close();
        }
    }

    @Test
    @DisplayName("neither the caller nor the next subscribe waits on a slow CLOSE write")
    void slowCloseBlocksNobody() throws Exception {
        NostrRelayClient upstream = upstream();
        CountDownLatch release = new CountDownLatch(1);
        // A relay that takes up to 30 s to accept a socket write, on both the frame path and send().
        doAnswer(inv -> {
            // Holds the writing thread for up to 30 s until the finally block counts down release.
            release.await(30, TimeUnit.SECONDS);
            return (AutoCloseable) () -> {
            };
        }).when(upstream).subscribe(anyString(), any(Consumer.class), any(Consumer.class), any());
        // send() hangs too, so a close path that fell back to request/reply would block just as
        // visibly.
        doAnswer(inv -> {
            release.await(30, TimeUnit.SECONDS);
            return List.of();
        }).when(upstream).send(any(CloseMessage.class));

        NostrJavaRelayClient c = client(upstream);
        try {
            // Warm up, so the timed operations below do not include first-subscribe session setup.
            c.subscribe(sub("warm"), e -> {
            }).close();

            AutoCloseable first = c.subscribe(sub("first"), e -> {
            });

            long t0 = System.nanoTime();
            first.close();
            long closeMs = (System.nanoTime() - t0) / 1_000_000;

            // The next subscribe on the socket whose CLOSE write is hanging.
            long t1 = System.nanoTime();
            AutoCloseable next = c.subscribe(sub("next"), e -> {
            });
            long nextSubscribeMs = (System.nanoTime() - t1) / 1_000_000;

            // 500 ms is far below the 30 s hang, so only a close() that hands off the write
            // passes.
            assertThat(closeMs).as("close() returned while the CLOSE write hung").isLessThan(500);
            assertThat(nextSubscribeMs)
                    .as("the next subscribe must not queue behind a pending CLOSE (was closeTimeoutMs)")
                    .isLessThan(500);
            // The hanging CLOSE write must not be holding sendLock.
            assertThat(sendLockOf(c).isLocked()).as("CLOSE must not hold sendLock").isFalse();

            next.close();
        } finally {
            // Unblocks the hanging writes before close(), so shutdown does not wait up to 30 s per
            // write.
            release.countDown();
            c.close();
        }
    }

    @Test
    @DisplayName("a relay that never answers CLOSE costs nothing: send() is not involved")
    void closeDoesNotClaimTheRequestSlot() throws Exception {
        NostrRelayClient upstream = upstream();
        NostrJavaRelayClient c = client(upstream);
        try {
            // Fire many closes; each must go out as a frame with no reply handler, none through send().
            for (int i = 0; i < 20; i++) {
                c.subscribe(sub("s" + i), e -> {
                }).close();
            }

            // timeout lets the asynchronous CLOSE writes finish; eq(null) pins that no completion
            // callback is passed for CLOSE.
            verify(upstream, timeout(5_000).times(20))
                    .subscribe(startsWith("[\"CLOSE\""), any(Consumer.class), any(Consumer.class), eq(null));
            verify(upstream, never()).send(any(CloseMessage.class));
        } finally {
            c.close();
        }
    }

    private static ReentrantLock sendLockOf(NostrJavaRelayClient client) throws Exception {
        // Field name read by reflection; renaming sendLock breaks this test at run time, not at
        // compile time.
        Field f = NostrJavaRelayClient.class.getDeclaredField("sendLock");
        f.setAccessible(true);
        return (ReentrantLock) f.get(client);
    }
}
