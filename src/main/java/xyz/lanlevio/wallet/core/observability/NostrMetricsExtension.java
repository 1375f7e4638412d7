/*
 * Registers the Nostr relay metrics in a Micrometer registry: counters and timers for publishing,
 * receiving, connections and direct messages, plus three gauges. Each gauge reads one of this
 * instance's AtomicLong fields when the registry samples it. The counters and timers are created
 * only by name and the single application tag, so code that records to them must look them up with
 * the same name and tag to reach these meters.
 */
package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * Metrics extension for Nostr relay operations.
 */
public class NostrMetricsExtension implements MetricsExtension {

    /**
     * Read by the connections gauge at each scrape. The AtomicLong lets other threads change the
     * count without locking.
     */
    private final AtomicLong activeConnections = new AtomicLong(0);
    private final AtomicLong activeSubscriptions = new AtomicLong(0);
    /**
     * Holds a count of relays, not of breaker trips.
     */
    private final AtomicLong circuitBreakerOpen = new AtomicLong(0);

    /**
     * Micrometer gives back the existing meter when the same name and tags are registered again,
     * so a repeat call creates no duplicates. A repeated gauge keeps reading the object from its
     * first registration.
     */
    @Override
    public void registerMetrics(MeterRegistry registry) {
        // Event publishing metrics
        Counter.builder("nostr.events.sent.total")
                .description("Total events sent to Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Success and failure are separate counters from the total, so the total is not computed
        // as their sum.
        Counter.builder("nostr.events.sent.success")
                .description("Successfully published events")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("nostr.events.sent.failure")
                .description("Failed event publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Event receiving metrics
        Counter.builder("nostr.events.received.total")
                .description("Total events received from Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Relay connection metrics
        // The gauge reads the current value of activeConnections each time it is scraped, and
        // holds the field strongly.
        Gauge.builder("nostr.relay.connections", activeConnections, AtomicLong::get)
                .strongReference(true)
                .description("Current number of active relay connections")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Only the timer is registered here; the durations come from whatever records to it.
        Timer.builder("nostr.relay.connect.duration")
                .description("Duration of relay connection operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        Timer.builder("nostr.relay.publish.duration")
                .description("Duration of event publish operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Subscription metrics
        // The gauge reads activeSubscriptions, which starts at zero.
        Gauge.builder("nostr.subscription.active", activeSubscriptions, AtomicLong::get)
                .strongReference(true)
                .description("Number of active subscriptions across all relays")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Only the application tag is set, so events from every subscription add up in one series.
        Counter.builder("nostr.subscription.events")
                .description("Events received per subscription")
                .tag("application", "cashu-wallet")
                .register(registry);

        // NIP-04/NIP-44 message metrics
        Counter.builder("nostr.dm.sent.total")
                .description("Direct messages sent (NIP-04/NIP-44)")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("nostr.dm.received.total")
                .description("Direct messages received (NIP-04/NIP-44)")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Circuit breaker metrics
        // The value counts relays whose circuit breaker is open, not the number of open events.
        Gauge.builder("nostr.relay.circuit_breaker.open", circuitBreakerOpen, AtomicLong::get)
                .strongReference(true)
                .description("Number of relays with open circuit breakers")
                .tag("application", "cashu-wallet")
                .register(registry);
    }

    @Override
    public String getName() {
        // The identifier this extension reports through the MetricsExtension interface.
        return "nostr";
    }

    @Override
    public int getPriority() {
        // Fixed value handed to the MetricsExtension interface; the caller decides how it is used.
        return 110;
    }
}
