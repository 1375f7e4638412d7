/*
 * Registers a fixed set of Micrometer meters for a Cashu wallet, each tagged
 * application=cashu-wallet. There are counters for mint and melt quotes, requests and successes,
 * three gauges that read this instance's AtomicLong fields, three timers for token selection,
 * encoding and decoding, and a distribution summary of token amounts in satoshis. registerMetrics
 * only creates the meters, so code that records values must find them in the same registry by name
 * and tags.
 */
package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * Metrics extension for Cashu wallet operations.
 *
 * <p>This extension provides metrics for mint/melt operations,
 * proof management, and wallet operations.</p>
 *
 * <h3>Metrics Provided</h3>
 * <ul>
 *   <li>Mint operations: requests, quotes, success/failure rates</li>
 *   <li>Melt operations: requests, quotes, success/failure rates</li>
 *   <li>Proof management: count, pending, spent</li>
 *   <li>Token operations: selection, encoding, decoding</li>
 *   <li>Transaction amounts: distribution summary</li>
 * </ul>
 */
public class CashuMetricsExtension implements MetricsExtension {

    /**
     * Backing values for the three proof gauges, which read the current value on each scrape, so
     * setting these fields is what changes the reported numbers. If the registry already holds a
     * gauge with the same name and tags, Micrometer returns that gauge, and a second instance's
     * fields would not be read.
     */
    private final AtomicLong proofCount = new AtomicLong(0);
    private final AtomicLong proofPending = new AtomicLong(0);
    private final AtomicLong proofSpent = new AtomicLong(0);

    /**
     * Each builder call creates a meter or returns the existing one with the same id, and the
     * result is discarded, so calling this method again on the same registry does not duplicate
     * meters.
     */
    @Override
    public void registerMetrics(MeterRegistry registry) {
        // Mint operation counters
        Counter.builder("cashu.mint.quote.total")
            .description("Total mint quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        // Name and tag together form the meter id, so code that increments this counter must use
        // exactly this name and the application tag, or it creates a separate meter.
        Counter.builder("cashu.mint.requests.total")
            .description("Total mint API requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.mint.quote.success")
            .description("Successful mint quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.mint.quote.failure")
            .description("Failed mint quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.mint.success.total")
            .description("Total successful mint operations")
            .tag("application", "cashu-wallet")
            .register(registry);

        // Melt operation counters
        Counter.builder("cashu.melt.quote.total")
            .description("Total melt quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.melt.requests.total")
            .description("Total melt API requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.melt.quote.success")
            .description("Successful melt quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.melt.quote.failure")
            .description("Failed melt quote requests")
            .tag("application", "cashu-wallet")
            .register(registry);

        Counter.builder("cashu.melt.success.total")
            .description("Total successful melt operations")
            .tag("application", "cashu-wallet")
            .register(registry);

        // Proof gauges
        // The AtomicLong values are fields of this extension, held strongly by the gauges.
        Gauge.builder("cashu.proof.count", proofCount, AtomicLong::get)
            .strongReference(true)
            .description("Current number of proofs in wallet")
            .tag("application", "cashu-wallet")
            .register(registry);

        Gauge.builder("cashu.proof.pending", proofPending, AtomicLong::get)
            .strongReference(true)
            .description("Number of pending proofs")
            .tag("application", "cashu-wallet")
            .register(registry);

        Gauge.builder("cashu.proof.spent", proofSpent, AtomicLong::get)
            .strongReference(true)
            .description("Number of spent proofs")
            .tag("application", "cashu-wallet")
            .register(registry);

        // Token operation timers
        Timer.builder("cashu.token.selection.duration")
            .description("Duration of token selection operations")
            .tag("application", "cashu-wallet")
            .register(registry);

        // These timers are registered without percentiles or histogram buckets, so only count,
        // total time and max are published.
        Timer.builder("cashu.token.encoding.duration")
            .description("Duration of token encoding operations")
            .tag("application", "cashu-wallet")
            .register(registry);

        Timer.builder("cashu.token.decoding.duration")
            .description("Duration of token decoding operations")
            .tag("application", "cashu-wallet")
            .register(registry);

        // Transaction amount distribution
        DistributionSummary.builder("cashu.token.amount")
            .description("Distribution of token amounts")
            .tag("application", "cashu-wallet")
            .baseUnit("satoshis")
            .register(registry);
    }

    @Override
    public String getName() {
        // Fixed identifier "cashu" that this extension reports through the MetricsExtension
        // interface.
        return "cashu";
    }

    @Override
    public int getPriority() {
        // Constant priority value of 100 returned through the MetricsExtension interface.
        return 100;
    }
}
