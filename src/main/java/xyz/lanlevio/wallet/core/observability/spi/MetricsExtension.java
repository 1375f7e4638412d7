package xyz.lanlevio.wallet.core.observability.spi;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * Service-provider interface for modules that contribute their own meters to the wallet's
 * registry.
 *
 * <p>Implementations are discovered with {@link java.util.ServiceLoader} (listed in
 * {@code META-INF/services/xyz.lanlevio.wallet.core.observability.spi.MetricsExtension}),
 * need a public no-argument constructor, and are registered in ascending
 * {@link #getPriority()} order.
 */
public interface MetricsExtension {

    /**
     * Registers this extension's meters with the registry.
     *
     * @param registry the registry to register meters against
     */
    void registerMetrics(MeterRegistry registry);

    /**
     * @return a short name identifying the extension in logs
     */
    String getName();

    /**
     * @return ordering value; lower values are registered first
     */
    int getPriority();
}
