/*
 * Builds the mint error for a quote whose Lightning invoice is unpaid, handing a formatted
 * message, the mint URL, a quoteId and unit context map, and the cause to MintApiException.
 */
package xyz.lanlevio.wallet.core.api;

import java.util.Map;

/**
 * Exception raised when the mint rejects a minting attempt because the Lightning invoice was not paid.
 */
public final class MintInvoiceNotPaidException extends MintApiException {

    private static final String SUGGESTION = "Wait for the Lightning invoice to settle, then retry the mint command or request a new quote";

    public MintInvoiceNotPaidException(String mintUrl,
                                       String quoteId,
                                       String unit,
                                       String reason,
                                       Throwable cause) {
        // Map.of rejects null values, so a null quoteId or unit throws NullPointerException here.
        super(formatMessage(quoteId, reason), mintUrl, Map.of(
            "quoteId", quoteId,
            "unit", unit
        ), cause);
    }

    private static String formatMessage(String quoteId, String reason) {
        // A null or blank reason falls back to this default sentence.
        String detail = (reason == null || reason.isBlank()) ? "Mint reported that the Lightning invoice is not paid yet" : reason;
        // For example, quoteId=q1 and reason "expired" give "Mint refused to mint tokens for
        // quoteId=q1. expired. Suggestion: …".
        return String.format("Mint refused to mint tokens for quoteId=%s. %s. Suggestion: %s", quoteId, detail, SUGGESTION);
    }
}
