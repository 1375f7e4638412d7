package xyz.lanlevio.wallet.core;

/**
 * Result of verifying a backup.
 *
 * @param total       total number of entries in the backup
 * @param encrypted   number of encrypted entries
 * @param plaintext   number of plaintext entries
 */
public record VerifySummary(int total, int encrypted, int plaintext) { }
