package xyz.lanlevio.wallet.core.nostr.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import nostr.base.ElementAttribute;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.client.springwebsocket.SpringWebSocketClient;
import nostr.event.BaseTag;
import nostr.event.filter.Filters;
import nostr.event.filter.SinceFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.message.CloseMessage;
import nostr.event.message.EventMessage;
import nostr.event.message.ReqMessage;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.RelayUnavailableException;
import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Real implementation of NostrRelayClient using nostr-java SpringWebSocketClient.
 *
 * <p>This adapter bridges the wallet's relay-agnostic interface with nostr-java's
 * concrete WebSocket implementation. It provides type conversions between wallet
 * NostrEvent/NostrSubscription and nostr-java GenericEvent/Filters.
 *
 * <p><strong>Note:</strong> Events without a signature are signed via the identity-plugin
 * before publishing when a MessageClient and auth token are available.
 *
 * <p><strong>Resilience:</strong> Connect, publish and subscribe operations are wrapped with
 * circuit breaker protection to prevent cascading failures when a relay becomes unhealthy.
 */
@Slf4j
public class NostrJavaRelayClient implements NostrRelayClient {

    /**
     * Generic JSON mapper for relay message parsing.
     *
     * <p>ObjectMapper is thread-safe once configured and can be reused safely across threads.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final String relayUrl;
    private volatile SpringContextFactory.ManagedSpringContext springContext;
    private volatile SpringWebSocketClient webSocketClient;
    private final CircuitBreaker circuitBreaker;
    private final java.util.concurrent.ConcurrentMap<String, SubscriptionHandle> activeSubscriptions;
    private final java.util.concurrent.ConcurrentMap<String, java.util.concurrent.CountDownLatch> subscriptionReadyLatches = new java.util.concurrent.ConcurrentHashMap<>();
    private final xyz.lanlevio.messaging.contracts.MessageClient messageClient;
    private final java.util.concurrent.ConcurrentMap<String, LocalLoopbackSubscription> localLoopbackBySubscriptionId = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean authEnabled = false;
    private volatile boolean connected = false;
    private volatile String authToken;
    @Deprecated
    private volatile IdentityKey identityKey;
    @Deprecated
    private volatile WalletSigningKey walletSigningKey;
    private volatile boolean closed = false;
    private volatile Nip42AuthProvider authProvider;
    private static final java.util.concurrent.ConcurrentMap<String, java.util.concurrent.CopyOnWriteArrayList<LocalLoopbackSubscription>> LOOPBACK_SUBSCRIPTIONS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Creates a new NostrJavaRelayClient for the given relay URL and message client.
     *
     * <p>This is the preferred constructor that supports the identity-plugin for
     * NIP-42 authentication instead of directly holding identity key material.
     *
     * @param relayUrl the relay URL (must not be null or blank)
     * @param messageClient the message client for identity-plugin communication (may be null)
     * @throws NullPointerException if relayUrl is null
     * @throws IllegalArgumentException if relayUrl is blank
     */
    public NostrJavaRelayClient(String relayUrl, xyz.lanlevio.messaging.contracts.MessageClient messageClient) {
        this.relayUrl = Objects.requireNonNull(relayUrl, "relayUrl cannot be null");
        if (relayUrl.isBlank()) {
            throw new IllegalArgumentException("relayUrl cannot be blank");
        }
        this.messageClient = messageClient;
        log.debug("Creating NostrJavaRelayClient for relay: " + relayUrl);
        this.springContext = SpringContextFactory.createContextForRelay(relayUrl);
        this.webSocketClient = springContext.getClient();
        this.circuitBreaker = createCircuitBreaker(relayUrl);
        this.activeSubscriptions = new java.util.concurrent.ConcurrentHashMap<>();
        log.debug("NostrJavaRelayClient created for relay: " + relayUrl);
    }

    /**
     * Creates a new NostrJavaRelayClient for the given relay URL.
     *
     * @param relayUrl the relay URL (must not be null or blank)
     * @throws NullPointerException if relayUrl is null
     * @throws IllegalArgumentException if relayUrl is blank
     * @deprecated Use {@link #NostrJavaRelayClient(String, xyz.lanlevio.messaging.contracts.MessageClient)} instead
     */
    @Deprecated
    public NostrJavaRelayClient(String relayUrl) {
        this(relayUrl, (xyz.lanlevio.messaging.contracts.MessageClient) null);
    }

    /**
     * Creates a new NostrJavaRelayClient for the given relay URL with auth provider.
     *
     * @param relayUrl the relay URL (must not be null or blank)
     * @param authProvider the NIP-42 authentication provider (may be null)
     * @throws NullPointerException if relayUrl is null
     * @throws IllegalArgumentException if relayUrl is blank
     * @deprecated Use identity-plugin with MessageClient instead
     */
    @Deprecated
    public NostrJavaRelayClient(String relayUrl, Nip42AuthProvider authProvider) {
        this(relayUrl, (xyz.lanlevio.messaging.contracts.MessageClient) null);
        this.authProvider = authProvider;
    }

    private CircuitBreaker createCircuitBreaker(String relayUrl) {
        CircuitBreakerConfig config = buildCircuitBreakerConfigFromSystem();
        CircuitBreakerRegistry registry = CircuitBreakerRegistry.of(config);
        return registry.circuitBreaker("relay-" + relayUrl);
    }

    private static CircuitBreakerConfig buildCircuitBreakerConfigFromSystem() {
        // Read from system properties or environment with fallbacks
        int failureRate = getIntProp("wallet.relay.circuitBreaker.failureRateThreshold", 75);
        String windowTypeStr = getProp("wallet.relay.circuitBreaker.windowType", "COUNT");
        int windowSize = getIntProp("wallet.relay.circuitBreaker.windowSize", 10);
        int minCalls = getIntProp("wallet.relay.circuitBreaker.minimumCalls", 5);
        long openWaitMs = getLongProp("wallet.relay.circuitBreaker.openWaitMs", 60000L);
        int halfOpenPermits = getIntProp("wallet.relay.circuitBreaker.permittedHalfOpen", 3);

        CircuitBreakerConfig.SlidingWindowType windowType = "TIME".equalsIgnoreCase(windowTypeStr)
                ? CircuitBreakerConfig.SlidingWindowType.TIME_BASED
                : CircuitBreakerConfig.SlidingWindowType.COUNT_BASED;

        return CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRate)
                .slowCallRateThreshold(50) // 50% slow calls trigger breaker
                .slowCallDurationThreshold(Duration.ofSeconds(5)) // Calls >5s are slow
                .slidingWindowType(windowType)
                .slidingWindowSize(windowSize)
                .minimumNumberOfCalls(minCalls)
                .waitDurationInOpenState(Duration.ofMillis(openWaitMs))
                .permittedNumberOfCallsInHalfOpenState(halfOpenPermits) // Test calls in half-open state
                .automaticTransitionFromOpenToHalfOpenEnabled(true) // Auto transition
                .build();
    }

    private static String getProp(String key, String def) {
        String v = System.getProperty(key);
        if (v == null || v.isBlank()) {
            v = System.getenv(key.replace('.', '_').toUpperCase());
        }
        return (v == null || v.isBlank()) ? def : v;
    }

    private static int getIntProp(String key, int def) {
        try { return Integer.parseInt(getProp(key, Integer.toString(def))); } catch (Exception ignored) { return def; }
    }
    private static long getLongProp(String key, long def) {
        try { return Long.parseLong(getProp(key, Long.toString(def))); } catch (Exception ignored) { return def; }
    }

    @Override
    public String url() {
        return relayUrl;
    }

    @Override
    public void connect() {
        checkNotClosed();
        if (connected) {
            log.debug("Already connected to relay: " + relayUrl);
            return;
        }

        log.debug("Connecting to relay: " + relayUrl);
        circuitBreaker.executeRunnable(() -> {
            try {
                // SpringWebSocketClient connects lazily, so we just verify the context is running
                if (springContext.isClosed()) {
                    throw new RelayConnectionException("Spring context is closed for relay: " + relayUrl, null);
                }
                connected = true;
                log.debug("Connected to relay: " + relayUrl);
            } catch (Exception e) {
                connected = false;
                log.warn("Failed to connect to relay: " + relayUrl + " - " + e.getMessage());
                throw new RelayConnectionException("Failed to connect to relay: " + relayUrl, e);
            }
        });
    }

    public void disconnect() {
        checkNotClosed();
        if (!connected) {
            log.debug("Already disconnected from relay: " + relayUrl);
            return;
        }

        log.debug("Disconnecting from relay: " + relayUrl);

        // Close all active subscriptions
        for (SubscriptionHandle handle : activeSubscriptions.values()) {
            try {
                handle.close();
            } catch (Exception e) {
                log.warn("Error closing subscription during disconnect: " + handle.name + " - " + e.getMessage());
            }
        }
        activeSubscriptions.clear();

        connected = false;
        log.debug("Disconnected from relay: " + relayUrl);
    }

    public boolean isConnected() {
        return connected && !closed;
    }

    public void enableAuth(String authToken) {
        checkNotClosed();
        Objects.requireNonNull(authToken, "authToken cannot be null");
        if (authToken.isBlank()) {
            throw new IllegalArgumentException("authToken cannot be blank");
        }

        this.authToken = authToken;
        this.authEnabled = true;
        log.debug("Authentication enabled for relay: " + relayUrl + " (identity-plugin)");
    }

    @Override
    @Deprecated
    public void enableAuth(IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        checkNotClosed();
        Objects.requireNonNull(identityKey, "identityKey cannot be null");
        Objects.requireNonNull(walletSigningKey, "walletSigningKey cannot be null");

        this.identityKey = identityKey;
        this.walletSigningKey = walletSigningKey;
        this.authEnabled = true;
        log.debug("Authentication enabled for relay: " + relayUrl + " (legacy)");
    }

    @Override
    public void publish(NostrEvent event) {
        checkNotClosed();
        checkConnected();
        Objects.requireNonNull(event, "event cannot be null");

        log.debug("Publishing event to relay: " + relayUrl + " - event ID: " + event.id());

        circuitBreaker.executeRunnable(() -> {
            try {
                // Sign the event if it doesn't have a signature
                NostrEvent signedEvent = signEventIfNeeded(event);

                // Convert wallet event to nostr-java event
                GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(signedEvent);

                // Ensure the event has ID and signature computed
                if (nostrEvent.getId() == null || nostrEvent.getSignature() == null) {
                    nostrEvent.update();
                }

                // Wrap in EventMessage for sending (NIP-01)
                EventMessage eventMessage = new EventMessage(nostrEvent);

                // Send via WebSocket
                List<String> responses = webSocketClient.send(eventMessage);

                // Parse responses for OK/ERROR messages
                if (responses != null && !responses.isEmpty()) {
                    for (String response : responses) {
                        handlePublishResponse(signedEvent.id(), response);
                    }
                }

                // Attempt local loopback delivery for same-relay subscribers
                dispatchLoopback(signedEvent);

                log.debug("Published event to relay: " + relayUrl + " - event ID: " + signedEvent.id() +
                         " - responses: " + (responses != null ? responses.size() : 0));

            } catch (IOException e) {
                log.warn("Failed to publish event to relay: " + relayUrl + " - " + e.getMessage());
                throw new RelayPublishException("Failed to publish event to relay: " + relayUrl, e);
            } catch (Exception e) {
                log.warn("Unexpected error publishing event to relay: " + relayUrl + " - " + e.getMessage());
                throw new RelayPublishException("Unexpected error publishing event to relay: " + relayUrl, e);
            }
        });
    }

    /**
     * Signs an event using identity-plugin if needed.
     *
     * <p>If the event already has a signature, returns it as-is.
     * Otherwise, uses the identity-plugin to sign the event.
     *
     * @param event the event to sign
     * @return signed event (or original when no identity-plugin is configured)
     * @throws RuntimeException if the identity-plugin fails or refuses to sign
     */
    private NostrEvent signEventIfNeeded(NostrEvent event) {
        // If event already has a signature, return as-is
        if (event.sig() != null && !event.sig().isBlank()) {
            log.debug("Event already signed, skipping signing: " + event.id());
            return event;
        }

        // Sign via identity-plugin if available
        if (messageClient != null && authToken != null && !authToken.isBlank()) {
            try {
                log.debug("Signing event via identity-plugin: kind={} content_length={}",
                    event.kind(), event.content().length());

                // Build SignEventRequest
                xyz.lanlevio.messaging.messages.SignEventRequest request =
                    new xyz.lanlevio.messaging.messages.SignEventRequest(
                        java.util.UUID.randomUUID().toString(),
                        authToken,
                        event.kind(),
                        event.content(),
                        event.tags(),
                        event.createdAt().getEpochSecond()
                    );

                xyz.lanlevio.messaging.messages.SignEventResponse response =
                    messageClient.sendSync(request, xyz.lanlevio.messaging.messages.SignEventResponse.class);

                if (!response.success()) {
                    log.warn("Failed to sign event via identity-plugin: {}", response.errorMessage());
                    throw new RuntimeException("Identity-plugin did not sign event: " + response.errorMessage());
                }

                // Create signed event with response data
                NostrEvent signedEvent = new NostrEvent(
                    response.eventId(),
                    response.pubkey(),
                    event.kind(),
                    event.content(),
                    event.createdAt(),
                    event.tags(),
                    response.signature()
                );

                log.debug("Event signed successfully via identity-plugin: id={} pubkey={}",
                    response.eventId(), response.pubkey());

                return signedEvent;

            } catch (Exception e) {
                log.warn("Error signing event via identity-plugin: " + e.getMessage(), e);
                throw new RuntimeException("Failed to sign event via identity-plugin", e);
            }
        } else {
            log.debug("MessageClient or authToken not available, returning unsigned event");
            return event;
        }
    }

    @Override
    public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
        checkNotClosed();
        checkConnected();
        Objects.requireNonNull(subscription, "subscription cannot be null");
        Objects.requireNonNull(consumer, "consumer cannot be null");

        log.debug("Subscribing to relay: " + relayUrl + " - subscription: " + subscription.name());

        return circuitBreaker.executeSupplier(() -> {
            try {
                // Generate unique subscription ID per NIP-01
                String subscriptionId = "sub-" + java.util.UUID.randomUUID().toString().substring(0, 8);
                
                // Convert wallet subscription to nostr-java filters
                List<Filters> serverFilters = SubscriptionAdapter.toNostrJavaFilters(subscription);

                // Prepare latch that signals when the relay has sent the current snapshot (EOSE) or a fixed grace elapsed
                java.util.concurrent.CountDownLatch readyLatch = new java.util.concurrent.CountDownLatch(1);
                subscriptionReadyLatches.put(subscriptionId, readyLatch);

                // If no filters resulted from the subscription (e.g., client-side only predicate),
                // add a catch-all server filter so the relay sends historical events for local evaluation.
                if (serverFilters == null || serverFilters.isEmpty()) {
                    Filters catchAll = new Filters(new SinceFilter(0L));
                    // Limit the number of historical events if configured (0 or unset => unlimited)
                    int limit = getIntProp("wallet.relay.subscription.catchAllLimit", 0);
                    if (limit > 0) {
                        catchAll.setLimit(limit);
                    }
                    serverFilters = List.of(catchAll);
                }

                // Create REQ message per NIP-01
                ReqMessage reqMessage = new ReqMessage(subscriptionId, serverFilters);

                // Subscribe via WebSocket; reconnect() calls the opener again on the new client
                java.util.concurrent.Callable<AutoCloseable> opener = () -> webSocketClient.subscribe(
                    reqMessage,
                    jsonMessage -> {
                        try {
                            handleSubscriptionMessage(subscriptionId, subscription, consumer, jsonMessage);
                        } catch (Exception e) {
                            log.warn("Error processing message from relay: " + relayUrl + " - " + e.getMessage());
                        }
                    },
                    error -> {
                        log.warn("Subscription error for relay: " + relayUrl + " - " + error.getMessage());
                    },
                    () -> {
                        log.debug("Subscription closed for relay: " + relayUrl + " - subscription: " + subscription.name());
                        connected = false;
                    }
                );
                AutoCloseable webSocketSubscription = opener.call();

                LocalLoopbackSubscription loopback = registerLoopback(subscriptionId, subscription, consumer);

                SubscriptionHandle handle = new SubscriptionHandle(subscriptionId, webSocketSubscription, subscription.name(), loopback, opener);
                activeSubscriptions.put(subscriptionId, handle);

                // Fallback: if EOSE hasn't been seen within a short grace window, mark subscription ready.
                // Defaults to 500 ms.
                final long fallbackMs = getLongProp("wallet.relay.subscription.readyFallbackMs", 500L);
                if (fallbackMs > 0) {
                    java.util.concurrent.CompletableFuture.runAsync(() -> {
                        java.util.concurrent.CountDownLatch latch = subscriptionReadyLatches.get(subscriptionId);
                        if (latch != null && latch.getCount() > 0) {
                            log.debug("EOSE fallback triggered after {} ms for {}", fallbackMs, subscription.name());
                            countDownSubscriptionReady(subscriptionId);
                        }
                    }, java.util.concurrent.CompletableFuture.delayedExecutor(fallbackMs, java.util.concurrent.TimeUnit.MILLISECONDS));
                }
                log.debug("Subscribed to relay: " + relayUrl + " - subscription: " + subscription.name() + " - ID: " + subscriptionId);

                // Always wait (with a cap) for the subscription to signal readiness (EOSE or grace fallback).
                final long waitMs = getLongProp("wallet.relay.subscription.readyWaitMs", 2000L);
                try {
                    boolean signaled = readyLatch.await(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (!signaled) {
                        log.debug("Subscription ready wait timed out after {} ms for {}", waitMs, subscription.name());
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } finally {
                    if (readyLatch.getCount() == 0) {
                        subscriptionReadyLatches.remove(subscriptionId, readyLatch);
                    }
                }

                return handle;

            } catch (IOException e) {
                log.warn("Failed to subscribe to relay: " + relayUrl + " - " + e.getMessage());
                throw new RelaySubscribeException("Failed to subscribe to relay: " + relayUrl, e);
            } catch (Exception e) {
                log.warn("Unexpected error subscribing to relay: " + relayUrl + " - " + e.getMessage());
                throw new RelaySubscribeException("Unexpected error subscribing to relay: " + relayUrl, e);
            }
        });
    }

    /**
     * Handles incoming messages from the WebSocket subscription.
     *
     * <p>Parses JSON messages and processes:
     * <ul>
     *   <li><strong>AUTH</strong>: NIP-42 challenge, answered with an AUTH event</li>
     *   <li><strong>EVENT</strong>: Parses GenericEvent, converts to NostrEvent, applies filter, delivers to consumer</li>
     *   <li><strong>EOSE</strong>: End of stored events (subscription is live for new events)</li>
     *   <li><strong>NOTICE</strong>: Relay notice (logged)</li>
     * </ul>
     *
     * @param subscriptionId the subscription ID for correlation
     * @param subscription the wallet subscription with filter predicate
     * @param consumer the event consumer
     * @param jsonMessage the raw JSON message from the relay
     */
    private void handleSubscriptionMessage(String subscriptionId, NostrSubscription subscription, Consumer<NostrEvent> consumer, String jsonMessage) {
        // Handle AUTH challenge proactively (NIP-42)
        if (jsonMessage != null && jsonMessage.startsWith("[\"AUTH\"") ) {
            handleAuthChallenge(jsonMessage);
            return;
        }
        if (jsonMessage.contains("\"EVENT\"")) {
            // Parse event from JSON
            GenericEvent genericEvent = parseEventFromJson(jsonMessage);

            if (genericEvent != null) {
                // Convert to wallet NostrEvent
                NostrEvent walletEvent = NostrEventAdapter.toWalletEvent(genericEvent);

                // Any EVENT implies at least one query response arrived
                countDownSubscriptionReady(subscriptionId);

                LocalLoopbackSubscription loopback = localLoopbackBySubscriptionId.get(subscriptionId);
                if (loopback != null && !loopback.markDeliveredFromRelay(walletEvent)) {
                    // Already delivered locally in a previous loopback pass
                    return;
                }

                // Apply client-side filter predicate
                if (subscription.filter().test(walletEvent)) {
                    consumer.accept(walletEvent);
                }
            }
        } else if (jsonMessage.contains("\"EOSE\"")) {
            log.debug("End of stored events for subscription: " + subscription.name() + " - relay: " + relayUrl);
            // Signal readiness upon EOSE for precise subscription start
            countDownSubscriptionReady(subscriptionId);
        } else if (jsonMessage.contains("\"NOTICE\"")) {
            // Relay notice message
            String notice = extractNoticeMessage(jsonMessage);
            log.debug("Notice from relay " + relayUrl + ": " + notice);
        }
    }

    /**
     * Completes the subscription readiness latch if it is still present.
     */
    private void countDownSubscriptionReady(String subscriptionId) {
        try {
            java.util.concurrent.CountDownLatch latch = subscriptionReadyLatches.get(subscriptionId);
            if (latch != null) {
                latch.countDown();
                // Remove to reduce memory once EOSE seen; safe if not present
                if (latch.getCount() == 0) {
                    subscriptionReadyLatches.remove(subscriptionId, latch);
                }
            }
        } catch (Exception ignore) {}
    }

    private void handleAuthChallenge(String jsonMessage) {
        // Only attempt AUTH when enabled
        if (!authEnabled) {
            log.debug("AUTH challenge received but auth not enabled; ignoring for relay: " + relayUrl);
            return;
        }
        try {
            // Expecting ["AUTH", "<challenge>"]
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            if (!root.isArray() || root.size() < 2) {
                log.warn("Invalid AUTH message format: " + jsonMessage);
                return;
            }
            String challenge = root.get(1).asText();
            log.debug("Processing NIP-42 AUTH challenge for relay: " + relayUrl);

            // Build AUTH event tags
            List<List<String>> tags = List.of(
                List.of("challenge", challenge),
                List.of("relay", relayUrl)
            );

            GenericEvent authEvent;

            // Prefer identity-plugin
            if (messageClient != null && authToken != null && !authToken.isBlank()) {
                log.debug("Signing AUTH event via identity-plugin");
                authEvent = buildAuthEventViaIdentityPlugin(challenge, tags);
            }
            // Fallback to legacy authProvider
            else if (authProvider != null && identityKey != null && walletSigningKey != null) {
                log.debug("Signing AUTH event via legacy authProvider");
                authEvent = authProvider.buildAuthEvent(relayUrl, challenge, identityKey, walletSigningKey);
            }
            // Last resort: unsigned event
            else {
                log.debug("Creating unsigned AUTH event (no signing method available)");
                authEvent = new GenericEvent();
                authEvent.setKind(22242);
                authEvent.setContent("");
                List<BaseTag> nostrTags = new ArrayList<>();
                java.util.List<ElementAttribute> chalAttrs = new java.util.ArrayList<>();
                chalAttrs.add(new ElementAttribute(null, "challenge"));
                chalAttrs.add(new ElementAttribute(null, challenge));
                nostrTags.add(new GenericTag("challenge", chalAttrs));
                java.util.List<ElementAttribute> relayAttrs = new java.util.ArrayList<>();
                relayAttrs.add(new ElementAttribute(null, "relay"));
                relayAttrs.add(new ElementAttribute(null, relayUrl));
                nostrTags.add(new GenericTag("relay", relayAttrs));
                authEvent.setTags(nostrTags);
            }

            // Send AUTH response via WebSocket
            try {
                webSocketClient.send(new EventMessage(authEvent));
                log.debug("Sent AUTH response event to relay: " + relayUrl);
            } catch (Exception e) {
                log.warn("Failed sending AUTH response to relay: " + relayUrl + " - " + e.getMessage());
            }
        } catch (Exception e) {
            log.warn("Failed to process AUTH challenge from relay: " + relayUrl + " - " + e.getMessage());
        }
    }

    /**
     * Builds a NIP-42 AUTH event using the identity-plugin.
     *
     * @param challenge the server challenge
     * @param tags the event tags (challenge, relay)
     * @return signed AUTH event
     */
    private GenericEvent buildAuthEventViaIdentityPlugin(String challenge, List<List<String>> tags) {
        try {
            // Create unsigned AUTH event for identity-plugin
            xyz.lanlevio.messaging.messages.SignEventRequest request =
                new xyz.lanlevio.messaging.messages.SignEventRequest(
                    java.util.UUID.randomUUID().toString(),
                    authToken,
                    22242,  // NIP-42 AUTH kind
                    "",     // Empty content for AUTH events
                    tags,
                    java.time.Instant.now().getEpochSecond()
                );

            xyz.lanlevio.messaging.messages.SignEventResponse response =
                messageClient.sendSync(request, xyz.lanlevio.messaging.messages.SignEventResponse.class);

            if (!response.success()) {
                log.warn("Failed to sign AUTH event via identity-plugin: {}", response.errorMessage());
                throw new RuntimeException("Failed to sign AUTH event: " + response.errorMessage());
            }

            // Convert signed event response to GenericEvent
            GenericEvent authEvent = new GenericEvent();
            authEvent.setId(response.eventId());
            authEvent.setPubKey(new PublicKey(response.pubkey()));
            authEvent.setKind(22242);
            authEvent.setContent("");
            authEvent.setCreatedAt(request.createdAt());
            authEvent.setSignature(Signature.fromString(response.signature()));

            // Convert tags to nostr-java format
            List<BaseTag> nostrTags = new ArrayList<>();
            for (List<String> tag : tags) {
                java.util.List<ElementAttribute> attrs = new java.util.ArrayList<>();
                for (String element : tag) {
                    attrs.add(new ElementAttribute(null, element));
                }
                nostrTags.add(new GenericTag(tag.get(0), attrs));
            }
            authEvent.setTags(nostrTags);

            log.debug("AUTH event signed via identity-plugin: id={} pubkey={}",
                response.eventId(), response.pubkey());

            return authEvent;

        } catch (Exception e) {
            log.warn("Error signing AUTH event via identity-plugin: " + e.getMessage(), e);
            throw new RuntimeException("Failed to build AUTH event via identity-plugin", e);
        }
    }

    /**
     * Extracts the notice message from a NOTICE JSON message.
     *
     * @param jsonMessage the JSON message containing a NOTICE
     * @return the notice message text, or empty string if parsing fails
     */
    private String extractNoticeMessage(String jsonMessage) {
        try {
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            if (!root.isArray() || root.size() < 2) {
                return "";
            }
            return root.get(1).asText("");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Handles publish responses from the relay (OK or ERROR messages per NIP-01).
     *
     * @param eventId the ID of the published event
     * @param response the JSON response from the relay
     */
    private void handlePublishResponse(String eventId, String response) {
        try {
            // NIP-01 OK message format: ["OK", <event_id>, <true|false>, <message>]
            if (response.contains("\"OK\"")) {
                if (response.contains("true")) {
                    log.debug("Event accepted by relay: " + relayUrl + " - event ID: " + eventId);
                } else if (response.contains("false")) {
                    // Extract error message if present
                    String errorMessage = extractErrorMessage(response);
                    log.warn("Event rejected by relay: " + relayUrl + " - event ID: " + eventId +
                            " - reason: " + errorMessage);
                    throw new RelayPublishException("Event rejected by relay: " + relayUrl + " - event ID: " + eventId +
                            " - reason: " + errorMessage, null);
                }
            } else {
                // Other messages are logged at debug level
                log.debug("Received response from relay: " + relayUrl + " - " + response);
            }
        } catch (RelayPublishException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Error parsing publish response: " + e.getMessage());
        }
    }

    /**
     * Extracts the error message from a NIP-01 OK/ERROR response.
     */
    private String extractErrorMessage(String response) {
        try {
            // Simple extraction - assumes message is the last string parameter
            int lastQuote = response.lastIndexOf('"');
            if (lastQuote <= 0) return "unknown";
            int secondLastQuote = response.lastIndexOf('"', lastQuote - 1);
            if (secondLastQuote <= 0) return "unknown";
            return response.substring(secondLastQuote + 1, lastQuote);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Parses an EVENT message from the relay and converts it to a GenericEvent.
     * 
     * <p>Expected format: ["EVENT", <subscription_id>, <event_json>]
     */
    private GenericEvent parseEventFromJson(String jsonMessage) {
        try {
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            
            if (!root.isArray() || root.size() < 3) {
                log.warn("Invalid EVENT message format: " + jsonMessage);
                return null;
            }
            
            // Check message type
            String messageType = root.get(0).asText();
            if (!"EVENT".equals(messageType)) {
                return null; // Not an event message
            }
            
            // Extract event JSON (third element)
            JsonNode eventNode = root.get(2);
            
            // Create GenericEvent from JSON
            GenericEvent event = new GenericEvent();
            
            // Set fields present in the JSON
            if (eventNode.has("id")) {
                event.setId(eventNode.get("id").asText());
            }
            if (eventNode.has("pubkey")) {
                event.setPubKey(new PublicKey(eventNode.get("pubkey").asText()));
            }
            if (eventNode.has("kind")) {
                event.setKind(eventNode.get("kind").asInt());
            }
            if (eventNode.has("content")) {
                event.setContent(eventNode.get("content").asText());
            }
            if (eventNode.has("created_at")) {
                event.setCreatedAt(eventNode.get("created_at").asLong());
            }
            if (eventNode.has("sig")) {
                String sigHex = eventNode.get("sig").asText();
                if (sigHex != null && !sigHex.isEmpty()) {
                    event.setSignature(Signature.fromString(sigHex));
                }
            }
            
            // Parse tags
            if (eventNode.has("tags")) {
                JsonNode tagsNode = eventNode.get("tags");
                List<BaseTag> tags = new ArrayList<>();
                
                for (JsonNode tagArray : tagsNode) {
                    if (tagArray.isArray() && tagArray.size() > 0) {
                        String code = tagArray.get(0).asText();
                        java.util.List<ElementAttribute> attributes = new java.util.ArrayList<>(Math.max(0, tagArray.size() - 1));
                        for (int i = 1; i < tagArray.size(); i++) {
                            attributes.add(new ElementAttribute("attr" + (i - 1), tagArray.get(i).asText()));
                        }
                        GenericTag tag = new GenericTag(code, attributes);
                        tags.add(tag);
                    }
                }
                
                event.setTags(tags);
            }
            
            return event;
            
        } catch (Exception e) {
            log.warn("Failed to parse event JSON: " + e.getMessage() + " - JSON: " + jsonMessage);
            return null;
        }
    }

    @Override
    public boolean isAuthEnabled() {
        return authEnabled;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        log.debug("Closing NostrJavaRelayClient for relay: " + relayUrl);

        // Disconnect if connected
        if (connected) {
            try {
                disconnect();
            } catch (Exception e) {
                log.warn("Error during disconnect while closing: " + e.getMessage());
            }
        }

        // Close Spring context
        try {
            springContext.close();
        } catch (Exception e) {
            log.warn("Error closing Spring context for relay: " + relayUrl + " - " + e.getMessage());
        }

        closed = true;
        connected = false;
        log.debug("Closed NostrJavaRelayClient for relay: " + relayUrl);
    }

    /**
     * Returns the circuit breaker for monitoring and testing.
     */
    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    /**
     * Returns the managed Spring context for this relay client.
     *
     * @return the managed Spring context
     */
    public SpringContextFactory.ManagedSpringContext getSpringContext() {
        return springContext;
    }

    /**
     * Extracts relay URL from an error message for better diagnostics.
     * 
     * @param message the error message (may or may not contain relay URL)
     * @return the relay URL, or "unknown" if no URL found
     */
    static String extractRelayUrlFromMessage(String message) {
        if (message != null && message.contains("relay: ")) {
            int start = message.indexOf("relay: ") + 7;
            int end = message.indexOf(" ", start);
            if (end > start) {
                return message.substring(start, end);
            } else if (start < message.length()) {
                return message.substring(start).trim();
            }
        }
        return "unknown";
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("NostrJavaRelayClient is closed for relay: " + relayUrl);
        }
    }

    private void checkConnected() {
        if (!connected) {
            // If auto-reconnect is enabled (default: true), attempt to reconnect transparently.
            boolean autoReconnectEnabled = Boolean.parseBoolean(getProp("wallet.relay.autoReconnect.enabled", "true"));
            if (!autoReconnectEnabled) {
                throw new IllegalStateException("NostrJavaRelayClient is not connected to relay: " + relayUrl + " - call connect() first");
            }
            log.info("nostr_relay_client auto_reconnect_attempt relay={}", relayUrl);
            try {
                reconnect();
                // If reconnect succeeded, continue
            } catch (Exception e) {
                log.warn("nostr_relay_client auto_reconnect_failed relay={} error={}", relayUrl, e.getMessage());
                throw new IllegalStateException("NostrJavaRelayClient is not connected to relay: " + relayUrl + " - call connect() first");
            }
        }
    }

    /**
     * Recreates the Spring context and underlying SpringWebSocketClient, sends the active subscriptions'
     * requests again on it and marks the client as connected.
     */
    private synchronized void reconnect() {
        if (connected) return;
        log.info("nostr_relay_client reconnecting relay={}", relayUrl);
        // Close old context if it is still open (best effort)
        if (springContext != null && !springContext.isClosed()) {
            try { springContext.close(); } catch (Exception e) { log.debug("Error closing old Spring context: " + e.getMessage()); }
        }
        // Create new context for this relay
        springContext = SpringContextFactory.createContextForRelay(relayUrl);
        webSocketClient = springContext.getClient();
        connected = true;
        for (SubscriptionHandle handle : activeSubscriptions.values()) {
            try {
                handle.webSocketSubscription = handle.opener.call();
            } catch (Exception e) {
                log.warn("nostr_relay_client resubscribe_failed relay={} subscription={} error={}", relayUrl, handle.name, e.getMessage());
            }
        }
        log.info("nostr_relay_client reconnected relay={}", relayUrl);
    }

    /**
     * Best-effort local loopback delivery for in-process subscribers.
     *
     * <p>When enabled, matching local subscriptions on the same relay URL will receive
     * published events immediately, independent of WebSocket receive timing.</p>
     */
    private void dispatchLoopback(NostrEvent event) {
        if (!isLoopbackEnabled() || event == null) {
            return;
        }

        java.util.concurrent.CopyOnWriteArrayList<LocalLoopbackSubscription> subs = LOOPBACK_SUBSCRIPTIONS.get(relayUrl);
        if (subs == null || subs.isEmpty()) {
            return;
        }

        for (LocalLoopbackSubscription sub : subs) {
            try {
                sub.deliverIfMatches(event);
            } catch (Exception e) {
                log.debug("loopback_delivery_failed relay={} reason={}", relayUrl, e.getMessage());
            }
        }
    }

    private LocalLoopbackSubscription registerLoopback(String subscriptionId,
                                                       NostrSubscription subscription,
                                                       Consumer<NostrEvent> consumer) {
        if (!isLoopbackEnabled()) {
            return null;
        }
        LocalLoopbackSubscription loopback = new LocalLoopbackSubscription(subscription.filter(), consumer);
        localLoopbackBySubscriptionId.put(subscriptionId, loopback);

        LOOPBACK_SUBSCRIPTIONS.computeIfAbsent(relayUrl, k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(loopback);
        return loopback;
    }

    private void removeLoopbackRegistration(LocalLoopbackSubscription subscription) {
        java.util.concurrent.CopyOnWriteArrayList<LocalLoopbackSubscription> subs = LOOPBACK_SUBSCRIPTIONS.get(relayUrl);
        if (subs == null) {
            return;
        }
        subs.remove(subscription);
        if (subs.isEmpty()) {
            LOOPBACK_SUBSCRIPTIONS.remove(relayUrl, subs);
        }
    }

    private boolean isLoopbackEnabled() {
        return Boolean.parseBoolean(getProp("wallet.relay.loopback.enabled", "true"));
    }

    /**
     * Exception thrown when relay connection fails.
     */
    public static class RelayConnectionException extends RuntimeException {
        private final String relayUrl;

        public RelayConnectionException(String message, Throwable cause) {
            super(message, cause);
            // Extract relay URL from message if present
            this.relayUrl = extractRelayUrlFromMessage(message);
        }

        public String getRelayUrl() {
            return relayUrl;
        }

        public RelayUnavailableException toRelayUnavailableException() {
            return new RelayUnavailableException(relayUrl, getCause());
        }
    }

    /**
     * Exception thrown when relay publish fails.
     */
    public static class RelayPublishException extends RuntimeException {
        private final String relayUrl;
        private final boolean retryable;

        public RelayPublishException(String message, Throwable cause) {
            super(message, cause);
            this.relayUrl = extractRelayUrlFromMessage(message);
            this.retryable = cause instanceof IOException;
        }

        public String getRelayUrl() {
            return relayUrl;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }

    /**
     * Exception thrown when relay subscription fails.
     */
    public static class RelaySubscribeException extends RuntimeException {
        private final String relayUrl;
        private final boolean retryable;

        public RelaySubscribeException(String message, Throwable cause) {
            super(message, cause);
            this.relayUrl = extractRelayUrlFromMessage(message);
            this.retryable = cause instanceof IOException;
        }

        public String getRelayUrl() {
            return relayUrl;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }

    /**
     * Handle for an active subscription that can be closed.
     *
     * <p>According to NIP-01, the subscription ID is used to close subscriptions via a CLOSE message,
     * which allows the relay to clean up server-side resources.
     */
    private class SubscriptionHandle implements AutoCloseable {
        private final String subscriptionId;
        private volatile AutoCloseable webSocketSubscription;
        private final String name;
        private final LocalLoopbackSubscription loopback;
        private final java.util.concurrent.Callable<AutoCloseable> opener;
        private volatile boolean closed = false;

        SubscriptionHandle(String subscriptionId, AutoCloseable webSocketSubscription, String name, LocalLoopbackSubscription loopback,
                           java.util.concurrent.Callable<AutoCloseable> opener) {
            this.subscriptionId = subscriptionId;
            this.webSocketSubscription = webSocketSubscription;
            this.name = name;
            this.loopback = loopback;
            this.opener = opener;
        }

        @Override
        public void close() throws Exception {
            if (closed) {
                return;
            }

            log.debug("Closing subscription: " + name + " - ID: " + subscriptionId);

            // Send CLOSE handshake asynchronously
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                try {
                    CloseMessage closeMessage = new CloseMessage(subscriptionId);
                    webSocketClient.send(closeMessage);
                } catch (Exception e) {
                    log.debug("CLOSE handshake failed for subscription {}: {}", name, e.getMessage());
                }
            });

            // Close the local WebSocket subscription handle
            try {
                webSocketSubscription.close();
            } catch (Exception e) {
                log.warn("Error closing WebSocket subscription: " + name + " - " + e.getMessage());
            }

            // Clean up local references
            activeSubscriptions.remove(subscriptionId);
            subscriptionReadyLatches.remove(subscriptionId);

            if (loopback != null) {
                loopback.close();
                localLoopbackBySubscriptionId.remove(subscriptionId);
                removeLoopbackRegistration(loopback);
            }

            closed = true;
            log.debug("Closed subscription: " + name + " - ID: " + subscriptionId);
        }
    }

    /**
     * In-memory local loopback subscription used for same-client publish->subscribe delivery.
     */
    private static final class LocalLoopbackSubscription {
        private final java.util.function.Predicate<NostrEvent> filter;
        private final Consumer<NostrEvent> consumer;
        private final java.util.Set<String> deliveredIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
        private final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean(false);

        LocalLoopbackSubscription(java.util.function.Predicate<NostrEvent> filter, Consumer<NostrEvent> consumer) {
            this.filter = filter != null ? filter : (event -> true);
            this.consumer = consumer;
        }

        void deliverIfMatches(NostrEvent event) {
            if (closed.get()) {
                return;
            }
            if (!filter.test(event)) {
                return;
            }
            if (!deliveredIds.add(dedupeKey(event))) {
                return;
            }
            consumer.accept(event);
        }

        boolean markDeliveredFromRelay(NostrEvent event) {
            if (closed.get()) {
                return false;
            }
            return deliveredIds.add(dedupeKey(event));
        }

        void close() {
            closed.set(true);
            deliveredIds.clear();
        }

        private String dedupeKey(NostrEvent event) {
            if (event == null) {
                return "";
            }
            if (event.id() != null && !event.id().isBlank()) {
                return event.id();
            }
            // Deterministic fallback if id is unavailable.
            return (event.pubkey() == null ? "" : event.pubkey())
                + "|"
                + (event.createdAt() != null ? event.createdAt().getEpochSecond() : 0L)
                + "|"
                + (event.content() == null ? "" : event.content());
        }
    }
}
