/*
 * Registers Nostr relay meters, each tagged application=cashu-wallet. These are counters for
 * events, direct messages and subscription events, gauges for connections, active subscriptions
 * and open circuit breakers, and two timers. WalletMetrics loads this class through ServiceLoader
 * and, by priority, calls registerMetrics after the Cashu extension. The three gauges read
 * AtomicLong fields of this instance on each scrape.
 */
package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * NIP-01 Nostr relay metrics extension.
 * <p>
 * Provides metrics for:
 * <ul>
 *   <li>Event publish/subscribe operations</li>
 *   <li>Relay connection health</li>
 *   <li>Subscription counts</li>
 *   <li>Direct message sending/receiving</li>
 *   <li>Circuit breaker status</li>
 * </ul>
 * </p>
 */
public class NostrMetricsExtension implements MetricsExtension {

    /**
     * Gauge state, starting at 0. As with the Cashu gauges, the value reported is whatever these
     * fields hold when the registry is scraped.
     */
    private final AtomicLong activeConnections = new AtomicLong(0);
    private final AtomicLong activeSubscriptions = new AtomicLong(0);
    private final AtomicLong circuitBreakerOpen = new AtomicLong(0);

    /**
     * Counters and timers are built and then dropped, leaving the registry as their only holder.
     * Sent total, success and failure are three independent counters, so each has to be
     * incremented on its own.
     */
    @Override
    public void registerMetrics(MeterRegistry registry) {
        // ========================================
        // Event Publishing Metrics
        // ========================================
        Counter.builder("nostr.events.sent.total")
                .description("Total events sent to Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("nostr.events.sent.success")
                .description("Successfully published events")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("nostr.events.sent.failure")
                .description("Failed event publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Event Subscription Metrics
        // ========================================
        Counter.builder("nostr.events.received.total")
                .description("Total events received from Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Relay Connection Gauges
        // ========================================
        // The AtomicLong is a field, held strongly by the gauge, so it cannot be collected and
        // read NaN.
        Gauge.builder("nostr.relay.connections", activeConnections, AtomicLong::get)
                .strongReference(true)
                .description("Current number of active relay connections")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Relay Operation Timer
        // ========================================
        Timer.builder("nostr.relay.connect.duration")
                .description("Duration of relay connection operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        // WalletMetrics builds a timer with this same name and tag in its constructor, which runs
        // after extensions load. Micrometer hands back this Timer, so both record into one meter
        // and this description is the one kept.
        Timer.builder("nostr.relay.publish.duration")
                .description("Duration of event publish operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Subscription Gauges
        // ========================================
        Gauge.builder("nostr.subscription.active", activeSubscriptions, AtomicLong::get)
                .strongReference(true)
                .description("Number of active subscriptions across all relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Carries only the application tag, so events from all subscriptions add to one series.
        Counter.builder("nostr.subscription.events")
                .description("Events received per subscription")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Direct Message Metrics
        // ========================================
        Counter.builder("nostr.dm.sent.total")
                .description("Direct messages sent (NIP-04/NIP-44)")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Sent and received DMs are separate counters, and no tag tells NIP-04 from NIP-44.
        Counter.builder("nostr.dm.received.total")
                .description("Direct messages received (NIP-04/NIP-44)")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Circuit Breaker Metrics
        // ========================================
        Gauge.builder("nostr.relay.circuit_breaker.open", circuitBreakerOpen, AtomicLong::get)
                .strongReference(true)
                .description("Number of relays with open circuit breakers")
                .tag("application", "cashu-wallet")
                .register(registry);
    }

    @Override
    public String getName() {
        // WalletMetrics uses this name only in its log lines.
        return "nostr";
    }

    @Override
    public int getPriority() {
        // WalletMetrics sorts ascending, so 110 places this after the Cashu extension's 100. A
        // failure in either is logged and does not stop the other.
        return 110; // Lower priority - loads after Cashu metrics
    }
}
