package xyz.lanlevio.wallet.cli.observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.util.function.Supplier;

import xyz.lanlevio.wallet.cli.logging.TraceContext;
import xyz.lanlevio.wallet.core.observability.SpanHelper;
import xyz.lanlevio.wallet.core.observability.WalletTracing;

/**
 * Provides tracing support for CLI commands.
 * <p>
 * <b>Input:</b> Command name, operation to trace<br>
 * <b>Output:</b> Traced operation execution<br>
 * <b>Responsibility:</b> Wrap wallet commands in OpenTelemetry spans<br>
 * <b>Collaborators:</b> {@link WalletTracing}, {@link SpanHelper}
 * </p>
 * <p>
 * This utility provides convenient methods for tracing wallet CLI commands.
 * It creates spans for command execution and records the command name
 * and status.
 * </p>
 *
 * @see WalletTracing
 * @see SpanHelper
 */
public class CommandTracing {

    /**
     * Traces a wallet command operation.
     * <p>
     * Wraps the operation in a span with command metadata. If tracing is disabled,
     * executes the operation directly without overhead.
     * </p>
     *
     * @param commandName the command name (e.g., "send", "receive", "mint-quote")
     * @param operation the operation to trace
     * @param <T> the return type of the operation
     * @return the result of the operation
     */
    public static <T> T traceCommand(String commandName, Supplier<T> operation) {
        WalletTracing tracing = WalletTracing.getInstance();
        // When tracing is off, no span or trace context is created and exceptions pass through
        // untouched.
        if (!tracing.isEnabled()) {
            return operation.get();
        }

        Tracer tracer = tracing.getTracer();
        // The command name is both the span name and an attribute, so it survives tools that
        // rename spans.
        Span span = tracer.spanBuilder(commandName)
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute("command.name", commandName)
                .startSpan();

        // Set trace context for logging
        try (Scope scope = span.makeCurrent();
             TraceContext ctx = TraceContext.startTrace()) {

            // The operation runs with the span current, so the attribute and event helpers below
            // attach to this span.
            T result = operation.get();
            span.setStatus(StatusCode.OK);
            return result;

        } catch (Exception e) {
            // Only Exception is recorded; an Error still ends the span in finally but without the
            // exception recorded or an OK status.
            SpanHelper.recordException(span, e);
            throw e;
        } finally {
            // End runs after the try-with-resources has closed the scope and trace context, on
            // success and failure alike.
            span.end();
        }
    }

    /**
     * Traces a wallet command operation with void return.
     * <p>
     * Wraps the operation in a span with command metadata. If tracing is disabled,
     * executes the operation directly without overhead.
     * </p>
     *
     * @param commandName the command name (e.g., "init", "balance")
     * @param operation the operation to trace
     */
    public static void traceCommand(String commandName, Runnable operation) {
        // Adapts the Runnable to the Supplier form so both overloads share one tracing path; the
        // null result is discarded.
        traceCommand(commandName, () -> {
            operation.run();
            return null;
        });
    }

    /**
     * Adds wallet-specific attributes to the current span.
     * <p>
     * Helper method to add common wallet attributes like mint URL, amount, and unit.
     * </p>
     *
     * @param mintUrl the mint URL
     * @param amount the amount in smallest units
     * @param unit the currency unit
     */
    public static void addCommandAttributes(String mintUrl, Long amount, String unit) {
        Span currentSpan = Span.current();
        // Skipped when no span is recording, such as outside traceCommand or with tracing off.
        if (currentSpan.isRecording()) {
            SpanHelper.addWalletAttributes(currentSpan, null, mintUrl, amount, unit);
        }
    }

    /**
     * Adds custom attribute to the current span.
     * <p>
     * Helper method to add arbitrary key-value attributes.
     * </p>
     *
     * @param key the attribute key
     * @param value the attribute value
     */
    public static void addAttribute(String key, String value) {
        Span currentSpan = Span.current();
        // Null values are ignored rather than set on the span.
        if (currentSpan.isRecording() && value != null) {
            currentSpan.setAttribute(key, value);
        }
    }

    /**
     * Adds custom long attribute to the current span.
     * <p>
     * Helper method to add numeric attributes.
     * </p>
     *
     * @param key the attribute key
     * @param value the attribute value
     */
    public static void addAttribute(String key, long value) {
        Span currentSpan = Span.current();
        if (currentSpan.isRecording()) {
            currentSpan.setAttribute(key, value);
        }
    }

    /**
     * Adds custom boolean attribute to the current span.
     * <p>
     * Helper method to add boolean flags.
     * </p>
     *
     * @param key the attribute key
     * @param value the attribute value
     */
    public static void addAttribute(String key, boolean value) {
        Span currentSpan = Span.current();
        if (currentSpan.isRecording()) {
            currentSpan.setAttribute(key, value);
        }
    }

    /**
     * Adds an event to the current span.
     * <p>
     * Helper method to record notable events within a command execution.
     * </p>
     *
     * @param eventName the event name
     */
    public static void addEvent(String eventName) {
        Span currentSpan = Span.current();
        if (currentSpan.isRecording()) {
            currentSpan.addEvent(eventName);
        }
    }
}
