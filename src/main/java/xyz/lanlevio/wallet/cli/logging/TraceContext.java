package xyz.lanlevio.wallet.cli.logging;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * Distributed tracing integration for CLI applications.
 *
 * <p>This class provides trace and span ID generation and propagation using
 * MDC (Mapped Diagnostic Context) for structured logging. It enables correlation
 * of log entries across distributed system components.
 *
 * <p>**Trace Hierarchy:**
 * <ul>
 *   <li><strong>Trace ID</strong>: Unique identifier for entire operation (e.g., CLI command)</li>
 *   <li><strong>Span ID</strong>: Unique identifier for sub-operations (e.g., mint request, DB query)</li>
 * </ul>
 *
 * <p>**Usage Example:**
 * <pre>{@code
 * // Start new trace for CLI command
 * try (TraceContext trace = TraceContext.startTrace()) {
 *     logger.info("Processing CLI command: init");
 *
 *     // Create child span for sub-operation
 *     try (TraceContext span = TraceContext.startSpan(null)) {
 *         logger.info("Sending token to mint");
 *         // ... mint request logic
 *     }
 *
 *     logger.info("Command completed successfully");
 * }
 * }</pre>
 *
 * <p><strong>Integration with OpenTelemetry:</strong>
 * <p>If an OpenTelemetry span is active, its trace ID is reused.
 */
public class TraceContext implements AutoCloseable {

    private static final String TRACE_ID_KEY = "trace_id";
    private static final String SPAN_ID_KEY = "span_id";

    /**
     * True for contexts from startSpan; decides whether close() removes only the span ID or the
     * trace ID as well.
     */
    private final boolean isSpanOnly;

    /**
     * Starts a new trace for a CLI command.
     *
     * <p>If an OpenTelemetry span is active, uses its trace ID for integration.
     * Otherwise, generates a new trace ID.
     *
     * @return trace context that clears the trace and span IDs on close
     */
    public static TraceContext startTrace() {
        // Try to get trace ID from active OpenTelemetry span
        String traceId = getTraceIdFromOTel();

        // Fallback: generate new trace ID if no OTel span
        if (traceId == null) {
            // Only runs when no valid OpenTelemetry span is active; an inherited OTel trace ID is
            // reused as is.
            traceId = generateTraceId();
        }

        // MDC is thread-local, so the trace ID is only visible to logging on the thread that
        // called this.
        MDC.put(TRACE_ID_KEY, traceId);
        return new TraceContext();
    }

    /**
     * Extracts trace ID from active OpenTelemetry span.
     *
     * @return OTel trace ID in hex format, or null if no active span
     */
    private static String getTraceIdFromOTel() {
        // Any exception from the OTel API is swallowed so tracing failures never break a command;
        // the caller then generates its own ID.
        try {
            Span currentSpan = Span.current();
            if (currentSpan == null) {
                return null;
            }

            SpanContext spanContext = currentSpan.getSpanContext();
            // An invalid context, such as the no-op span returned when nothing is active, carries
            // an all-zero ID, so it is treated as no span.
            if (!spanContext.isValid()) {
                return null;
            }

            return spanContext.getTraceId();
        } catch (Exception e) {
            // OTel not available, return null
            return null;
        }
    }

    /**
     * Starts a new trace with a specific trace ID.
     *
     * @param traceId the trace ID to use
     * @return trace context that clears the trace and span IDs on close
     */
    public static TraceContext startTrace(String traceId) {
        // A null traceId is passed straight to MDC.put.
        MDC.put(TRACE_ID_KEY, traceId);
        return new TraceContext();
    }

    /**
     * Starts a new span within the current trace.
     *
     * <p>The span ID is generated automatically unless one is provided.
     *
     * @param spanId the span ID to use, or null to generate one
     * @return span context that clears the span ID on close
     */
    public static TraceContext startSpan(String spanId) {
        // Overwrites any span ID already set; closing the inner span removes it entirely instead
        // of restoring the outer span's ID.
        if (spanId != null) {
            MDC.put(SPAN_ID_KEY, spanId);
        } else {
            // Generate new span ID
            MDC.put(SPAN_ID_KEY, generateSpanId());
        }
        return new TraceContext(true);
    }

    /**
     * Gets the current trace ID.
     *
     * @return trace ID or null if not in a trace
     */
    public static String getCurrentTraceId() {
        return MDC.get(TRACE_ID_KEY);
    }

    /**
     * Gets the current span ID.
     *
     * @return span ID or null if not in a span
     */
    public static String getCurrentSpanId() {
        return MDC.get(SPAN_ID_KEY);
    }

    /**
     * Generates a globally unique trace ID.
     *
     * @return 32-character hex trace ID
     */
    private static String generateTraceId() {
        // Generate 128-bit trace ID using UUID
        UUID uuid1 = UUID.randomUUID();
        // Two UUIDs supply 64 bits each; only the most significant half of each is used, giving 32
        // hex digits, e.g. "%016x" turns -1L into "ffffffffffffffff".
        UUID uuid2 = UUID.randomUUID();
        return String.format("%016x%016x",
                uuid1.getMostSignificantBits(),
                uuid2.getMostSignificantBits()
        );
    }

    /**
     * Generates a unique span ID within a trace.
     *
     * @return 16-character hex span ID
     */
    private static String generateSpanId() {
        // Generate 64-bit span ID
        UUID uuid = UUID.randomUUID();
        // Four bits of this value are the fixed UUID version field, so span IDs are not fully
        // random.
        return String.format("%016x", uuid.getMostSignificantBits());
    }

    /**
     * Private constructor for full trace.
     */
    private TraceContext() {
        this(false);
    }

    /**
     * Private constructor for span.
     *
     * @param isSpanOnly true if this is a span (not a full trace)
     */
    private TraceContext(boolean isSpanOnly) {
        this.isSpanOnly = isSpanOnly;
    }

    /**
     * Automatically cleans up MDC on context close.
     */
    @Override
    public void close() {
        // Closing a full trace also clears any span ID still set, even one opened by a span that
        // is not yet closed.
        if (isSpanOnly) {
            // Keep trace ID, remove span ID
            MDC.remove(SPAN_ID_KEY);
        } else {
            // Clear entire trace context
            MDC.remove(TRACE_ID_KEY);
            MDC.remove(SPAN_ID_KEY);
        }
    }
}
