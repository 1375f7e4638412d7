package xyz.lanlevio.wallet.core.nostr.ports;

/**
 * Metadata extracted from a chunk event's tags.
 *
 * <p>Contains information about a chunk's position in the sequence and
 * the identifier used to group chunks (d-tag prefix).
 *
 * @param index          Zero-indexed position of this chunk
 * @param total          Total number of chunks in sequence
 * @param dTagPrefix     Common prefix of d-tag identifier (e.g., "backup1763152219041")
 * @param compressed     Whether content is Base64-encoded compressed data
 * @param version        Version identifier (e.g., "1" for first compression version)
 */
public record ChunkMetadata(
        int index,
        int total,
        String dTagPrefix,
        boolean compressed,
        String version
) {
    /**
     * Creates metadata for an uncompressed chunk.
     */
    public static ChunkMetadata of(int index, int total, String dTagPrefix) {
        // The version is always "1" here; only the compressed flag differs from compressed().
        return new ChunkMetadata(index, total, dTagPrefix, false, "1");
    }

    /**
     * Creates metadata for a compressed chunk.
     */
    public static ChunkMetadata compressed(int index, int total, String dTagPrefix) {
        // Same as of() except compressed is true, so readers know to Base64-decode and inflate the
        // content.
        return new ChunkMetadata(index, total, dTagPrefix, true, "1");
    }

    /**
     * Checks if this is the first chunk in the sequence.
     */
    public boolean isFirst() {
        return index == 0;
    }

    /**
     * Checks if this is the last chunk in the sequence.
     */
    public boolean isLast() {
        // No range check on total, so a total of 0 makes index -1 the last; callers must validate
        // index < total separately.
        return index == total - 1;
    }
}
