package xyz.lanlevio.wallet.core.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenTelemetry tracing configuration for the wallet SDK.
 *
 * <p><strong>Configuration:</strong>
 * <p>Tracing can be configured via environment variables or system properties:
 * <ul>
 *   <li>{@code WALLET_TRACING_ENABLED} - Enable/disable tracing (default: false)</li>
 *   <li>{@code OTEL_SERVICE_NAME} - Service name for traces (default: cashu-wallet)</li>
 *   <li>{@code OTEL_SERVICE_VERSION} - Service version (default: 0.3.0-M3)</li>
 *   <li>{@code OTEL_EXPORTER_OTLP_ENDPOINT} - OTLP exporter endpoint (default: http://localhost:4317)</li>
 *   <li>{@code OTEL_TRACES_SAMPLER} - Sampling strategy (default: parentbased_always_on)</li>
 *   <li>{@code OTEL_TRACES_SAMPLER_ARG} - Sampling rate for traceidratio (default: 0.1)</li>
 *   <li>{@code OTEL_DEPLOYMENT_ENVIRONMENT} - Deployment environment, environment variable only (default: development)</li>
 * </ul>
 *
 * <p><strong>Usage:</strong>
 * <pre>{@code
 * // Initialize tracing early in application lifecycle
 * WalletTracing tracing = WalletTracing.initialize();
 *
 * // Get tracer for custom instrumentation
 * Tracer tracer = tracing.getTracer();
 *
 * // Graceful shutdown
 * tracing.close();
 * }</pre>
 */
public class WalletTracing implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WalletTracing.class);

    private static final String DEFAULT_SERVICE_NAME = "cashu-wallet";
    private static final String DEFAULT_SERVICE_VERSION = "0.3.0-M3";
    private static final String DEFAULT_OTLP_ENDPOINT = "http://localhost:4317";

    private static WalletTracing INSTANCE;

    private final OpenTelemetry openTelemetry;
    private final SdkTracerProvider sdkTracerProvider;
    private final Tracer tracer;
    private final boolean enabled;

    private WalletTracing(OpenTelemetry openTelemetry, SdkTracerProvider sdkTracerProvider, Tracer tracer, boolean enabled) {
        this.openTelemetry = openTelemetry;
        this.sdkTracerProvider = sdkTracerProvider;
        this.tracer = tracer;
        this.enabled = enabled;
    }

    /**
     * Initializes OpenTelemetry tracing for the wallet.
     * This method should be called once during application startup.
     *
     * @return the initialized WalletTracing instance
     */
    public static synchronized WalletTracing initialize() {
        // Only the first call builds anything; later calls return the cached instance even if the
        // configuration properties have since changed.
        if (INSTANCE == null) {
            INSTANCE = create();
        }
        return INSTANCE;
    }

    /**
     * Gets the singleton instance of WalletTracing.
     * If not initialized, returns a no-op instance.
     *
     * @return the WalletTracing instance
     */
    public static synchronized WalletTracing getInstance() {
        // The no-op instance is not cached, so each call before initialize builds a fresh one and
        // logs this warning again.
        if (INSTANCE == null) {
            log.warn("WalletTracing not initialized, returning no-op instance");
            return createNoOp();
        }
        return INSTANCE;
    }

    private static WalletTracing create() {
        // A system property overrides the environment variable; any value other than a
        // case-insensitive "true" leaves tracing off.
        boolean enabled = Boolean.parseBoolean(
                System.getProperty("WALLET_TRACING_ENABLED",
                System.getenv().getOrDefault("WALLET_TRACING_ENABLED", "false")));

        // The disabled path returns before anything is registered globally or any shutdown hook is
        // added, and the result has a null provider.
        if (!enabled) {
            log.info("Tracing disabled (WALLET_TRACING_ENABLED=false)");
            return createNoOp();
        }

        String serviceName = System.getProperty("OTEL_SERVICE_NAME",
                System.getenv().getOrDefault("OTEL_SERVICE_NAME", DEFAULT_SERVICE_NAME));
        String serviceVersion = System.getProperty("OTEL_SERVICE_VERSION",
                System.getenv().getOrDefault("OTEL_SERVICE_VERSION", DEFAULT_SERVICE_VERSION));
        String otlpEndpoint = System.getProperty("OTEL_EXPORTER_OTLP_ENDPOINT",
                System.getenv().getOrDefault("OTEL_EXPORTER_OTLP_ENDPOINT", DEFAULT_OTLP_ENDPOINT));

        log.info("Initializing OpenTelemetry tracing: service={}, version={}, endpoint={}",
                serviceName, serviceVersion, otlpEndpoint);

        // Merging onto the default resource keeps SDK-provided attributes, with the values set
        // here taking precedence on a key clash.
        Resource resource = Resource.getDefault()
                .merge(Resource.create(Attributes.builder()
                        .put(ResourceAttributes.SERVICE_NAME, serviceName)
                        .put(ResourceAttributes.SERVICE_VERSION, serviceVersion)
                        .put(ResourceAttributes.DEPLOYMENT_ENVIRONMENT,
                                System.getenv().getOrDefault("OTEL_DEPLOYMENT_ENVIRONMENT", "development"))
                        .build()));

        // Configure OTLP exporter
        OtlpGrpcSpanExporter spanExporter = OtlpGrpcSpanExporter.builder()
                .setEndpoint(otlpEndpoint)
                .setTimeout(Duration.ofSeconds(10))
                .setCompression("gzip")
                .build();

        // Spans are exported every 5 seconds in batches of up to 512; once 2048 spans are queued,
        // further spans are dropped until the queue drains.
        BatchSpanProcessor batchSpanProcessor = BatchSpanProcessor.builder(spanExporter)
                .setScheduleDelay(Duration.ofSeconds(5))
                .setMaxQueueSize(2048)
                .setMaxExportBatchSize(512)
                .setExporterTimeout(Duration.ofSeconds(30))
                .build();

        // Configure sampler
        Sampler sampler = configureSampler();

        // Build tracer provider
        SdkTracerProvider sdkTracerProvider = SdkTracerProvider.builder()
                .setResource(resource)
                .addSpanProcessor(batchSpanProcessor)
                .setSampler(sampler)
                .build();

        // Build OpenTelemetry SDK
        OpenTelemetrySdk openTelemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .buildAndRegisterGlobal();

        // The tracer is versioned with the configured service version, so overriding
        // OTEL_SERVICE_VERSION also changes the instrumentation scope version.
        Tracer tracer = openTelemetrySdk.getTracer("xyz.lanlevio.wallet", serviceVersion);

        // Add shutdown hook for graceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Shutting down OpenTelemetry tracing");
            // Each enabled instance adds its own hook, so a reset followed by a new initialize
            // leaves two hooks; a second shutdown of a provider is expected to be harmless.
            sdkTracerProvider.shutdown().join(10, TimeUnit.SECONDS);
        }));

        log.info("OpenTelemetry tracing initialized successfully");

        return new WalletTracing(openTelemetrySdk, sdkTracerProvider, tracer, true);
    }

    private static Sampler configureSampler() {
        String samplerType = System.getProperty("OTEL_TRACES_SAMPLER",
                System.getenv().getOrDefault("OTEL_TRACES_SAMPLER", "parentbased_always_on"));

        // Matching is exact and case-sensitive; any unrecognised value, including a misspelling,
        // falls through to parent-based always-on without a warning.
        return switch (samplerType) {
            case "always_on" -> Sampler.alwaysOn();
            case "always_off" -> Sampler.alwaysOff();
            case "traceidratio" -> {
                // A non-numeric argument throws NumberFormatException here and aborts
                // initialization; a value of 0.1 keeps roughly one trace in ten.
                double ratio = Double.parseDouble(System.getProperty("OTEL_TRACES_SAMPLER_ARG",
                        System.getenv().getOrDefault("OTEL_TRACES_SAMPLER_ARG", "0.1")));
                yield Sampler.traceIdRatioBased(ratio);
            }
            case "parentbased_traceidratio" -> {
                double ratio = Double.parseDouble(System.getProperty("OTEL_TRACES_SAMPLER_ARG",
                        System.getenv().getOrDefault("OTEL_TRACES_SAMPLER_ARG", "0.1")));
                yield Sampler.parentBased(Sampler.traceIdRatioBased(ratio));
            }
            // Root spans are always sampled; child spans follow the sampling decision of their
            // parent.
            default -> Sampler.parentBasedBuilder(Sampler.alwaysOn()).build();
        };
    }

    /**
     * The null provider is the marker that close and forceFlush rely on to do nothing for this
     * instance.
     */
    private static WalletTracing createNoOp() {
        OpenTelemetry noopOpenTelemetry = OpenTelemetry.noop();
        Tracer noopTracer = noopOpenTelemetry.getTracer("xyz.lanlevio.wallet");
        return new WalletTracing(noopOpenTelemetry, null, noopTracer, false);
    }

    /**
     * Resets tracing for tests, shutting down any running tracer provider
     * and clearing the cached instances.
     */
    public static synchronized void resetForTests() {
        // The finally block clears the cached instance even if close throws, so the next
        // initialize always builds anew.
        if (INSTANCE != null) {
            try {
                INSTANCE.close();
            } finally {
                INSTANCE = null;
            }
        } else {
            INSTANCE = null;
        }
        try {
            // This clears the global registration made by buildAndRegisterGlobal; without it, a
            // second enabled initialize would fail because a global is already set.
            GlobalOpenTelemetry.resetForTest();
        } catch (UnsupportedOperationException ignored) {
            // Some runtimes disallow resetting the global instance.
            log.debug("GlobalOpenTelemetry reset not supported in current runtime");
        }
    }

    /**
     * Gets the OpenTelemetry instance.
     *
     * @return the OpenTelemetry instance
     */
    public OpenTelemetry getOpenTelemetry() {
        return openTelemetry;
    }

    /**
     * Gets the Tracer for creating spans.
     *
     * @return the Tracer instance
     */
    public Tracer getTracer() {
        return tracer;
    }

    /**
     * Checks if tracing is enabled.
     *
     * @return true if tracing is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shuts down tracing and flushes any pending spans.
     */
    @Override
    public void close() {
        // The shutdown waits at most 10 seconds; spans not exported by then are lost, and the call
        // returns without error either way.
        if (sdkTracerProvider != null) {
            log.info("Closing WalletTracing");
            sdkTracerProvider.shutdown().join(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Forces flush of all spans.
     */
    public void forceFlush() {
        if (sdkTracerProvider != null) {
            log.debug("Force flushing spans");
            // This blocks the caller for up to 10 seconds while pending batches are exported.
            sdkTracerProvider.forceFlush().join(10, TimeUnit.SECONDS);
        }
    }
}
