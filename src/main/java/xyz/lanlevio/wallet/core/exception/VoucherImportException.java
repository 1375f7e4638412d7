package xyz.lanlevio.wallet.core.exception;

/**
 * Thrown when a voucher cannot be imported into the wallet state.
 * <p>
 * Preserves the original exception as cause for debugging.
 */
public final class VoucherImportException extends WalletOperationException {

    /**
     * One error code covers every import failure.
     */
    public static final String ERROR_CODE = "VOUCHER_IMPORT_FAILED";

    private static final String DEFAULT_STORAGE_SUGGESTION =
        "Check available disk space and file permissions, then retry the import.";

    /**
     * Every instance is retryable, because the constructor passes true for all of them.
     */
    private VoucherImportException(String userMessage, String suggestion, Throwable cause) {
        // Storage failures may be transient, so the import can be retried.
        super(ERROR_CODE, true, userMessage, suggestion, cause);
    }

    /**
     * Factory method for a failure to load or save the wallet state during import.
     *
     * @param voucherId the voucher being imported
     * @param cause the underlying error
     * @return a new VoucherImportException
     */
    public static VoucherImportException forStorageFailure(String voucherId, Throwable cause) {
        // The message names the voucher id but not the cause's message. The cause is kept only as
        // the exception cause.
        return new VoucherImportException(
            "Failed to store imported voucher " + voucherId,
            DEFAULT_STORAGE_SUGGESTION,
            cause
        );
    }
}
