package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;

/**
 * Result of chunk validation operation.
 *
 * @param valid          Whether the chunks form a complete, valid sequence
 * @param missingIndices Indices of missing chunks (empty if none)
 * @param duplicateIndices Indices of duplicate chunks (empty if none)
 * @param errorMessage   Error message if validation failed
 */
public record ChunkValidationResult(
        boolean valid,
        List<Integer> missingIndices,
        List<Integer> duplicateIndices,
        String errorMessage
) {
    /**
     * Creates a successful validation result.
     */
    public static ChunkValidationResult success() {
        // The error message is null on success, so callers must check valid before using it.
        return new ChunkValidationResult(true, List.of(), List.of(), null);
    }

    /**
     * Creates a failed result due to missing chunks.
     */
    public static ChunkValidationResult missingChunks(List<Integer> missing) {
        // The message embeds the list's toString, e.g. "Missing chunks at indices: [2, 5]".
        return new ChunkValidationResult(false, missing, List.of(),
                "Missing chunks at indices: " + missing);
    }

    /**
     * Creates a failed result due to duplicate chunks.
     */
    public static ChunkValidationResult duplicateChunks(List<Integer> duplicates) {
        return new ChunkValidationResult(false, List.of(), duplicates,
                "Duplicate chunks at indices: " + duplicates);
    }

    /**
     * Creates a failed result with multiple issues.
     */
    public static ChunkValidationResult invalid(List<Integer> missing, List<Integer> duplicates) {
        // Both lists are formatted as given, including when one is empty, e.g. "Missing chunks:
        // [1], Duplicate chunks: []".
        String msg = String.format("Missing chunks: %s, Duplicate chunks: %s", missing, duplicates);
        return new ChunkValidationResult(false, missing, duplicates, msg);
    }

    /**
     * Creates a failed result with a custom error message.
     */
    public static ChunkValidationResult error(String message) {
        // Both index lists are empty, so hasMissingChunks() and hasDuplicateChunks() return false
        // even though valid is false.
        return new ChunkValidationResult(false, List.of(), List.of(), message);
    }

    /**
     * Checks if there are any missing chunks.
     */
    public boolean hasMissingChunks() {
        // Throws NullPointerException if the record was built directly with a null list; the
        // factories always pass non-null lists.
        return !missingIndices.isEmpty();
    }

    /**
     * Checks if there are any duplicate chunks.
     */
    public boolean hasDuplicateChunks() {
        return !duplicateIndices.isEmpty();
    }
}
