package xyz.lanlevio.wallet.core;

/**
 * Signals a compaction chunk merge whose outcome could not be resolved.
 */
public final class UnresolvedChunkMergeException extends IllegalStateException {

    /**
     * @param message operator-facing description
     * @param cause   the failure behind it
     */
    public UnresolvedChunkMergeException(String message, Throwable cause) {
        // The class extends IllegalStateException, so existing catch blocks for that type also
        // catch this exception.
        super(message, cause);
    }
}
