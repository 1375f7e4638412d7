package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Tracks voucher backup metadata for a wallet profile.
 * <p>
 * This record stores information about voucher backups and restores to help
 * users understand when vouchers were last backed up and restored, how many
 * backups have been made and how many vouchers the last backup held.
 * </p>
 */
public record VoucherBackupState(
    @JsonProperty("last_backup_at") Instant lastBackupAt,
    @JsonProperty("last_restore_at") Instant lastRestoreAt,
    @JsonProperty("backup_count") Integer backupCount,
    @JsonProperty("voucher_count") Integer voucherCount
) {
    /**
     * Replaces missing counts with zero.
     */
    public VoucherBackupState {
        // Defensive defaults
        backupCount = backupCount == null ? 0 : backupCount;
        // Null counts, as from JSON lacking these fields, become 0. This lets withBackup add to
        // backupCount without unboxing null.
        voucherCount = voucherCount == null ? 0 : voucherCount;
    }

    /**
     * Creates an empty VoucherBackupState with no backups.
     */
    public VoucherBackupState() {
        // Both timestamps are null, so hasBackup and hasRestore return false.
        this(null, null, 0, 0);
    }

    /**
     * Creates a new backup state with updated backup information.
     *
     * @param voucherCount current number of vouchers
     * @return new backup state with updated values
     */
    public VoucherBackupState withBackup(int voucherCount) {
        // Stamps the current time, raises the backup count by one (2 becomes 3) and replaces the
        // voucher count. The restore time is kept.
        return new VoucherBackupState(
            Instant.now(),
            this.lastRestoreAt,
            this.backupCount + 1,
            voucherCount
        );
    }

    /**
     * Creates a new backup state with updated restore information.
     *
     * @return new backup state with updated restore timestamp
     */
    public VoucherBackupState withRestore() {
        // Only the restore time changes. Both counts stay as they were.
        return new VoucherBackupState(
            this.lastBackupAt,
            Instant.now(),
            this.backupCount,
            this.voucherCount
        );
    }

    /**
     * Checks if vouchers have been backed up.
     *
     * @return true if at least one backup exists
     */
    public boolean hasBackup() {
        return lastBackupAt != null;
    }

    /**
     * Checks if vouchers have been restored.
     *
     * @return true if at least one restore exists
     */
    public boolean hasRestore() {
        return lastRestoreAt != null;
    }
}
