package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;

/**
 * Result of reassembling chunked content.
 *
 * @param content             The reassembled (and decompressed if necessary) content
 * @param chunkCount          Number of chunks that were reassembled
 * @param compressedSize      Size of compressed content in bytes (0 if not compressed)
 * @param decompressedSize    Size of decompressed content in bytes
 * @param latestChunkTimestamp Timestamp of the most recent chunk
 */
public record ReassembledContent(
        String content,
        int chunkCount,
        long compressedSize,
        long decompressedSize,
        Instant latestChunkTimestamp
) {
    /**
     * Creates result for uncompressed content.
     */
    public static ReassembledContent uncompressed(String content, int chunkCount, Instant timestamp) {
        // decompressedSize counts UTF-16 chars from String.length(), not encoded bytes;
        // compressedSize is 0, which marks the content as uncompressed.
        return new ReassembledContent(content, chunkCount, 0, content.length(), timestamp);
    }

    /**
     * Creates result for compressed content.
     */
    public static ReassembledContent compressed(
            String content,
            int chunkCount,
            long compressedSize,
            Instant timestamp
    ) {
        // A compressedSize of 0 here makes wasCompressed() return false, so callers should pass
        // the real positive size.
        return new ReassembledContent(content, chunkCount, compressedSize, content.length(), timestamp);
    }

    /**
     * Checks if this content was compressed.
     */
    public boolean wasCompressed() {
        // Relies on uncompressed() storing 0 for compressedSize; any positive value counts as
        // compressed.
        return compressedSize > 0;
    }

    /**
     * Gets the compression ratio (compressed/decompressed).
     * Returns 1.0 if content was not compressed.
     */
    public double compressionRatio() {
        // Guards against division by zero for empty content and reports 1.0 for uncompressed
        // content.
        if (compressedSize == 0 || decompressedSize == 0) {
            return 1.0;
        }
        // For example, 300 compressed over 1200 decompressed gives 0.25; values below 1.0 mean the
        // data shrank.
        return (double) compressedSize / decompressedSize;
    }
}
