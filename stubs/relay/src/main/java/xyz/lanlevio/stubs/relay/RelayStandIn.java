// Stand-in for a Nostr relay: a small in-memory NIP-01 / NIP-42 relay on a loopback websocket.
package xyz.lanlevio.stubs.relay;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A relay for local runs and tests. It listens on 127.0.0.1, keeps events in memory, answers
 * every {@code EVENT} with {@code OK} at once (false with an {@code "invalid: "} reason when the
 * id or BIP-340 signature does not hold), serves {@code REQ} with the stored matches newest first
 * then {@code EOSE} then live matches, and honours {@code CLOSE}. With auth on, each connection
 * gets {@code ["AUTH",challenge]} and may answer with a signed kind-22242 event (NIP-42).
 *
 * <p>From the command line: {@code --port 7447 [--auth]}. In-process: {@link #start(int)} or
 * {@link #start(int, boolean)}, port 0 for any free port, then {@link #port()} and
 * {@link #close()}.
 */
public final class RelayStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RelayStandIn.class);
    private static final int AUTH_KIND = 22242;
    private static final long AUTH_MAX_SKEW_SECONDS = 600;
    private static final Comparator<JsonNode> NEWEST_FIRST = Comparator
            .comparingLong((JsonNode e) -> e.get("created_at").asLong()).reversed()
            .thenComparing(e -> e.get("id").asText());

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final boolean auth;
    /** Guards the store, the connections and every send, so a subscription's order holds. */
    private final Object lock = new Object();
    private final List<JsonNode> events = new ArrayList<>();
    private final Set<Connection> connections = new LinkedHashSet<>();
    private final Undertow server;
    private final int port;

    private static final class Connection {
        final WebSocketChannel channel;
        final String challenge;
        final Map<String, List<EventFilter>> subscriptions = new LinkedHashMap<>();

        Connection(WebSocketChannel channel, String challenge) {
            this.channel = channel;
            this.challenge = challenge;
        }
    }

    private RelayStandIn(int port, boolean auth) {
        this.auth = auth;
        this.server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.websocket((exchange, channel) -> onConnect(channel)))
                .build();
        server.start();
        this.port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    /** Starts a relay without AUTH challenges on 127.0.0.1; port 0 picks a free port. */
    public static RelayStandIn start(int port) {
        return start(port, false);
    }

    /** Starts a relay on 127.0.0.1; port 0 picks a free port; {@code auth} sends NIP-42 challenges. */
    public static RelayStandIn start(int port, boolean auth) {
        return new RelayStandIn(port, auth);
    }

    /** The bound port. */
    public int port() {
        return port;
    }

    /** The relay's URL, {@code ws://127.0.0.1:<port>}. */
    public String url() {
        return "ws://127.0.0.1:" + port;
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() {
        synchronized (lock) {
            for (Connection c : connections) {
                try {
                    c.channel.sendClose();
                } catch (IOException e) {
                    log.debug("close of a relay connection failed: {}", e.getMessage());
                }
            }
            connections.clear();
        }
        server.stop();
    }

    /** {@code --port N} (default 7447) and {@code --auth}. */
    public static void main(String[] args) {
        int port = 7447;
        boolean auth = false;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--auth".equals(args[i])) {
                auth = true;
            } else {
                System.err.println("usage: RelayStandIn [--port 7447] [--auth]");
                System.exit(2);
            }
        }
        RelayStandIn relay = start(port, auth);
        System.out.println("Nostr relay stand-in listening on " + relay.url() + (auth ? " (AUTH challenges on)" : ""));
    }

    private void onConnect(WebSocketChannel channel) {
        Connection conn = new Connection(channel, auth ? HexFormat.of().formatHex(randomBytes()) : null);
        synchronized (lock) {
            connections.add(conn);
            if (conn.challenge != null) {
                send(conn, "AUTH", conn.challenge);
            }
        }
        channel.addCloseTask(ch -> {
            synchronized (lock) {
                connections.remove(conn);
            }
        });
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                onMessage(conn, message.getData());
            }
        });
        channel.resumeReceives();
    }

    private byte[] randomBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private void onMessage(Connection conn, String text) {
        JsonNode msg;
        try {
            msg = mapper.readTree(text);
        } catch (JsonProcessingException e) {
            msg = null;
        }
        if (msg == null || !msg.isArray() || msg.size() < 2 || !msg.get(0).isTextual()) {
            sendLocked(conn, "NOTICE", "invalid: message is not a JSON array starting with a type");
            return;
        }
        switch (msg.get(0).asText()) {
            case "EVENT" -> onEvent(conn, msg.get(1));
            case "REQ" -> onReq(conn, msg);
            case "CLOSE" -> {
                synchronized (lock) {
                    conn.subscriptions.remove(msg.get(1).asText());
                }
            }
            case "AUTH" -> onAuth(conn, msg.get(1));
            default -> sendLocked(conn, "NOTICE", "invalid: unknown message type " + msg.get(0).asText());
        }
    }

    private void onEvent(Connection conn, JsonNode event) {
        String problem = EventCheck.problem(mapper, event);
        JsonNode id = event.get("id");
        if (problem != null && (id == null || !id.isTextual())) {
            sendLocked(conn, "NOTICE", problem);
            return;
        }
        synchronized (lock) {
            if (problem != null) {
                sendOk(conn, id.asText(), false, problem);
                return;
            }
            if (events.stream().anyMatch(e -> e.get("id").asText().equals(id.asText()))) {
                sendOk(conn, id.asText(), true, "duplicate: already have this event");
                return;
            }
            long kind = event.get("kind").asLong();
            boolean ephemeral = kind >= 20000 && kind < 30000;
            if (!ephemeral && !replaceOlder(event)) {
                sendOk(conn, id.asText(), true, "duplicate: have a newer version of this event");
                return;
            }
            if (!ephemeral) {
                events.add(event);
            }
            sendOk(conn, id.asText(), true, "");
            if (kind == AUTH_KIND) {
                return; // NIP-42: AUTH events are never passed on to other clients
            }
            for (Connection c : connections) {
                for (Map.Entry<String, List<EventFilter>> sub : c.subscriptions.entrySet()) {
                    if (sub.getValue().stream().anyMatch(f -> f.matches(event))) {
                        send(c, "EVENT", sub.getKey(), event);
                    }
                }
            }
        }
    }

    /**
     * NIP-01 replaceable (0, 3, 10000-19999) and addressable (30000-39999) events: only the
     * newest per pubkey and kind (and d tag) is kept. Returns false when a newer one is held.
     */
    private boolean replaceOlder(JsonNode event) {
        String key = replaceKey(event);
        if (key == null) {
            return true;
        }
        for (JsonNode held : events) {
            if (key.equals(replaceKey(held)) && NEWEST_FIRST.compare(held, event) < 0) {
                return false;
            }
        }
        events.removeIf(held -> key.equals(replaceKey(held)));
        return true;
    }

    private static String replaceKey(JsonNode event) {
        long kind = event.get("kind").asLong();
        String base = event.get("pubkey").asText() + ":" + kind;
        if (kind == 0 || kind == 3 || (kind >= 10000 && kind < 20000)) {
            return base;
        }
        if (kind >= 30000 && kind < 40000) {
            String d = "";
            for (JsonNode tag : event.get("tags")) {
                if (tag.size() > 1 && "d".equals(tag.get(0).asText())) {
                    d = tag.get(1).asText();
                    break;
                }
            }
            return base + ":" + d;
        }
        return null;
    }

    private void onReq(Connection conn, JsonNode msg) {
        String subId = msg.get(1).isTextual() ? msg.get(1).asText() : "";
        if (subId.isEmpty() || subId.length() > 64) {
            sendLocked(conn, "CLOSED", subId, "invalid: subscription id must be 1 to 64 characters");
            return;
        }
        List<EventFilter> filters = new ArrayList<>();
        try {
            for (int i = 2; i < msg.size(); i++) {
                filters.add(EventFilter.parse(msg.get(i)));
            }
        } catch (IllegalArgumentException e) {
            sendLocked(conn, "CLOSED", subId, "invalid: " + e.getMessage());
            return;
        }
        synchronized (lock) {
            Set<JsonNode> stored = new LinkedHashSet<>();
            for (EventFilter filter : filters) {
                List<JsonNode> matches = new ArrayList<>(events.stream().filter(filter::matches).toList());
                matches.sort(NEWEST_FIRST);
                Integer limit = filter.limit();
                stored.addAll(limit == null || limit >= matches.size() ? matches : matches.subList(0, limit));
            }
            List<JsonNode> ordered = new ArrayList<>(stored);
            ordered.sort(NEWEST_FIRST);
            conn.subscriptions.put(subId, filters);
            for (JsonNode event : ordered) {
                send(conn, "EVENT", subId, event);
            }
            send(conn, "EOSE", subId);
        }
    }

    private void onAuth(Connection conn, JsonNode event) {
        String problem = EventCheck.problem(mapper, event);
        JsonNode id = event.get("id");
        if (problem != null && (id == null || !id.isTextual())) {
            sendLocked(conn, "NOTICE", problem);
            return;
        }
        if (problem == null) {
            problem = authProblem(conn, event);
        }
        synchronized (lock) {
            sendOk(conn, id.asText(), problem == null, problem == null ? "" : problem);
        }
        // A passed AUTH is only logged and nothing is kept on the connection, so later messages
        // are handled exactly as before it; NIP-42 relays remember the authenticated pubkey for
        // that connection.
        if (problem == null) {
            log.debug("connection authenticated as {}", event.get("pubkey").asText());
        }
    }

    private static String authProblem(Connection conn, JsonNode event) {
        if (event.get("kind").asInt() != AUTH_KIND) {
            return "invalid: AUTH event must be kind " + AUTH_KIND;
        }
        if (conn.challenge == null) {
            return "invalid: no AUTH challenge was sent on this connection";
        }
        String challenge = null;
        String relay = null;
        for (JsonNode tag : event.get("tags")) {
            if (tag.size() > 1 && "challenge".equals(tag.get(0).asText())) {
                challenge = tag.get(1).asText();
            } else if (tag.size() > 1 && "relay".equals(tag.get(0).asText())) {
                relay = tag.get(1).asText();
            }
        }
        if (!conn.challenge.equals(challenge)) {
            return "invalid: challenge tag does not match";
        }
        // Only a non-blank relay tag is required here, so any URL passes; NIP-42 relays also check
        // that the tag names the relay's own URL.
        if (relay == null || relay.isBlank()) {
            return "invalid: relay tag missing";
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - event.get("created_at").asLong()) > AUTH_MAX_SKEW_SECONDS) {
            return "invalid: created_at too far from now";
        }
        return null;
    }

    private void sendOk(Connection conn, String id, boolean accepted, String reason) {
        send(conn, "OK", id, accepted, reason);
    }

    private void sendLocked(Connection conn, Object... parts) {
        synchronized (lock) {
            send(conn, parts);
        }
    }

    /** Sends a JSON array message; callers hold {@link #lock}, so sends keep their order. */
    private void send(Connection conn, Object... parts) {
        ArrayNode out = mapper.createArrayNode();
        for (Object p : parts) {
            if (p instanceof JsonNode n) {
                out.add(n);
            } else if (p instanceof Boolean b) {
                out.add(b);
            } else {
                out.add(String.valueOf(p));
            }
        }
        try {
            WebSockets.sendText(mapper.writeValueAsString(out), conn.channel, null);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot serialize relay message", e);
        }
    }
}
