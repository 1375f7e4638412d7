package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/**
 * Signals that a direct message payload is too large to send as a single message.
 */
public class OversizeDirectMessageException extends RuntimeException {
    /**
     * Records who the message was for, its size in bytes and a short reason code separately from
     * the human-readable message, so callers can branch without parsing text.
     */
    private final String recipientPubkey;
    private final int payloadSizeBytes;
    private final String reason;

    public OversizeDirectMessageException(String recipientPubkey, int payloadSizeBytes, String reason, String message) {
        super(message);
        this.recipientPubkey = recipientPubkey;
        this.payloadSizeBytes = payloadSizeBytes;
        this.reason = reason;
    }

    public String getRecipientPubkey() {
        return recipientPubkey;
    }

    public int getPayloadSizeBytes() {
        return payloadSizeBytes;
    }

    public String getReason() {
        return reason;
    }
}
