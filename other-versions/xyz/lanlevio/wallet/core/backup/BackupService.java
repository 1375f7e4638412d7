package xyz.lanlevio.wallet.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.crypto.AesMnemonicEncryption;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.core.state.WalletStateJsonCodec;

/**
 * Service for creating wallet backups.
 *
 * <p>Creates backup files containing the complete wallet state, either encrypted with a
 * passphrase or as plain JSON.</p>
 */
@Slf4j
public class BackupService {

    /**
     * Configured by the codec so backups use the same JSON shape the wallet state codec produces.
     */
    private final ObjectMapper objectMapper;

    public BackupService() {
        this.objectMapper = WalletStateJsonCodec.newObjectMapper();
    }

    /**
     * Lets callers supply their own mapper; a null mapper fails here rather than at the first
     * backup.
     */
    public BackupService(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    /**
     * Create and save a backup of the wallet.
     *
     * <p>Unless {@code json} is true, the backup file is encrypted using the provided passphrase.</p>
     *
     * <p><strong>File Overwrite:</strong> If the output file already exists, it will be overwritten.</p>
     *
     * @param walletState Wallet state to backup
     * @param outputFile Output file path (must not be null, parent directory must exist)
     * @param passphrase Passphrase for encryption (must not be null/empty unless json=true)
     * @param json If true, save as unencrypted JSON; if false, save as encrypted
     * @return Backup result
     * @throws NullPointerException if walletState or outputFile is null
     * @throws BackupException if backup creation fails
     */
    public BackupResult createBackup(WalletState walletState, File outputFile, String passphrase, boolean json) throws BackupException {
        Objects.requireNonNull(walletState, "walletState");
        Objects.requireNonNull(outputFile, "outputFile");

        // Logged before validation, so a start entry appears even for calls that later fail.
        log.info("backup_creation_started output={} encrypted={}",
                outputFile.getAbsolutePath(), !json);

        try {
            // Validate output file
            validateOutputFile(outputFile);

            // Serialize wallet state to JSON
            String jsonBackup = serializeWalletState(walletState);

            String backupContent;
            boolean encrypted;

            if (json) {
                // Save as plain JSON
                backupContent = jsonBackup;
                encrypted = false;
            } else {
                // Encrypt backup
                backupContent = encryptBackup(jsonBackup, passphrase);
                encrypted = true;
            }

            // Write to file
            writeBackupToFile(backupContent, outputFile);

            // The size is read back from the file after writing, so it reports bytes on disk, not
            // characters of content.
            BackupResult result = new BackupResult(
                outputFile,
                outputFile.length(),
                encrypted,
                walletState.isDeterministic(),
                walletState.tokens().size(),
                walletState.vouchers().size(),
                walletState.history().size()
            );

            log.info("backup_creation_completed output={} size={} encrypted={}",
                    outputFile.getAbsolutePath(), outputFile.length(), encrypted);

            return result;

        } catch (BackupException e) {
            // Already a BackupException, so it is rethrown unchanged to keep its suggestion text.
            log.error("backup_creation_failed error={}", e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("backup_creation_failed error={}", e.getMessage(), e);
            // Any other failure, including runtime errors from the state accessors, is wrapped so
            // callers handle one checked type.
            throw new BackupException("Failed to create backup: " + e.getMessage(), e);
        }
    }

    private void validateOutputFile(File outputFile) throws BackupException {
        File parentDir = outputFile.getParentFile();
        // A bare file name has no parent; that case passes and resolves against the working
        // directory.
        if (parentDir != null && !parentDir.exists()) {
            throw new BackupException(
                "Parent directory does not exist: " + parentDir.getAbsolutePath() +
                ". Suggestion: Create the directory first or use a different path"
            );
        }

        // Overwriting is allowed by design; this only leaves a trace in the log.
        if (outputFile.exists()) {
            log.warn("backup_file_exists_will_overwrite path={}", outputFile.getAbsolutePath());
        }
    }

    private String serializeWalletState(WalletState walletState) throws BackupException {
        try {
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(walletState);
            // Counts characters, not UTF-8 bytes, so non-ASCII content makes this smaller than the
            // written size.
            log.debug("wallet_state_serialized size_bytes={}", json.length());
            return json;
        } catch (IOException e) {
            throw new BackupException("Failed to serialize wallet state: " + e.getMessage(), e);
        }
    }

    private String encryptBackup(String jsonBackup, String passphrase) throws BackupException {
        // Checked here, after serialization, so plain JSON backups never need a passphrase.
        if (passphrase == null || passphrase.isEmpty()) {
            throw new BackupException(
                "Passphrase required for encrypted backup. " +
                "Suggestion: Provide a strong passphrase using --passphrase"
            );
        }

        try {
            String encryptedBackup = AesMnemonicEncryption.encrypt(jsonBackup, passphrase);
            log.debug("backup_encrypted original_size={} encrypted_size={}",
                    jsonBackup.length(), encryptedBackup.length());
            return encryptedBackup;
        } catch (Exception e) {
            throw new BackupException("Failed to encrypt backup: " + e.getMessage(), e);
        }
    }

    private void writeBackupToFile(String content, File outputFile) throws BackupException {
        try {
            Path outputPath = outputFile.toPath();
            // CREATE with TRUNCATE_EXISTING replaces any older, longer backup completely instead
            // of leaving its tail behind.
            Files.writeString(outputPath, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
            log.debug("backup_written_to_file path={} size={}",
                    outputFile.getAbsolutePath(), outputFile.length());
        } catch (IOException e) {
            throw new BackupException("Failed to write backup file: " + e.getMessage(), e);
        }
    }

    /**
     * Result of backup creation operation.
     */
    public static class BackupResult {
        private final File outputFile;
        private final long fileSize;
        private final boolean encrypted;
        private final boolean deterministicWallet;
        private final int tokenCount;
        private final int voucherCount;
        private final int historyCount;

        public BackupResult(File outputFile, long fileSize, boolean encrypted,
                          boolean deterministicWallet, int tokenCount, int voucherCount, int historyCount) {
            this.outputFile = outputFile;
            this.fileSize = fileSize;
            this.encrypted = encrypted;
            this.deterministicWallet = deterministicWallet;
            this.tokenCount = tokenCount;
            this.voucherCount = voucherCount;
            this.historyCount = historyCount;
        }

        public File getOutputFile() { return outputFile; }
        public long getFileSize() { return fileSize; }
        public boolean isEncrypted() { return encrypted; }
        public boolean isDeterministicWallet() { return deterministicWallet; }
        public int getTokenCount() { return tokenCount; }
        public int getVoucherCount() { return voucherCount; }
        public int getHistoryCount() { return historyCount; }
    }

    /**
     * Exception thrown when backup creation fails.
     */
    public static class BackupException extends Exception {
        public BackupException(String message) {
            super(message);
        }

        public BackupException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
