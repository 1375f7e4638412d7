package xyz.lanlevio.wallet.core.exception;

/**
 * Thrown when backing up vouchers to Nostr, or restoring them, fails at one of its steps:
 * (de)serialisation, NIP-44 encryption or decryption, publishing or querying relays.
 * <p>
 * Preserves the original exception as cause for debugging.
 */
public final class VoucherBackupException extends WalletOperationException {

    /**
     * Every failure this class reports shares this one code. Callers tell the steps apart by the
     * message and the retryable flag.
     */
    public static final String ERROR_CODE = "VOUCHER_BACKUP_FAILED";

    /**
     * The constructor is private, so instances come only from the factory methods, and each of
     * them fixes the retryable flag for its step.
     */
    private VoucherBackupException(boolean retryable, String userMessage, String suggestion, Throwable cause) {
        super(ERROR_CODE, retryable, userMessage, suggestion, cause);
    }

    /**
     * Factory method for backup JSON that cannot be read back into vouchers.
     *
     * @param cause the parse error
     * @return a new non-retryable VoucherBackupException
     */
    public static VoucherBackupException forDeserializationFailure(Throwable cause) {
        // Not retryable, because reading the same payload again fails the same way. The cause's
        // message is copied into the user message.
        return new VoucherBackupException(false,
            "Failed to read voucher backup: " + cause.getMessage(),
            "The backup payload is not valid voucher JSON; check that it came from this wallet.",
            cause);
    }

    /**
     * Factory method for a backup payload that cannot be encrypted.
     *
     * @param cause the encryption error
     * @return a new non-retryable VoucherBackupException
     */
    public static VoucherBackupException forEncryptionFailure(Throwable cause) {
        return new VoucherBackupException(false,
            "Failed to encrypt voucher backup: " + cause.getMessage(),
            "Check the wallet's Nostr keys.",
            cause);
    }

    /**
     * Factory method for a backup payload that cannot be decrypted.
     *
     * @param cause the decryption error
     * @return a new non-retryable VoucherBackupException
     */
    public static VoucherBackupException forDecryptionFailure(Throwable cause) {
        return new VoucherBackupException(false,
            "Failed to decrypt voucher backup: " + cause.getMessage(),
            "Check that the backup was made with this wallet's Nostr key.",
            cause);
    }

    /**
     * Factory method for a backup that could not be published to relays.
     *
     * @param reason why publishing failed
     * @param retryable whether publishing again may succeed
     * @return a new VoucherBackupException without a cause
     */
    public static VoucherBackupException forPublishFailure(String reason, boolean retryable) {
        // Same as the three-argument form with a null cause.
        return forPublishFailure(reason, retryable, null);
    }

    /**
     * Factory method for a backup that could not be published to relays.
     *
     * @param reason why publishing failed
     * @param retryable whether publishing again may succeed
     * @param cause the underlying error, may be null
     * @return a new VoucherBackupException
     */
    public static VoucherBackupException forPublishFailure(String reason, boolean retryable, Throwable cause) {
        // Only publish failures let the caller choose the retryable flag. The message carries the
        // given reason, not the cause's message.
        return new VoucherBackupException(retryable,
            "Failed to publish voucher backup: " + reason,
            "Check relay connectivity and retry the backup.",
            cause);
    }

    /**
     * Factory method for a failed relay query for backups.
     *
     * @param ownerPublicKeyHex the owner whose backups were queried
     * @param cause the underlying error
     * @return a new retryable VoucherBackupException
     */
    public static VoucherBackupException forQueryFailure(String ownerPublicKeyHex, Throwable cause) {
        // Query failures are always retryable. The owner key appears in the user message as given.
        return new VoucherBackupException(true,
            "Failed to query voucher backups for " + ownerPublicKeyHex + ": " + cause.getMessage(),
            "Check relay connectivity and retry the restore.",
            cause);
    }
}
