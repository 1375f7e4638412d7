package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Generated;

import nostr.client.springwebsocket.SpringWebSocketClient;
import nostr.client.springwebsocket.WebSocketClientIF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Factory for creating and managing Spring ApplicationContext instances for Nostr relay connections.
 *
 * <p>Each relay gets its own context configured with its URL; contexts can also be
 * shared per relay URL through a reference-counted pool.</p>
 *
 * <p><strong>Beans created:</strong></p>
 * <ul>
 *   <li>WebSocketClientIF: Standard WebSocket client (nostr-java)</li>
 *   <li>SpringWebSocketClient: wrapper around the WebSocket client</li>
 * </ul>
 */
public class SpringContextFactory {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(SpringContextFactory.class);

    private SpringContextFactory() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Creates a new Spring ApplicationContext configured for the specified relay URL.
     *
     * <p>The context is initialized with relay-specific configuration and is ready
     * to use after creation. Callers MUST call {@link ManagedSpringContext#close()}
     * when done to avoid resource leaks.</p>
     *
     * @param relayUrl The WebSocket relay URL (e.g. "wss://relay.damus.io").
     * @return A managed Spring context wrapper containing context and client.
     * @throws IllegalArgumentException if relayUrl is null or blank.
     */
    public static ManagedSpringContext createContextForRelay(String relayUrl) {
        if (relayUrl == null || relayUrl.isBlank()) {
            throw new IllegalArgumentException("Relay URL cannot be null or blank");
        }

        log.debug("Creating Spring context for relay: {}", relayUrl);

        // Create new annotation-based context
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

        // Add system properties to environment so ${} placeholders work
        context.getEnvironment().getPropertySources().addLast(
            new org.springframework.core.env.PropertiesPropertySource(
                "systemProperties", System.getProperties()));

        // Add relay URL as highest-priority property source for configuration classes
        // This makes it available via @Value("${nostr.relay.uri}")
        Properties relayProps = new Properties();
        relayProps.setProperty("nostr.relay.uri", relayUrl);
        context.getEnvironment().getPropertySources().addFirst(
            new org.springframework.core.env.PropertiesPropertySource("relayConfig", relayProps));

        // Log timeout properties from environment (defaults applied in configuration)
        String awaitTimeout = context.getEnvironment().getProperty("nostr.websocket.await-timeout-ms");
        String pollInterval = context.getEnvironment().getProperty("nostr.websocket.poll-interval-ms");
        log.info("Spring context for relay {} will use timeout properties: await={}ms, poll={}ms",
            relayUrl, awaitTimeout, pollInterval);

        // Register configuration classes
        context.register(NostrWebSocketConfiguration.class);

        // Disallow bean overriding and circular references
        context.setAllowBeanDefinitionOverriding(false);
        context.setAllowCircularReferences(false);

        // Refresh context to create beans
        context.refresh();

        log.debug("Spring context created for relay: {}", relayUrl);

        // Get the SpringWebSocketClient from context
        SpringWebSocketClient client = context.getBean(SpringWebSocketClient.class);

        return new ManagedSpringContext(context, client);
    }

    /**
     * Pooled Spring contexts per relay URL. Callers for the same relay share a
     * single underlying Spring context and WebSocket client.
     */
    private record PooledEntry(ManagedSpringContext context, AtomicInteger refs) {}

    private static final ConcurrentMap<String, PooledEntry> POOL = new ConcurrentHashMap<>();

    /**
     * Acquires a pooled (reference-counted) Spring context for the given relay URL.
     * The same context and WebSocket client are reused across multiple callers.
     * Call {@link ManagedSpringContext#close()} to release the reference.
     *
     * @param relayUrl The WebSocket relay URL (e.g. "wss://relay.damus.io").
     * @return A managed Spring context wrapper (pooled-aware close()).
     */
    public static ManagedSpringContext acquirePooledContextForRelay(String relayUrl) {
        if (relayUrl == null || relayUrl.isBlank()) {
            throw new IllegalArgumentException("Relay URL cannot be null or blank");
        }
        PooledEntry entry = POOL.compute(relayUrl, (url, existing) -> {
            if (existing != null && !existing.context().isClosed()) {
                existing.refs().incrementAndGet();
                return existing;
            }
            ManagedSpringContext created = createContextForRelay(url);
            return new PooledEntry(created, new AtomicInteger(1));
        });
        return new PooledManagedSpringContext(relayUrl, entry.context());
    }

    /**
     * Pool-aware wrapper for {@link ManagedSpringContext}. Its {@link #close()}
     * decrements the reference count and only closes underlying resources when
     * the last user calls close().
     */
    static class PooledManagedSpringContext extends ManagedSpringContext {
        private final String relayUrl;
        private volatile boolean locallyClosed = false;

        PooledManagedSpringContext(String relayUrl, ManagedSpringContext delegate) {
            super(delegate.getContext(), delegate.getClient());
            this.relayUrl = relayUrl;
        }

        @Override
        public void close() {
            if (locallyClosed) {
                return; // idempotent per wrapper
            }
            locallyClosed = true;
            POOL.computeIfPresent(relayUrl, (url, entry) -> {
                int remaining = entry.refs().decrementAndGet();
                if (remaining <= 0) {
                    try {
                        entry.context().close();
                    } catch (Exception ignored) {}
                    return null; // remove from pool
                }
                return entry; // keep entry for other users
            });
            // Do not close underlying context/client here; managed by pool
        }

        @Override
        public boolean isClosed() {
            return locallyClosed;
        }
    }

    /**
     * Spring configuration for the WebSocket client beans.
     *
     * <ul>
     *   <li>WebSocketClientIF - WebSocket client configured with the relay URI</li>
     *   <li>SpringWebSocketClient - wrapper around the WebSocket client</li>
     * </ul>
     */
    @Configuration
    static class NostrWebSocketConfiguration {

        /**
         * Provides the WebSocketClientIF bean using StandardWebSocketClient.
         *
         * <p><strong>Timeout configuration:</strong></p>
         * <p>Await timeout and polling interval are read from the environment,
         * defaulting to 60000 ms and 500 ms.</p>
         *
         * @param relayUrl Injected relay URL.
         * @param environment Spring environment for property resolution
         * @return Configured StandardWebSocketClient.
         * @throws Exception if the client cannot be created.
         */
        @Bean
        public WebSocketClientIF webSocketClientIF(
            @Value("${nostr.relay.uri}") String relayUrl,
            Environment environment) throws Exception {

            // Parse timeout configuration from environment with defaults
            long awaitTimeoutMs = Long.parseLong(
                environment.getProperty("nostr.websocket.await-timeout-ms", "60000"));
            long pollIntervalMs = Long.parseLong(
                environment.getProperty("nostr.websocket.poll-interval-ms", "500"));

            log.info("Creating StandardWebSocketClient for {} with await={}ms, poll={}ms",
                relayUrl, awaitTimeoutMs, pollIntervalMs);

            // Use timeout-parameterized constructor
            return new nostr.client.springwebsocket.StandardWebSocketClient(
                relayUrl, awaitTimeoutMs, pollIntervalMs);
        }

        /**
         * Provides the nostr-java SpringWebSocketClient wrapping the given WebSocket client.
         *
         * @param webSocketClientIF The WebSocket client to wrap
         * @param relayUrl Injected relay URL
         * @return Configured SpringWebSocketClient
         */
        @Bean
        public SpringWebSocketClient springWebSocketClient(
            WebSocketClientIF webSocketClientIF,
            @Value("${nostr.relay.uri}") String relayUrl) {

            return new SpringWebSocketClient(webSocketClientIF, relayUrl);
        }
    }

    /**
     * Wrapper for managing Spring context and client lifecycle.
     *
     * <p>Provides clean shutdown of both Spring context and WebSocket connection.</p>
     */
    public static class ManagedSpringContext implements AutoCloseable {
        private final GenericApplicationContext context;
        private final SpringWebSocketClient client;
        private volatile boolean closed = false;

        ManagedSpringContext(GenericApplicationContext context, SpringWebSocketClient client) {
            this.context = context;
            this.client = client;
        }

        /**
         * Gets the SpringWebSocketClient instance.
         *
         * @return The SpringWebSocketClient instance.
         * @throws IllegalStateException if context is already closed.
         */
        public SpringWebSocketClient getClient() {
            if (closed) {
                throw new IllegalStateException("Context is closed");
            }
            return client;
        }

        /**
         * Gets the Spring ApplicationContext.
         *
         * @return The Spring ApplicationContext.
         */
        public GenericApplicationContext getContext() {
            return context;
        }

        /**
         * Closes the Spring context and WebSocket connection.
         *
         * <p>This method is idempotent - calling it multiple times is safe.</p>
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }

            log.debug("Closing Spring context for relay: {}", client.getRelayUrl());

            try {
                // Close WebSocket client first
                if (client != null) {
                    client.close();
                }
            } catch (Exception e) {
                log.warn("Error closing WebSocket client: {}", e.getMessage());
            }

            try {
                // Close Spring context
                context.close();
            } catch (Exception e) {
                log.warn("Error closing Spring context: {}", e.getMessage());
            }

            closed = true;
            log.debug("Spring context closed for relay: {}", client.getRelayUrl());
        }

        /**
         * Checks if context is closed.
         *
         * @return true if closed, false otherwise
         */
        public boolean isClosed() {
            return closed;
        }
    }
}
