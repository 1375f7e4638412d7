package xyz.lanlevio.wallet.core.api;

import xyz.lanlevio.wallet.core.util.SecretLogRef;

/**
 * Log-safe references to mint quote ids.
 *
 * <p>A quote id is a bearer handle: whoever knows it can ask the mint for the quote's
 * ecash once paid, so log lines carry a short, non-reversible reference instead
 * (see {@link SecretLogRef}).
 */
public final class QuoteRef {

    private QuoteRef() {
    }

    /** Reference for the quote id, stable within one process; never the id itself. */
    public static String of(String quoteId) {
        // Null and empty ids share one marker, so the log line still shows that no quote was set.
        if (quoteId == null || quoteId.isEmpty()) {
            return "(none)";
        }
        return "q:" + SecretLogRef.of(quoteId);
    }

    /**
     * Replaces every occurrence of the quote id in the text with its reference, so exception
     * messages that echo the id can be logged.
     */
    public static String redact(String text, String quoteId) {
        if (text == null || quoteId == null || quoteId.isEmpty()) {
            return text;
        }
        // Every match is replaced, including matches inside longer tokens.
        return text.replace(quoteId, of(quoteId));
    }
}
