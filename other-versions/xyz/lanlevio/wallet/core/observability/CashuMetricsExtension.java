/*
 * Registers the Cashu wallet's counters, gauges, timers and a distribution summary with a
 * Micrometer registry, each tagged application=cashu-wallet. When metrics are enabled,
 * WalletMetrics loads every MetricsExtension through ServiceLoader, sorts them by getPriority and
 * calls registerMetrics with its Prometheus registry, all before it builds its own meters. The
 * gauges read this instance's AtomicLong fields each time the registry is scraped.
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
 * Core Cashu protocol metrics extension.
 * <p>
 * Provides metrics for:
 * <ul>
 *   <li>Token operations - quotes, melts, mints</li>
 *   <li>Proof management - proof counts</li>
 *   <li>Token encoding/decoding - serialization timing</li>
 * </ul>
 * </p>
 */
public class CashuMetricsExtension implements MetricsExtension {

    /**
     * Gauge state, starting at 0. Micrometer returns the gauge already registered when name and
     * tags match, so if a second instance registers on the same registry, the first instance's
     * field is the one reported.
     */
    private final AtomicLong proofCount = new AtomicLong(0);
    private final AtomicLong proofPending = new AtomicLong(0);
    private final AtomicLong proofSpent = new AtomicLong(0);

    /**
     * Keeps no reference to the meters it builds, so recording into them means fetching them from
     * the registry by the same name and tag. If a builder throws, the meters after it are skipped,
     * and WalletMetrics logs the error and goes on to the next extension.
     */
    @Override
    public void registerMetrics(MeterRegistry registry) {
        // ========================================
        // Mint Quote Metrics
        // ========================================
        Counter.builder("cashu.mint.quote.total")
                .description("Total mint quote requests")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Kept apart from cashu.mint.quote.total. Both carry only the application tag, so neither
        // can be split by mint.
        Counter.builder("cashu.mint.requests.total")
                .description("Total mint API requests")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Success and failure are two counters rather than one counter with an outcome tag, so a
        // success ratio has to be divided out of the two series at query time.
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

        // ========================================
        // Melt Quote Metrics
        // ========================================
        Counter.builder("cashu.melt.quote.total")
                .description("Total melt quote requests")
                .tag("application", "cashu-wallet")
                .register(registry);

        // The melt counters mirror the mint ones above name for name, with melt in place of mint.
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

        // ========================================
        // Proof Gauges
        // ========================================
        // The AtomicLong is a field, held strongly by the gauge; Micrometer gauges otherwise hold
        // their state object weakly, and a collected state object would make the gauge report NaN.
        Gauge.builder("cashu.proof.count", proofCount, AtomicLong::get)
                .strongReference(true)
                .description("Current number of proofs in wallet")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Same as above: this counter is a field, held strongly.
        Gauge.builder("cashu.proof.pending", proofPending, AtomicLong::get)
                .strongReference(true)
                .description("Number of pending proofs")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Like the two gauges above, it shows whatever proofSpent holds at scrape time, not a
        // running sum.
        Gauge.builder("cashu.proof.spent", proofSpent, AtomicLong::get)
                .strongReference(true)
                .description("Number of spent proofs")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Token Operation Timer
        // ========================================
        Timer.builder("cashu.token.selection.duration")
                .description("Duration of token selection operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        // No percentiles or histogram are configured, so the Prometheus registry exports only
        // count, total time and max for these timers.
        Timer.builder("cashu.token.encoding.duration")
                .description("Duration of token encoding operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        Timer.builder("cashu.token.decoding.duration")
                .description("Duration of token decoding operations")
                .tag("application", "cashu-wallet")
                .register(registry);

        // ========================================
        // Distribution Summaries
        // ========================================
        DistributionSummary.builder("cashu.token.amount")
                .description("Distribution of token amounts")
                .tag("application", "cashu-wallet")
                .baseUnit("satoshis")
                .register(registry);
    }

    @Override
    public String getName() {
        // Appears only in the discovery, initialization and failure log lines of WalletMetrics.
        return "cashu";
    }

    @Override
    public int getPriority() {
        // The list is sorted ascending with Comparator.comparingInt, so 100 registers before the
        // Nostr extension's 110. List.sort is stable, so equal priorities keep ServiceLoader
        // order.
        return 100; // High priority - core Cashu metrics load early
    }
}
