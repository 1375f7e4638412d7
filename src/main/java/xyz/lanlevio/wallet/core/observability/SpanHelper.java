package xyz.lanlevio.wallet.core.observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

/**
 * Small helpers for annotating OpenTelemetry spans with wallet data.
 *
 * @see WalletTracing
 */
public final class SpanHelper {

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private SpanHelper() {
    }

    /**
     * Records the exception on the span and marks the span as failed.
     *
     * @param span the span to annotate
     * @param error the exception that ended the operation
     */
    public static void recordException(Span span, Throwable error) {
        // A null span or error is ignored rather than thrown, so callers can pass whatever their
        // catch block holds.
        if (span == null || error == null) {
            return;
        }
        span.recordException(error);
        String message = error.getMessage();
        // Without a message the status description is the simple class name, for example
        // "IllegalStateException".
        span.setStatus(StatusCode.ERROR, message != null ? message : error.getClass().getSimpleName());
    }

    /**
     * Adds the common wallet attributes to the span; null values are left off.
     *
     * @param span the span to annotate
     * @param walletId the wallet id, may be null
     * @param mintUrl the mint URL, may be null
     * @param amount the amount in the unit's smallest denomination, may be null
     * @param unit the currency unit, may be null
     */
    public static void addWalletAttributes(Span span, String walletId, String mintUrl, Long amount, String unit) {
        if (span == null) {
            return;
        }
        if (walletId != null) {
            span.setAttribute("wallet.id", walletId);
        }
        if (mintUrl != null) {
            span.setAttribute("wallet.mint_url", mintUrl);
        }
        if (amount != null) {
            // Unboxing selects the long overload, so the attribute is recorded as a number rather
            // than text.
            span.setAttribute("wallet.amount", amount.longValue());
        }
        if (unit != null) {
            span.setAttribute("wallet.unit", unit);
        }
    }
}
