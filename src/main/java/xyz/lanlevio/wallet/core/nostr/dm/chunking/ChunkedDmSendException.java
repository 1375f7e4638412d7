/*
 * Unchecked exception for a chunked send that stopped partway, carrying the transfer id and the
 * count of chunks published before the failure.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/**
 * Signals a chunked DM publish that failed before delivering every required fragment.
 */
public class ChunkedDmSendException extends RuntimeException {
    private final String transferId;
    private final int publishedChunks;

    public ChunkedDmSendException(String transferId, int publishedChunks, String message, Throwable cause) {
        super(message, cause);
        this.transferId = transferId;
        this.publishedChunks = publishedChunks;
    }

    public String getTransferId() {
        return transferId;
    }

    public int getPublishedChunks() {
        return publishedChunks;
    }
}
