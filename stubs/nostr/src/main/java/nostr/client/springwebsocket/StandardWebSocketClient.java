// Stand-in for the nostr-java library type nostr.client.springwebsocket.StandardWebSocketClient: one
// websocket session to a relay. No JSR-356 container is on the classpath for Spring's standard
// websocket client, so the session is the JDK's java.net.http.WebSocket.
package nostr.client.springwebsocket;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import nostr.base.json.EventJsonMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardWebSocketClient implements WebSocketClientIF {

    private static final Logger log = LoggerFactory.getLogger(StandardWebSocketClient.class);

    private static final AtomicLong IDS = new AtomicLong();

    private final String relayUri;
    private final long awaitTimeoutMs;
    private final long pollIntervalMs;
    private final HttpClient httpClient;
    private final ExecutorService dispatcher;
    private final Map<Long, Registration> registrations = new ConcurrentHashMap<>();
    private final List<PendingReply> pendingReplies = new CopyOnWriteArrayList<>();
    private final Object connectLock = new Object();
    private final Object writeLock = new Object();

    private volatile WebSocket session;
    private volatile boolean sessionClosed;

    /**
     * @param relayUri       ws:// or wss:// URL of the relay
     * @param awaitTimeoutMs how long to wait for a connection and for the answer to a frame
     * @param pollIntervalMs how often a waiting sender re-checks that the session is still open
     */
    public StandardWebSocketClient(String relayUri, long awaitTimeoutMs, long pollIntervalMs) {
        this.relayUri = relayUri;
        this.awaitTimeoutMs = awaitTimeoutMs;
        this.pollIntervalMs = Math.max(1, pollIntervalMs);
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(awaitTimeoutMs)).build();
        long id = IDS.incrementAndGet();
        this.dispatcher = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "nostr-websocket-dispatch-" + id);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public List<String> send(String json) throws IOException {
        PendingReply pending = replyFor(json);
        if (pending == null) {
            write(json);
            return List.of();
        }
        pendingReplies.add(pending);
        try {
            write(json);
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(awaitTimeoutMs);
            while (!pending.done.await(Math.min(pollIntervalMs, remainingMs(deadline)), TimeUnit.MILLISECONDS)) {
                if (sessionClosed) {
                    throw new IOException("WebSocket session is closed");
                }
                if (remainingMs(deadline) <= 0) {
                    throw new RelayTimeoutException("No reply from relay " + relayUri + " within " + awaitTimeoutMs + " ms");
                }
            }
            return List.copyOf(pending.messages);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for relay " + relayUri, e);
        } finally {
            pendingReplies.remove(pending);
        }
    }

    @Override
    public AutoCloseable subscribe(String requestJson,
                                   Consumer<String> messageListener,
                                   Consumer<Throwable> errorListener,
                                   Runnable closeListener) throws IOException {
        ensureConnected();
        long id = IDS.incrementAndGet();
        registrations.put(id, new Registration(messageListener, errorListener, closeListener));
        try {
            write(requestJson);
        } catch (IOException | RuntimeException e) {
            registrations.remove(id);
            throw e;
        }
        return () -> registrations.remove(id);
    }

    @Override
    public void close() throws IOException {
        WebSocket ws = session;
        if (ws != null && !sessionClosed) {
            try {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(Math.min(awaitTimeoutMs, 2000), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException e) {
                log.debug("Close handshake with {} failed: {}", relayUri, e.getMessage());
            } finally {
                ws.abort();
            }
        }
        markClosed();
        dispatcher.shutdown();
    }

    private void ensureConnected() throws IOException {
        synchronized (connectLock) {
            if (sessionClosed) {
                throw new IOException("WebSocket session is closed");
            }
            if (session != null) {
                return;
            }
            try {
                session = httpClient.newWebSocketBuilder()
                        .connectTimeout(Duration.ofMillis(awaitTimeoutMs))
                        .buildAsync(URI.create(relayUri), new Listener())
                        .get(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                log.debug("WebSocket session opened to {}", relayUri);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while connecting to " + relayUri, e);
            } catch (ExecutionException e) {
                throw new IOException("Cannot connect to relay " + relayUri + ": " + e.getCause(), e.getCause());
            } catch (TimeoutException e) {
                throw new RelayTimeoutException("Connecting to relay " + relayUri + " timed out");
            }
        }
    }

    private void write(String frame) throws IOException {
        ensureConnected();
        synchronized (writeLock) {
            if (sessionClosed) {
                throw new IOException("WebSocket session is closed");
            }
            try {
                session.sendText(frame, true).get(awaitTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while writing to " + relayUri, e);
            } catch (ExecutionException e) {
                throw new IOException("Write to relay " + relayUri + " failed: " + e.getCause(), e.getCause());
            } catch (TimeoutException e) {
                throw new RelayTimeoutException("Write to relay " + relayUri + " timed out");
            }
        }
    }

    /**
     * What answers a frame: the OK carrying an EVENT's or AUTH's event id, or the events of a REQ up
     * to its EOSE or CLOSED. A CLOSE needs no answer ({@code null}).
     */
    private static PendingReply replyFor(String json) {
        JsonNode frame = parse(json);
        String command = frame != null && frame.isArray() && !frame.isEmpty() ? frame.get(0).asText() : "";
        switch (command) {
            case "CLOSE":
                return null;
            case "EVENT":
            case "AUTH": {
                String eventId = frame.path(1).path("id").asText(null);
                return new PendingReply(
                        msg -> "OK".equals(msg.path(0).asText()) && msg.path(1).asText("").equals(eventId),
                        msg -> true);
            }
            case "REQ": {
                String subscriptionId = frame.path(1).asText();
                Predicate<JsonNode> ofSubscription = msg -> msg.path(1).asText("").equals(subscriptionId);
                return new PendingReply(
                        ofSubscription.and(msg -> {
                            String c = msg.path(0).asText();
                            return "EOSE".equals(c) || "CLOSED".equals(c);
                        }),
                        ofSubscription);
            }
            default:
                return new PendingReply(msg -> true, msg -> true);
        }
    }

    private static JsonNode parse(String json) {
        try {
            return EventJsonMapper.mapper().readTree(json);
        } catch (IOException e) {
            return null;
        }
    }

    private static long remainingMs(long deadlineNanos) {
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }

    private void onMessage(String message) {
        JsonNode parsed = parse(message);
        if (parsed != null && parsed.isArray()) {
            for (PendingReply pending : pendingReplies) {
                pending.offer(message, parsed);
            }
        }
        for (Registration registration : registrations.values()) {
            dispatch(() -> registration.messageListener.accept(message));
        }
    }

    private void onFailure(Throwable error) {
        for (Registration registration : registrations.values()) {
            if (registration.errorListener != null) {
                dispatch(() -> registration.errorListener.accept(error));
            }
        }
        markClosed();
    }

    /** Marks the session closed and runs every registered close listener once. */
    private void markClosed() {
        sessionClosed = true;
        for (Long id : new ArrayList<>(registrations.keySet())) {
            Registration registration = registrations.remove(id);
            if (registration != null && registration.closeListener != null) {
                dispatch(registration.closeListener);
            }
        }
    }

    private void dispatch(Runnable task) {
        try {
            dispatcher.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log.warn("Listener for relay {} failed: {}", relayUri, e.getMessage());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            log.debug("Dropping callback for closed relay client {}", relayUri);
        }
    }

    private record Registration(Consumer<String> messageListener,
                                Consumer<Throwable> errorListener,
                                Runnable closeListener) {
    }

    /** Collects the frames that answer one sent frame until the completing one arrives. */
    private static final class PendingReply {
        private final Predicate<JsonNode> completes;
        private final Predicate<JsonNode> collects;
        private final List<String> messages = new CopyOnWriteArrayList<>();
        private final CountDownLatch done = new CountDownLatch(1);

        PendingReply(Predicate<JsonNode> completes, Predicate<JsonNode> collects) {
            this.completes = completes;
            this.collects = collects;
        }

        void offer(String raw, JsonNode message) {
            if (done.getCount() == 0) {
                return;
            }
            if (collects.test(message) || completes.test(message)) {
                messages.add(raw);
            }
            if (completes.test(message)) {
                done.countDown();
            }
        }
    }

    private final class Listener implements WebSocket.Listener {
        private final StringBuilder partial = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String message = partial.toString();
                partial.setLength(0);
                onMessage(message);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            log.debug("WebSocket session to {} closed: {} {}", relayUri, statusCode, reason);
            markClosed();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            log.debug("WebSocket session to {} failed: {}", relayUri, error.getMessage());
            onFailure(error);
        }
    }
}
