package xyz.lanlevio.wallet.core.nostr.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import nostr.base.ElementAttribute;
import nostr.base.PrivateKey;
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
import nostr.id.Identity;

import xyz.lanlevio.messaging.contracts.MessageClient;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.RelayUnavailableException;
import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Relay client backed by the {@code nostr-java} library with identity-plugin delegation.
 * <p>
 * This client uses nostr-java for WebSocket communication and Nostr protocol handling,
 * while delegating all event signing to the identity-plugin via message client when available.
 * Falls back to local signing with IdentityKey if message client is not configured.
 * <p>
 * <strong>Thread Safety:</strong> This class is thread-safe. All public methods can be safely
 * called from multiple threads. Internal state is protected by appropriate synchronization.
 * <p>
 * <strong>Resource Management:</strong> This class implements {@link AutoCloseable} and must
 * be closed to release underlying WebSocket connections and Spring context. Use try-with-resources
 * for automatic cleanup.
 */
@Slf4j
public class NostrJavaRelayClient implements NostrRelayClient {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final String relayUrl;
    private volatile SpringContextFactory.ManagedSpringContext springContext;
    private volatile SpringWebSocketClient webSocketClient;
    private final CircuitBreaker circuitBreaker;
    private final ConcurrentMap<String, SubscriptionHandle> activeSubscriptions;
    private final ConcurrentMap<String, java.util.concurrent.CountDownLatch> subscriptionReadyLatches = new ConcurrentHashMap<>();
    private final MessageClient messageClient; // Message client for identity-plugin communication
    private final ConcurrentMap<String, LocalLoopbackSubscription> localLoopbackBySubscriptionId = new ConcurrentHashMap<>();

    private volatile boolean authEnabled = false;
    private volatile boolean connected = false;
    private volatile boolean explicitConnectCalled = false;
    private volatile String authToken; // Token for identity-plugin session
    @Deprecated
    private volatile IdentityKey identityKey; // Deprecated - kept for backward compatibility
    @Deprecated
    private volatile WalletSigningKey walletSigningKey; // Deprecated - kept for backward compatibility
    private volatile boolean closed = false;
    private volatile Nip42AuthProvider authProvider;
    private static final ConcurrentMap<String, CopyOnWriteArrayList<LocalLoopbackSubscription>> LOOPBACK_SUBSCRIPTIONS =
            new ConcurrentHashMap<>();

    /**
     * Creates a new relay client for the specified relay URL with message client for identity-plugin signing.
     *
     * @param relayUrl      the WebSocket URL of the relay (must not be null)
     * @param messageClient the message client for identity-plugin communication (can be null for unsigned event testing)
     * @throws NullPointerException if relayUrl is null
     */
    public NostrJavaRelayClient(String relayUrl, MessageClient messageClient) {
        this.relayUrl = Objects.requireNonNull(relayUrl, "relayUrl cannot be null");

        if (relayUrl.isBlank()) {
            throw new IllegalArgumentException("relayUrl cannot be blank");
        }

        this.messageClient = messageClient;

        log.debug("Creating NostrJavaRelayClient for relay: " + relayUrl);

        // Initialize Spring-specific components via factory
        this.springContext = SpringContextFactory.createContextForRelay(relayUrl);
        this.webSocketClient = springContext.getClient();

        this.circuitBreaker = createCircuitBreaker(relayUrl);
        this.activeSubscriptions = new ConcurrentHashMap<>();

        log.debug("NostrJavaRelayClient created for relay: " + relayUrl);
    }

    /**
     * Creates a client around an already built context, which the client then owns and closes.
     */
    NostrJavaRelayClient(String relayUrl, SpringContextFactory.ManagedSpringContext springContext) {
        this.relayUrl = Objects.requireNonNull(relayUrl, "relayUrl cannot be null");
        this.messageClient = null;
        this.springContext = springContext;
        this.webSocketClient = springContext.getClient();
        this.circuitBreaker = createCircuitBreaker(relayUrl);
        this.activeSubscriptions = new ConcurrentHashMap<>();
    }

    /**
     * Backward compatible constructor without message client (for tests/local signing).
     * In this mode, the client operates without external signing: publish() will send unsigned
     * events as-is.
     *
     * @deprecated Use {@link #NostrJavaRelayClient(String, MessageClient)} with explicit client
     */
    @Deprecated
    public NostrJavaRelayClient(String relayUrl) {
        this(relayUrl, (MessageClient) null);
    }

    /**
     * @deprecated Use {@link #NostrJavaRelayClient(String, MessageClient)} instead
     */
    @Deprecated
    public NostrJavaRelayClient(String relayUrl, Nip42AuthProvider authProvider) {
        this(relayUrl, (MessageClient) null);
        this.authProvider = authProvider;
    }

    /**
     * Creates a circuit breaker for the relay client with relay-specific configuration.
     * <p>
     * Configuration is loaded from the following sources (in order of precedence):
     * <ol>
     *   <li>System properties (e.g., -Dwallet.relay.circuitBreaker.failureRateThreshold=60)</li>
     *   <li>Environment variables (e.g., WALLET_RELAY_CIRCUITBREAKER_FAILURERATETHRESHOLD=60)</li>
     *   <li>Default values</li>
     * </ol>
     * <p>
     * Supported configuration properties:
     * <ul>
     *   <li>wallet.relay.circuitBreaker.failureRateThreshold - failure rate percentage (default: 75)</li>
     *   <li>wallet.relay.circuitBreaker.windowSize - sliding window size (default: 10)</li>
     *   <li>wallet.relay.circuitBreaker.minimumCalls - minimum calls before circuit evaluation (default: 5)</li>
     *   <li>wallet.relay.circuitBreaker.openWaitMs - time in open state before half-open (default: 60000ms)</li>
     *   <li>wallet.relay.circuitBreaker.permittedHalfOpen - permitted calls in half-open state (default: 3)</li>
     *   <li>wallet.relay.circuitBreaker.windowType - "COUNT" or "TIME" (default: COUNT)</li>
     * </ul>
     */
    private CircuitBreaker createCircuitBreaker(String relayUrl) {
        CircuitBreakerConfig config = buildCircuitBreakerConfigFromSystem();

        CircuitBreakerRegistry registry = CircuitBreakerRegistry.of(config);
        return registry.circuitBreaker("relay-" + relayUrl);
    }

    /**
     * Builds circuit breaker config from system properties/environment variables.
     */
    private static CircuitBreakerConfig buildCircuitBreakerConfigFromSystem() {
        int failureRate = getIntProp("wallet.relay.circuitBreaker.failureRateThreshold", 75);
        String windowTypeStr = getProp("wallet.relay.circuitBreaker.windowType", "COUNT");
        int windowSize = getIntProp("wallet.relay.circuitBreaker.windowSize", 10);
        int minCalls = getIntProp("wallet.relay.circuitBreaker.minimumCalls", 5);
        long openWaitMs = getLongProp("wallet.relay.circuitBreaker.openWaitMs", 60_000L);
        int halfOpenPermits = getIntProp("wallet.relay.circuitBreaker.permittedHalfOpen", 3);

        CircuitBreakerConfig.SlidingWindowType windowType =
                "TIME".equalsIgnoreCase(windowTypeStr)
                    ? CircuitBreakerConfig.SlidingWindowType.TIME_BASED
                    : CircuitBreakerConfig.SlidingWindowType.COUNT_BASED;

        return CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRate)
                .slowCallRateThreshold(50)
                .slowCallDurationThreshold(Duration.ofSeconds(5))
                .slidingWindowType(windowType)
                .slidingWindowSize(windowSize)
                .minimumNumberOfCalls(minCalls)
                .waitDurationInOpenState(Duration.ofMillis(openWaitMs))
                .permittedNumberOfCallsInHalfOpenState(halfOpenPermits)
                .automaticTransitionFromOpenToHalfOpenEnabled(true)
                .build();
    }

    private static String getProp(String key, String def) {
        String v = System.getProperty(key);
        if (v == null || v.isBlank()) v = System.getenv(key.replace('.', '_').toUpperCase());
        return (v == null || v.isBlank()) ? def : v;
    }

    private static int getIntProp(String key, int def) {
        try {
            return Integer.parseInt(getProp(key, Integer.toString(def)));
        } catch (Exception ignored) {
            return def;
        }
    }

    private static long getLongProp(String key, long def) {
        try {
            return Long.parseLong(getProp(key, Long.toString(def)));
        } catch (Exception ignored) {
            return def;
        }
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
                if (springContext.isClosed()) {
                    throw new RelayConnectionException("Spring context is closed for relay: " + relayUrl, null);
                }

                connected = true;
                explicitConnectCalled = true;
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

        closeActiveSubscriptions("during disconnect");

        connected = false;
        log.debug("Disconnected from relay: " + relayUrl);
    }

    /** Closes every active subscription; {@code when} names the step in the failure log. */
    private void closeActiveSubscriptions(String when) {
        for (SubscriptionHandle handle : activeSubscriptions.values()) {
            try {
                handle.close();
            } catch (Exception e) {
                log.warn("Error closing subscription " + when + ": " + handle.name + " - " + e.getMessage());
            }
        }
        activeSubscriptions.clear();
    }

    public boolean isConnected() {
        return connected && !closed;
    }

    /**
     * Enables NIP-42 authentication for this relay via identity-plugin.
     * When AUTH challenges are received, they will be signed by the identity-plugin through messages.
     *
     * @param authToken the session token for identity-plugin
     */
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

    /**
     * @deprecated Use {@link #enableAuth(String)} with an auth token instead.
     *             This method remains for backward compatibility only.
     */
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

        circuitBreaker.executeRunnable(() -> publishInternal(event, true));
    }

    /**
     * Internal publish method that can retry on connection failure.
     *
     * @param event the event to publish
     * @param allowRetry whether to allow a retry after reconnection
     */
    private void publishInternal(NostrEvent event, boolean allowRetry) {
        try {
            // Sign event via identity-plugin if message client is configured
            NostrEvent signedEvent = signEventIfNeeded(event);

            // Convert to nostr-java format for publishing
            GenericEvent nostrEvent = NostrEventAdapter.toNostrJavaEvent(signedEvent);

            if (nostrEvent.getId() == null || nostrEvent.getSignature() == null) {
                nostrEvent.update();
            }

            // Wrap in EventMessage and publish
            EventMessage eventMessage = new EventMessage(nostrEvent);
            List<String> responses = webSocketClient.send(eventMessage);

            // Process responses (OK/NOTICE)
            if (responses != null && !responses.isEmpty()) {
                for (String response : responses) {
                    handlePublishResponse(signedEvent.id(), response);
                }
            }

            // Local loopback delivery for own subscriptions on this relay
            dispatchLoopback(signedEvent);

            log.debug("Published event to relay: " + relayUrl + " - event ID: " + signedEvent.id() +
                    " - responses: " + (responses != null ? responses.size() : 0));
        } catch (IOException e) {
            log.warn("Failed to publish event to relay: " + relayUrl + " - " + e.getMessage());
            throw new RelayPublishException("Failed to publish event to relay: " + relayUrl, e);
        } catch (IllegalStateException e) {
            // Check if this is a WebSocket session closed error
            if (allowRetry && isWebSocketSessionClosedError(e)) {
                log.info("nostr_relay_client websocket_session_closed relay={} - attempting reconnect", relayUrl);
                connected = false;
                try {
                    // Attempt to reconnect and retry
                    reconnect();
                    log.info("nostr_relay_client reconnected relay={} - retrying publish", relayUrl);
                    publishInternal(event, false); // Retry once without further retries
                    return;
                } catch (Exception reconnectError) {
                    log.warn("nostr_relay_client reconnect_failed relay={} error={}", relayUrl, reconnectError.getMessage());
                    throw new RelayPublishException("WebSocket session closed and reconnect failed for relay: " + relayUrl, e);
                }
            }
            log.warn("Unexpected error publishing event to relay: " + relayUrl + " - " + e.getMessage());
            throw new RelayPublishException("Unexpected error publishing event to relay: " + relayUrl, e);
        } catch (RelayPublishException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Unexpected error publishing event to relay: " + relayUrl + " - " + e.getMessage());
            throw new RelayPublishException("Unexpected error publishing event to relay: " + relayUrl, e);
        }
    }

    /**
     * Checks if the exception is related to a closed WebSocket session.
     */
    private boolean isWebSocketSessionClosedError(Exception e) {
        String message = e.getMessage();
        if (message != null && message.contains("WebSocket session") && message.contains("closed")) {
            return true;
        }
        // Check the cause chain
        Throwable cause = e.getCause();
        while (cause != null) {
            String causeMsg = cause.getMessage();
            if (causeMsg != null && causeMsg.contains("WebSocket session") && causeMsg.contains("closed")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Signs the event via identity-plugin if message client is configured and auth token is available.
     * This method sends a SignEventRequest to the identity-plugin and waits for the signed event response.
     * Falls back to local signing with IdentityKey if message client is not configured or token is not available.
     *
     * @param event the unsigned event
     * @return a signed copy of the event
     */
    private NostrEvent signEventIfNeeded(NostrEvent event) {
        // If event already has a signature, use it as-is
        if (event.sig() != null && !event.sig().isBlank()) {
            log.debug("Event already signed, skipping signing: " + event.id());
            return event;
        }

        // Try to use message-based signing if message client is available
        if (messageClient != null && authToken != null && !authToken.isBlank()) {
            try {
                log.debug("Signing event via identity-plugin: kind={} content_length={}",
                    event.kind(), event.content().length());

                // Build signing request
                SignEventRequest request = new SignEventRequest(
                    UUID.randomUUID().toString(),
                    authToken,
                    event.kind(),
                    event.content(),
                    event.tags(),
                    event.createdAt().getEpochSecond()
                );

                // Send via message client and wait for response
                SignEventResponse response = messageClient.sendSync(request, SignEventResponse.class);

                if (response.success()) {
                    // Create signed event with signature from plugin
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
                } else {
                    log.warn("Failed to sign event via identity-plugin: {}", response.errorMessage());
                    throw new RuntimeException("Identity-plugin did not sign event: " + response.errorMessage());
                }
            } catch (Exception e) {
                log.warn("Error signing event via identity-plugin: " + e.getMessage(), e);
                throw new RuntimeException("Failed to sign event via identity-plugin", e);
            }
        }

        // Fall back to local signing if identityKey is available
        if (identityKey != null) {
            try {
                log.debug("Signing event locally using identityKey: kind={}", event.kind());
                return signEventLocally(event);
            } catch (Exception e) {
                log.warn("Error signing event locally: " + e.getMessage(), e);
            }
        }

        // If no signing method is available, return the event as-is
        log.debug("No signing method available, returning unsigned event");
        return event;
    }

    /**
     * Signs an event locally using the IdentityKey.
     *
     * @param event the unsigned event
     * @return a signed copy of the event
     */
    NostrEvent signEventLocally(NostrEvent event) {
        // Get the Nostr private key from identityKey
        PrivateKey nostrPrivateKey = identityKey.getNostrPrivateKey();
        if (nostrPrivateKey == null) {
            // Create a new nostr-java PrivateKey from the encoded bytes
            byte[] privateKeyBytes = identityKey.privateKeyEncoded();
            nostrPrivateKey = new PrivateKey(privateKeyBytes);
        }

        // Convert to nostr-java event
        GenericEvent genericEvent = NostrEventAdapter.toNostrJavaEvent(event);
        Identity identity = Identity.create(nostrPrivateKey);
        // The signature holds only for the signer's own key, so the identity key is the author
        genericEvent.setPubKey(identity.getPublicKey());

        // Update event ID (hash)
        genericEvent.update();

        // Sign the event using nostr-java's Identity class
        Signature signature = identity.sign(genericEvent);

        // Return signed event as wallet NostrEvent
        NostrEvent signedEvent = new NostrEvent(
                genericEvent.getId(),
                genericEvent.getPubKey().toString(),
                event.kind(),
                event.content(),
                event.createdAt(),
                event.tags(),
                signature.toString()
        );

        log.debug("Event signed locally: id={} pubkey={}", signedEvent.id().substring(0, 8),
                signedEvent.pubkey().substring(0, 8));
        return signedEvent;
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
                // Generate subscription ID
                String subscriptionId = "sub-" + UUID.randomUUID().toString().substring(0, 8);

                // Convert filters to nostr-java format
                List<Filters> serverFilters = SubscriptionAdapter.toNostrJavaFilters(subscription);

                // Prepare EOSE sync latch
                java.util.concurrent.CountDownLatch readyLatch = new java.util.concurrent.CountDownLatch(1);
                subscriptionReadyLatches.put(subscriptionId, readyLatch);

                // If no server-side filters, use a catch-all filter by timestamp only
                // and optionally apply a limit.
                if (serverFilters == null || serverFilters.isEmpty()) {
                    Filters catchAll = new Filters(new SinceFilter(0L));
                    int limit = getIntProp("wallet.relay.subscription.catchAllLimit", 0);
                    if (limit > 0) {
                        catchAll.setLimit(limit);
                    }
                    serverFilters = List.of(catchAll);
                }

                // Create subscription message
                ReqMessage reqMessage = new ReqMessage(subscriptionId, serverFilters);
                log.debug("nostr_relay_client req_message subscription={} filters_count={}", subscriptionId, serverFilters.size());

                // Subscribe using SpringWebSocketClient; reconnect() calls the opener again on the new client
                Callable<AutoCloseable> opener = () -> webSocketClient.subscribe(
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
                SubscriptionHandle handle = new SubscriptionHandle(subscriptionId, webSocketSubscription,
                        subscription.name(), loopback, opener);
                activeSubscriptions.put(subscriptionId, handle);

                // Fallback: release the ready latch after readyFallbackMs even without EOSE
                // (disabled when readyFallbackMs <= 0, default 500ms).
                long fallbackMs = getLongProp("wallet.relay.subscription.readyFallbackMs", 500L);
                if (fallbackMs > 0L) {
                    CompletableFuture.runAsync(() -> {
                        java.util.concurrent.CountDownLatch latch = subscriptionReadyLatches.get(subscriptionId);
                        if (latch != null && latch.getCount() > 0) {
                            log.debug("EOSE fallback triggered after {} ms for {}", fallbackMs, subscription.name());
                            countDownSubscriptionReady(subscriptionId);
                        }
                    }, CompletableFuture.delayedExecutor(fallbackMs, java.util.concurrent.TimeUnit.MILLISECONDS));
                }

                log.debug("Subscribed to relay: " + relayUrl + " - subscription: " + subscription.name() +
                        " - ID: " + subscriptionId);

                // Synchronously wait for EOSE for up to a configurable timeout
                // Configure via system property or env var: wallet.relay.subscription.readyWaitMs (default 2000)
                long waitMs = getLongProp("wallet.relay.subscription.readyWaitMs", 2000L);
                try {
                    boolean ready = readyLatch.await(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (!ready) {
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
     * Handles incoming messages from the relay subscription.
     */
    private void handleSubscriptionMessage(
            String subscriptionId,
            NostrSubscription subscription,
            Consumer<NostrEvent> consumer,
            String jsonMessage) {

        // Handle NIP-42 AUTH challenge first (do not treat as event)
        if (jsonMessage != null && jsonMessage.startsWith("[\"AUTH\"")) {
            handleAuthChallenge(jsonMessage);
            return;
        }

        // Parse the JSON message
        if (jsonMessage.contains("\"EVENT\"")) {
            // Parse EVENT message to extract the event
            GenericEvent genericEvent = parseEventFromJson(jsonMessage);
            if (genericEvent != null) {
                // Convert to wallet's NostrEvent
                NostrEvent walletEvent = NostrEventAdapter.toWalletEvent(genericEvent);

                // If this is a local loopback from our own publish, dedupe against relay copy
                LocalLoopbackSubscription loopback = localLoopbackBySubscriptionId.get(subscriptionId);
                if (loopback != null && !loopback.markDeliveredFromRelay(walletEvent)) {
                    return;
                }

                // Apply client-side filtering
                if (subscription.filter().test(walletEvent)) {
                    consumer.accept(walletEvent);
                }
            }
        } else if (jsonMessage.contains("\"EOSE\"")) {
            // End of stored events
            log.debug("End of stored events for subscription: " + subscription.name() +
                     " - relay: " + relayUrl);
            countDownSubscriptionReady(subscriptionId);
        } else if (jsonMessage.contains("\"NOTICE\"")) {
            String notice = extractNoticeMessage(jsonMessage);
            log.debug("Notice from relay " + relayUrl + ": " + notice);
        }
    }

    private void countDownSubscriptionReady(String subscriptionId) {
        try {
            java.util.concurrent.CountDownLatch latch = subscriptionReadyLatches.get(subscriptionId);
            if (latch != null) {
                latch.countDown();
                if (latch.getCount() == 0) subscriptionReadyLatches.remove(subscriptionId, latch);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Responds to NIP-42 AUTH challenge messages when authentication is enabled.
     * Uses identity-plugin for signing if message client is available, falls back to legacy signing.
     */
    private void handleAuthChallenge(String jsonMessage) {
        if (!authEnabled) {
            log.debug("AUTH challenge received but auth not enabled; ignoring for relay: " + relayUrl);
            return;
        }
        try {
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            if (!root.isArray() || root.size() < 2) {
                log.warn("Invalid AUTH message format: " + jsonMessage);
                return;
            }
            String challenge = root.get(1).asText();
            log.debug("Processing NIP-42 AUTH challenge for relay: " + relayUrl);
            GenericEvent authEvent;

            // Try identity-plugin signing first
            List<List<String>> tags = List.of(
                List.of("challenge", challenge),
                List.of("relay", relayUrl)
            );

            if (messageClient != null && authToken != null && !authToken.isBlank()) {
                // Sign via identity-plugin
                log.debug("Signing AUTH event via identity-plugin");
                authEvent = buildAuthEventViaIdentityPlugin(challenge, tags);
            } else if (authProvider != null && identityKey != null && walletSigningKey != null) {
                // Fall back to legacy signing
                log.debug("Signing AUTH event via legacy authProvider");
                authEvent = authProvider.buildAuthEvent(relayUrl, challenge, identityKey, walletSigningKey);
            } else {
                // Unsigned event (for backward compatibility or testing)
                log.debug("Creating unsigned AUTH event (no signing method available)");
                authEvent = new GenericEvent();
                authEvent.setKind(22242);
                authEvent.setContent("");

                List<BaseTag> nostrTags = new ArrayList<>();
                List<ElementAttribute> chalAttrs = new ArrayList<>();
                chalAttrs.add(new ElementAttribute(null, challenge));
                nostrTags.add(new GenericTag("challenge", chalAttrs));

                List<ElementAttribute> relayAttrs = new ArrayList<>();
                relayAttrs.add(new ElementAttribute(null, relayUrl));
                nostrTags.add(new GenericTag("relay", relayAttrs));

                authEvent.setTags(nostrTags);
            }

            try {
                // NIP-42: the answer is ["AUTH", <signed event>], not an EVENT message.
                JsonNode eventJson = JSON_MAPPER.readTree(new EventMessage(authEvent).encode()).get(1);
                webSocketClient.send(JSON_MAPPER.createArrayNode().add("AUTH").add(eventJson).toString());
                log.debug("Sent AUTH response event to relay: " + relayUrl);
            } catch (Exception e) {
                log.warn("Failed sending AUTH response to relay: " + relayUrl + " - " + e.getMessage());
            }
        } catch (Exception e) {
            log.warn("Failed to process AUTH challenge from relay: " + relayUrl + " - " + e.getMessage());
        }
    }

    /**
     * Builds an AUTH event by signing via identity-plugin.
     */
    private GenericEvent buildAuthEventViaIdentityPlugin(String challenge, List<List<String>> tags) {
        try {
            // Build signing request for AUTH event
            SignEventRequest request = new SignEventRequest(
                UUID.randomUUID().toString(),
                authToken,
                22242, // AUTH event kind
                "", // AUTH events have empty content
                tags,
                Instant.now().getEpochSecond()
            );

            // Sign via identity-plugin
            SignEventResponse response = messageClient.sendSync(request, SignEventResponse.class);

            if (!response.success()) {
                log.warn("Failed to sign AUTH event via identity-plugin: {}", response.errorMessage());
                throw new RuntimeException("Failed to sign AUTH event: " + response.errorMessage());
            }

            // Convert to nostr-java GenericEvent
            GenericEvent authEvent = new GenericEvent();
            authEvent.setId(response.eventId());
            authEvent.setPubKey(new nostr.base.PublicKey(response.pubkey()));
            authEvent.setKind(22242);
            authEvent.setContent("");
            authEvent.setCreatedAt(request.createdAt());
            authEvent.setSignature(Signature.fromString(response.signature()));

            // Convert tags to nostr-java format
            List<BaseTag> nostrTags = new ArrayList<>();
            for (List<String> tag : tags) {
                List<ElementAttribute> attrs = new ArrayList<>();
                for (String element : tag.subList(1, tag.size())) {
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
     * Extracts notice message from relay response.
     */
    private String extractNoticeMessage(String jsonMessage) {
        try {
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            if (!root.isArray() || root.size() < 2) {
                return "";
            }

            // NOTICE message format: ["NOTICE", "<human-readable message>"]
            return root.get(1).asText("");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Handles publish response from relay (OK/NOTICE messages); an OK that rejects the event
     * fails the publish.
     */
    private void handlePublishResponse(String eventId, String response) {
        try {
            if (response.contains("\"OK\"")) {
                OkVerdict verdict = parseOkVerdict(response);
                if (verdict.accepted()) {
                    log.debug("Event accepted by relay: " + relayUrl + " - event ID: " + eventId);
                } else {
                    log.warn("Event rejected by relay: " + relayUrl + " - event ID: " + eventId +
                            " - reason: " + verdict.message());
                    throw new RelayPublishException("Event rejected by relay: " + relayUrl + " - event ID: " + eventId +
                            " - reason: " + verdict.message(), null);
                }
            } else {
                log.debug("Received response from relay: " + relayUrl + " - " + response);
            }
        } catch (RelayPublishException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Error parsing publish response: " + e.getMessage());
        }
    }

    /**
     * Reads a NIP-01 {@code ["OK", <event-id>, <accepted:bool>, <message>]} frame by position.
     * A frame that does not parse, or whose third element is not the JSON boolean {@code true},
     * is a rejection.
     */
    static OkVerdict parseOkVerdict(String frame) {
        try {
            JsonNode root = JSON_MAPPER.readTree(frame);
            if (root != null && root.isArray() && root.size() >= 3 && "OK".equals(root.get(0).asText())) {
                return new OkVerdict(root.get(2).isBoolean() && root.get(2).booleanValue(),
                        root.size() > 3 ? root.get(3).asText("") : "");
            }
        } catch (Exception e) {
            log.debug("Unparseable OK frame from relay: " + e.getMessage());
        }
        return new OkVerdict(false, "");
    }

    /**
     * Verdict of an OK frame: whether the relay accepted the event, and its message.
     */
    record OkVerdict(boolean accepted, String message) {
    }

    /**
     * Parses an event from JSON EVENT message.
     */
    private GenericEvent parseEventFromJson(String jsonMessage) {
        try {
            // EVENT message format: ["EVENT", <subscription_id>, <event_json>]
            JsonNode root = JSON_MAPPER.readTree(jsonMessage);
            if (!root.isArray() || root.size() < 3) {
                log.warn("Invalid EVENT message format: " + jsonMessage);
                return null;
            }

            // Validate message type
            if (!"EVENT".equals(root.get(0).asText())) {
                return null;
            }

            JsonNode eventNode = root.get(2);

            // Create GenericEvent and populate fields
            GenericEvent event = new GenericEvent();

            if (eventNode.has("id")) {
                event.setId(eventNode.get("id").asText());
            }
            if (eventNode.has("pubkey")) {
                event.setPubKey(new nostr.base.PublicKey(eventNode.get("pubkey").asText()));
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
            if (eventNode.has("tags")) {
                JsonNode tagsNode = eventNode.get("tags");

                List<BaseTag> tags = new ArrayList<>();
                for (JsonNode tagArray : tagsNode) {
                    if (tagArray.isArray() && tagArray.size() > 0) {
                        String code = tagArray.get(0).asText();
                        List<ElementAttribute> attributes = new ArrayList<>(
                                Math.max(0, tagArray.size() - 1));

                        // Add additional attributes if present
                        for (int i = 1; i < tagArray.size(); i++) {
                            attributes.add(new ElementAttribute("attr" + (i - 1), tagArray.get(i).asText()));
                        }

                        tags.add(new GenericTag(code, attributes));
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

        if (connected) {
            try {
                disconnect();
            } catch (Exception e) {
                log.warn("Error during disconnect while closing: " + e.getMessage());
            }
        }

        // Release subscriptions that remain registered even when no longer connected
        closeActiveSubscriptions("while closing");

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
     * Gets the circuit breaker for this relay client.
     * Useful for monitoring circuit breaker state and metrics.
     *
     * @return the circuit breaker instance
     */
    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    /**
     * Gets the Spring context for this relay client.
     * Useful for testing and monitoring.
     *
     * @return the Spring context
     */
    public SpringContextFactory.ManagedSpringContext getSpringContext() {
        return springContext;
    }

    /**
     * Extracts relay URL from exception message for better error reporting.
     */
    static String extractRelayUrlFromMessage(String message) {
        if (message != null && message.contains("relay: ")) {
            int start = message.indexOf("relay: ") + "relay: ".length();
            int end = message.indexOf(" ", start);
            if (end > start) {
                return message.substring(start, end);
            }
            if (start < message.length()) {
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
            if (!explicitConnectCalled) {
                throw new IllegalStateException(
                        "NostrJavaRelayClient is not connected to relay: " + relayUrl +
                                " - call connect() first");
            }
            // Auto-reconnect if explicit connect was previously called
            boolean autoReconnectEnabled = Boolean.parseBoolean(
                    getProp("wallet.relay.autoReconnect.enabled", "true"));
            if (!autoReconnectEnabled) {
                throw new IllegalStateException(
                        "NostrJavaRelayClient is not connected to relay: " + relayUrl +
                                " - call connect() first");
            }
            log.info("nostr_relay_client auto_reconnect_attempt relay={}", relayUrl);
            try {
                reconnect();
            } catch (Exception e) {
                log.warn("nostr_relay_client auto_reconnect_failed relay={} error={}", relayUrl, e.getMessage());
                throw new IllegalStateException(
                        "NostrJavaRelayClient is not connected to relay: " + relayUrl +
                                " - call connect() first");
            }
        }
    }

    /**
     * Reconnects to the relay by creating a new Spring context and WebSocket client, and sends the
     * active subscriptions' requests again on it.
     * This is called automatically when a WebSocket session error is detected during publish.
     */
    private synchronized void reconnect() {
        if (connected) {
            return; // Already reconnected by another thread
        }

        log.info("nostr_relay_client reconnecting relay={}", relayUrl);

        // Close old context if it exists
        if (springContext != null && !springContext.isClosed()) {
            try {
                springContext.close();
            } catch (Exception e) {
                log.debug("Error closing old Spring context: " + e.getMessage());
            }
        }

        // Create new context and client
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
     * Exception thrown when relay connection fails.
     */
    public static class RelayConnectionException extends RuntimeException {
        private final String relayUrl;

        public RelayConnectionException(String message, Throwable cause) {
            super(message, cause);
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
     * Exception thrown when event publish fails.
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
     * Exception thrown when subscription fails.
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
     * Handle for managing a subscription.
     */
    private class SubscriptionHandle implements AutoCloseable {
        private final String subscriptionId;
        private volatile AutoCloseable webSocketSubscription;
        private final String name;
        private final LocalLoopbackSubscription loopback;
        private final Callable<AutoCloseable> opener;
        private volatile boolean closed = false;

        SubscriptionHandle(String subscriptionId, AutoCloseable webSocketSubscription, String name, LocalLoopbackSubscription loopback,
                           Callable<AutoCloseable> opener) {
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

            // Attempt to send a NIP-01 CLOSE frame best-effort (do not block the caller)
            CompletableFuture.runAsync(() -> {
                try {
                    CloseMessage closeMessage = new CloseMessage(subscriptionId);
                    webSocketClient.send(closeMessage);
                } catch (Exception e) {
                    // Best-effort; failures are only logged
                    log.debug("CLOSE handshake failed for subscription {}: {}", name, e.getMessage());
                }
            });

            // Close the WebSocket subscription immediately so pending I/O stops.
            try {
                webSocketSubscription.close();
            } catch (Exception e) {
                log.warn("Error closing WebSocket subscription: " + name + " - " + e.getMessage());
            }

            // Remove from active subscriptions and ready latches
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

    private LocalLoopbackSubscription registerLoopback(
            String subscriptionId,
            NostrSubscription subscription,
            Consumer<NostrEvent> consumer) {
        if (!isLoopbackEnabled()) {
            return null;
        }
        LocalLoopbackSubscription loopback = new LocalLoopbackSubscription(subscription.filter(), consumer);
        localLoopbackBySubscriptionId.put(subscriptionId, loopback);
        LOOPBACK_SUBSCRIPTIONS.computeIfAbsent(relayUrl, k -> new CopyOnWriteArrayList<>()).add(loopback);
        return loopback;
    }

    private void dispatchLoopback(NostrEvent event) {
        if (!isLoopbackEnabled() || event == null) {
            return;
        }
        var subs = LOOPBACK_SUBSCRIPTIONS.get(relayUrl);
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

    private void removeLoopbackRegistration(LocalLoopbackSubscription subscription) {
        var subs = LOOPBACK_SUBSCRIPTIONS.get(relayUrl);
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

    private static final class LocalLoopbackSubscription {
        private final Predicate<NostrEvent> filter;
        private final Consumer<NostrEvent> consumer;
        private final Set<String> deliveredIds = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean closed = new AtomicBoolean(false);

        LocalLoopbackSubscription(Predicate<NostrEvent> filter, Consumer<NostrEvent> consumer) {
            this.filter = filter != null ? filter : event -> true;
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
            return (event.pubkey() == null ? "" : event.pubkey())
                    + "|"
                    + (event.createdAt() != null ? event.createdAt().getEpochSecond() : 0L)
                    + "|"
                    + (event.content() == null ? "" : event.content());
        }
    }
}
