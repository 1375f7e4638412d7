package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import nostr.client.springwebsocket.SpringWebSocketClient;
import nostr.client.springwebsocket.StandardWebSocketClient;
import nostr.client.springwebsocket.WebSocketClientIF;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Factory for creating isolated Spring contexts for Nostr relay connections.
 * <p>
 * This factory creates lightweight, annotation-configured Spring contexts that provide
 * the necessary configuration for nostr-java's SpringWebSocketClient to function
 * in a standalone (non-Spring) application.
 * </p>
 * <p>
 * Each relay connection gets its own isolated Spring context, which can be
 * cleanly shut down when the relay is no longer needed.
 * </p>
 *
 * @see NostrJavaRelayClient
 */
@Slf4j
public class SpringContextFactory {

    private SpringContextFactory() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Creates a new isolated Spring context for a specific relay URL.
     * <p>
     * The context includes:
     * - SpringWebSocketClient bean configured for the specific relay
     * - WebSocketClientIF bean (StandardWebSocketClient)
     * - Property resolver for ${nostr.relay.uri}
     * </p>
     *
     * @param relayUrl the relay WebSocket URL (e.g., "wss://relay.example.com")
     * @return a managed context wrapper for the relay
     * @throws IllegalArgumentException if relayUrl is null or blank
     */
    public static ManagedSpringContext createContextForRelay(String relayUrl) {
        if (relayUrl == null || relayUrl.isBlank()) {
            throw new IllegalArgumentException("Relay URL cannot be null or blank");
        }

        log.debug("Creating Spring context for relay: " + relayUrl);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

        // Added last so the relay-specific source below and any earlier sources take precedence
        // over JVM system properties.
        context.getEnvironment().getPropertySources().addLast(
            new PropertiesPropertySource("systemProperties", System.getProperties())
        );

        Properties relayProps = new Properties();
        relayProps.setProperty("nostr.relay.uri", relayUrl);
        // Placed first so this context's relay URI wins over any nostr.relay.uri set as a system
        // property.
        context.getEnvironment().getPropertySources().addFirst(
            new PropertiesPropertySource("relayConfig", relayProps)
        );

        // Read only for logging; the bean applies its own defaults when these are null.
        String awaitTimeout = context.getEnvironment().getProperty("nostr.websocket.await-timeout-ms");
        String pollInterval = context.getEnvironment().getProperty("nostr.websocket.poll-interval-ms");
        log.info("Spring context for relay {} will use timeout properties: await={}ms, poll={}ms",
            relayUrl, awaitTimeout, pollInterval);

        context.register(NostrWebSocketConfiguration.class);

        // Overriding and circular references are disabled so a misconfigured context fails on
        // refresh instead of silently replacing beans.
        context.setAllowBeanDefinitionOverriding(false);
        context.setAllowCircularReferences(false);

        context.refresh();

        log.debug("Spring context created for relay: " + relayUrl);

        SpringWebSocketClient client = context.getBean(SpringWebSocketClient.class);

        return new ManagedSpringContext(context, client);
    }

    /**
     * Pooled context holder and reference count.
     */
    private record PooledEntry(ManagedSpringContext context, AtomicInteger refs) {}

    private static final ConcurrentMap<String, PooledEntry> POOL = new ConcurrentHashMap<>();

    /**
     * Acquire a pooled Spring context for the given relay URL.
     * If an existing pooled context exists, its reference count is incremented.
     * The returned ManagedSpringContext wrapper will delegate close() to decrement the
     * reference count and only closes the underlying Spring context when it reaches zero.
     *
     * @param relayUrl relay websocket URL
     * @return managed context wrapper
     */
    public static ManagedSpringContext acquirePooledContextForRelay(String relayUrl) {
        if (relayUrl == null || relayUrl.isBlank()) {
            throw new IllegalArgumentException("Relay URL cannot be null or blank");
        }
        // compute runs atomically per key, so concurrent acquirers of one URL share a single
        // context; the context is built inside the lambda while holding that bin's lock.
        PooledEntry entry = POOL.compute(relayUrl, (key, existing) -> {
            // An entry whose context was already closed, for example after shutdownAll, is
            // replaced instead of being reused.
            if (existing == null || existing.context().isClosed()) {
                // create fresh underlying context with refs=1
                ManagedSpringContext created = createContextForRelay(key);
                return new PooledEntry(created, new AtomicInteger(1));
            } else {
                existing.refs().incrementAndGet();
                return existing;
            }
        });
        // Each caller gets its own wrapper, so closing one wrapper does not mark others closed.
        return new PooledManagedSpringContext(relayUrl, entry.context());
    }

    /**
     * Wrapper that decrements pooled reference counts upon close.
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
                return;
            }
            // Closing a wrapper twice decrements the count only once, via this per-wrapper flag.
            locallyClosed = true;
            // decrement reference count; if zero, actually close underlying context
            POOL.computeIfPresent(relayUrl, (key, entry) -> {
                // When the count reaches zero the entry is removed and its context closed, so the
                // next acquire builds a fresh context.
                int remaining = entry.refs().decrementAndGet();
                if (remaining <= 0) {
                    try { entry.context().close(); } catch (Exception ignored) {}
                    return null; // remove
                }
                return entry; // keep pooled
            });
        }
        @Override
        public boolean isClosed() {
            // Reports only this wrapper's state; the shared context may still be open for other
            // holders.
            return locallyClosed;
        }
    }

    /**
     * Shutdown all pooled contexts (should be called at application shutdown).
     */
    public static void shutdownAll() {
        log.info("Shutting down all pooled Spring contexts ({} entries)", POOL.size());

        // Close all pooled contexts
        POOL.forEach((url, entry) -> {
            try {
                log.debug("Closing pooled context for relay: {}", url);
                // This closes contexts regardless of reference counts, so wrappers still held
                // become unusable.
                entry.context().close();
            } catch (Exception e) {
                log.warn("Error closing pooled context for relay {}: {}", url, e.getMessage());
            }
        });
        POOL.clear();

        interruptWebSocketThreads();

        log.info("All pooled Spring contexts shut down");
    }

    /**
     * Interrupt lingering WebSocket and Nostr-related threads that might prevent JVM shutdown.
     * This is called after POOL.clear() to clean up any threads that weren't shut down gracefully.
     */
    private static void interruptWebSocketThreads() {
        // The array is twice the active-count estimate because threads may start between the count
        // and the enumerate; any beyond the array's size are silently skipped.
        Thread[] threads = new Thread[Thread.activeCount() * 2];
        int count = Thread.enumerate(threads);

        for (int i = 0; i < count; i++) {
            Thread t = threads[i];
            if (t != null) {
                String threadName = t.getName();

                // Only non-daemon threads are targeted because daemon threads do not keep the JVM
                // alive; matching is by name substring.
                if (!t.isDaemon() && t.isAlive() &&
                    (threadName.contains("WebSocket") ||
                     threadName.contains("websocket") ||
                     threadName.contains("Nostr") ||
                     threadName.contains("nostr") ||
                     threadName.contains("StandardWebSocketClient"))) {

                    log.debug("Interrupting lingering thread: {} (daemon={})", threadName, t.isDaemon());
                    try {
                        t.interrupt();
                    } catch (Exception e) {
                        log.trace("Could not interrupt thread {}: {}", threadName, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Spring configuration for the minimal context required by SpringWebSocketClient.
     * This provides the necessary beans without the full Spring Boot auto-configuration.
     */
    @Configuration
    static class NostrWebSocketConfiguration {

        /**
         * Provides StandardWebSocketClient for relay communication.
         * Uses @Value to inject ${nostr.relay.uri} and explicit timeout configuration.
         * <p>
         * Timeout configuration:
         * - awaitTimeoutMs: Maximum time to wait for response (default: 60000ms = 60 seconds)
         * - pollIntervalMs: Polling interval for checking responses (default: 500ms)
         * </p>
         */
        @Bean
        public WebSocketClientIF webSocketClientIF(
                @Value("${nostr.relay.uri}") String relayUrl,
                Environment environment) throws Exception {

            // Defaults are 60000 ms await and 500 ms poll; a non-numeric value throws and makes
            // context refresh fail.
            long awaitTimeoutMs = Long.parseLong(environment.getProperty("nostr.websocket.await-timeout-ms", "60000"));
            long pollIntervalMs = Long.parseLong(environment.getProperty("nostr.websocket.poll-interval-ms", "500"));

            log.info("Creating StandardWebSocketClient for {} with await={}ms, poll={}ms",
                relayUrl, awaitTimeoutMs, pollIntervalMs);

            return new StandardWebSocketClient(
                relayUrl, awaitTimeoutMs, pollIntervalMs);
        }

        /**
         * Provides SpringWebSocketClient instance for the relay.
         * Depends on WebSocketClientIF bean.
         */
        @Bean
        public SpringWebSocketClient springWebSocketClient(
                WebSocketClientIF webSocketClientIF,
                @Value("${nostr.relay.uri}") String relayUrl) {

            return new SpringWebSocketClient(webSocketClientIF, relayUrl);
        }
    }

    /**
     * Wrapper for a Spring context and its SpringWebSocketClient.
     * Provides clean access to the client and ensures proper context shutdown.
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
         * @return the SpringWebSocketClient for this context
         * @throws IllegalStateException if context has been closed
         */
        public SpringWebSocketClient getClient() {
            // Getting the client after close throws, but getContext still returns the closed
            // context.
            if (closed) {
                throw new IllegalStateException("Context is closed");
            }
            return client;
        }

        /**
         * @return the Spring application context
         */
        public GenericApplicationContext getContext() {
            return context;
        }

        /**
         * Closes the WebSocket client and Spring context.
         * <p>
         * This method is idempotent - calling it multiple times has no effect
         * after the first call.
         * </p>
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }

            // client is dereferenced here before the null check below, so a null client fails at
            // this line.
            log.debug("Closing Spring context for relay: " + client.getRelayUrl());

            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception e) {
                log.warn("Error closing WebSocket client: " + e.getMessage());
            }

            try {
                context.close();
            } catch (Exception e) {
                log.warn("Error closing Spring context: " + e.getMessage());
            }

            // The flag is set even if either close step threw, so close is never retried.
            closed = true;
            log.debug("Spring context closed for relay: " + client.getRelayUrl());
        }

        /**
         * @return true if this context has been closed
         */
        public boolean isClosed() {
            return closed;
        }
    }
}
