package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/**
 * Signals an inbound chunked DM that cannot be reassembled or decoded: inconsistent or unsupported
 * chunk metadata, missing or duplicate chunks, size limits, or a failed integrity check.
 */
public class ChunkedDmProcessingException extends RuntimeException {
    /**
     * Short reason code such as {@code invalid_metadata}, {@code hash_mismatch} or
     * {@code size_limit_exceeded}, kept apart from the human-readable message.
     */
    private final String reason;

    /**
     * The reason is stored exactly as given and never checked, so callers that branch on getReason
     * must pass one of the agreed codes and not free text.
     */
    public ChunkedDmProcessingException(String reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ChunkedDmProcessingException(String reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
