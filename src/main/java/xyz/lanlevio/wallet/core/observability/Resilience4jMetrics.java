package xyz.lanlevio.wallet.core.observability;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resilience4j circuit breaker metrics collector.
 * <p>
 * Registers Micrometer gauges for each registered circuit breaker:
 * <ul>
 *   <li>Circuit breaker state</li>
 *   <li>Failure and slow call rates</li>
 *   <li>Buffered, successful, failed, slow and not permitted call counts</li>
 * </ul>
 * </p>
 */
public class Resilience4jMetrics {
    private static final Logger log = LoggerFactory.getLogger(Resilience4jMetrics.class);

    private final MeterRegistry registry;
    /**
     * Concurrent map so register and unregister may be called from different threads; it tracks
     * names only, the gauges themselves live in the registry.
     */
    private final Map<String, CircuitBreaker> registeredBreakers = new ConcurrentHashMap<>();

    /**
     * Creates a new Resilience4j metrics collector.
     *
     * @param registry the Micrometer registry
     */
    public Resilience4jMetrics(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Registers gauges for a circuit breaker; does nothing if the name is already registered.
     *
     * @param name           the circuit breaker name
     * @param circuitBreaker the circuit breaker to track
     */
    public void registerCircuitBreaker(String name, CircuitBreaker circuitBreaker) {
        // The check and the put below are not atomic; two threads registering the same name at
        // once can both pass and both build gauges, which Micrometer then merges by name and tags.
        if (registeredBreakers.containsKey(name)) {
            log.debug("Circuit breaker {} already registered", name);
            return;
        }

        log.info("Registering circuit breaker metrics for: {}", name);
        registeredBreakers.put(name, circuitBreaker);

        // The "name" tag keeps each breaker's gauges distinct; without it every breaker would
        // share one series per metric.
        Tags tags = Tags.of(
                Tag.of("name", name),
                Tag.of("application", "cashu-wallet")
        );

        // Gauge for circuit breaker state (0=closed, 1=open, 2=half-open, 3=disabled, 4=forced-open, 5=metrics-only)
        Gauge.builder("resilience4j.circuitbreaker.state", circuitBreaker, cb ->
                        switch (cb.getState()) {
                            // Numeric codes are fixed here, so dashboards depend on this mapping;
                            // changing an order breaks existing alerts.
                            case CLOSED -> 0.0;
                            case OPEN -> 1.0;
                            case HALF_OPEN -> 2.0;
                            case DISABLED -> 3.0;
                            case FORCED_OPEN -> 4.0;
                            case METRICS_ONLY -> 5.0;
                        })
                .description("Circuit breaker state")
                .tags(tags)
                .register(registry);

        // Gauge for failure rate
        Gauge.builder("resilience4j.circuitbreaker.failure.rate", circuitBreaker, cb ->
                        cb.getMetrics().getFailureRate())
                .description("Circuit breaker failure rate percentage")
                .tags(tags)
                .register(registry);

        // Gauge for slow call rate
        Gauge.builder("resilience4j.circuitbreaker.slow.call.rate", circuitBreaker, cb ->
                        cb.getMetrics().getSlowCallRate())
                .description("Circuit breaker slow call rate percentage")
                .tags(tags)
                .register(registry);

        // Gauge for buffered calls
        Gauge.builder("resilience4j.circuitbreaker.buffered.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfBufferedCalls())
                .description("Circuit breaker buffered calls")
                .tags(tags)
                .register(registry);

        // Gauge for successful calls
        Gauge.builder("resilience4j.circuitbreaker.successful.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfSuccessfulCalls())
                .description("Circuit breaker successful calls")
                .tags(tags)
                .register(registry);

        // Gauge for failed calls
        Gauge.builder("resilience4j.circuitbreaker.failed.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfFailedCalls())
                .description("Circuit breaker failed calls")
                .tags(tags)
                .register(registry);

        // Gauge for slow calls
        Gauge.builder("resilience4j.circuitbreaker.slow.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfSlowCalls())
                .description("Circuit breaker slow calls")
                .tags(tags)
                .register(registry);

        // Gauge for slow successful calls
        Gauge.builder("resilience4j.circuitbreaker.slow.successful.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfSlowSuccessfulCalls())
                .description("Circuit breaker slow successful calls")
                .tags(tags)
                .register(registry);

        // Gauge for slow failed calls
        Gauge.builder("resilience4j.circuitbreaker.slow.failed.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfSlowFailedCalls())
                .description("Circuit breaker slow failed calls")
                .tags(tags)
                .register(registry);

        // Gauge for not permitted calls
        Gauge.builder("resilience4j.circuitbreaker.not.permitted.calls", circuitBreaker, cb ->
                        cb.getMetrics().getNumberOfNotPermittedCalls())
                .description("Circuit breaker not permitted calls")
                .tags(tags)
                .register(registry);
    }

    /**
     * Unregisters a circuit breaker.
     *
     * @param name the circuit breaker name
     */
    public void unregisterCircuitBreaker(String name) {
        // The name is dropped from the map and its gauges are removed from the registry, so
        // registering the same name again builds fresh meters.
        CircuitBreaker removed = registeredBreakers.remove(name);
        if (removed != null) {
            for (Meter meter : new ArrayList<>(registry.getMeters())) {
                Meter.Id id = meter.getId();
                if (id.getName().startsWith("resilience4j.circuitbreaker.")
                        && name.equals(id.getTag("name"))
                        && "cashu-wallet".equals(id.getTag("application"))) {
                    registry.remove(meter);
                }
            }
            log.info("Unregistered circuit breaker metrics for: {}", name);
        }
    }

    /**
     * Gets all registered circuit breaker names.
     *
     * @return set of names
     */
    public Set<String> getRegisteredNames() {
        // Read-only view backed by the live key set, so it reflects later registrations rather
        // than a snapshot.
        return Collections.unmodifiableSet(registeredBreakers.keySet());
    }
}
