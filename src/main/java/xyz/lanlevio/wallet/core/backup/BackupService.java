package xyz.lanlevio.wallet.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.crypto.AesMnemonicEncryption;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.core.state.WalletStateJsonCodec;

/**
 * Service for creating wallet state backups.
 *
 * <p>Writes the wallet state as pretty-printed JSON, optionally encrypted with a passphrase.
 *
 * <p>Security: Backups contain sensitive wallet data.
 * Always use encryption in production.
 */
@Slf4j
public class BackupService {

    private final ObjectMapper objectMapper;

    /**
     * Creates a backup service with default settings.
     */
    public BackupService() {
        this.objectMapper = WalletStateJsonCodec.newObjectMapper();
    }

    /**
     * Creates a backup service with custom ObjectMapper.
     *
     * @param objectMapper Jackson ObjectMapper for JSON serialization
     */
    public BackupService(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    /**
     * Creates a backup of wallet state and writes to file.
     *
     * @param walletState Current wallet state to backup
     * @param outputFile Output file path
     * @param passphrase Optional passphrase for encryption (required for encrypted backups)
     * @param json If true, output plain JSON; if false, encrypt with passphrase
     * @return Backup result with file details
     * @throws BackupException if backup fails
     */
    public BackupResult createBackup(
            WalletState walletState,
            File outputFile,
            String passphrase,
            boolean json
    ) throws BackupException {
        // These checks sit outside the try block, so a null argument surfaces as a
        // NullPointerException rather than being wrapped in a BackupException.
        Objects.requireNonNull(walletState, "walletState");
        Objects.requireNonNull(outputFile, "outputFile");

        // The encrypted flag logged here is the inverse of the json parameter: json=true means a
        // plaintext file.
        log.info("backup_creation_started output={} encrypted={}",
                outputFile.getAbsolutePath(), !json);

        // Validation, serialization, encryption and writing run in this order, so a missing parent
        // directory, a serialization error or an absent passphrase fails before anything touches
        // the output file.
        try {
            // Validate output file
            validateOutputFile(outputFile);

            // Serialize wallet state to JSON
            String jsonBackup = serializeWalletState(walletState);

            // Encrypt if requested
            String backupContent;
            // The encrypted flag is derived from the branch taken rather than from the content, so
            // the result reports exactly what was requested.
            boolean encrypted;
            // With json=true the passphrase is ignored entirely, even if one is supplied.
            if (json) {
                backupContent = jsonBackup;
                encrypted = false;
            } else {
                // encryptBackup rejects a null or empty passphrase, so the encrypted path cannot
                // silently fall back to plaintext.
                backupContent = encryptBackup(jsonBackup, passphrase);
                encrypted = true;
            }

            // Write to file
            writeBackupToFile(backupContent, outputFile);

            // Build result
            BackupResult result = new BackupResult(
                    outputFile,
                    outputFile.length(),
                    encrypted,
                    walletState.isDeterministic(),
                    walletState.tokens().size(),
                    walletState.vouchers().size(),
                    walletState.history().size()
            );

            // The size is read from the file system after the write. It is the encoded byte length
            // on disk, which can differ from the string length for non-ASCII content.
            log.info("backup_creation_completed output={} size={} encrypted={}",
                    outputFile.getAbsolutePath(), outputFile.length(), encrypted);

            return result;

        } catch (BackupException e) {
            // BackupException is rethrown as is, so messages from the helper methods are not
            // wrapped a second time with the generic prefix.
            log.error("backup_creation_failed error={}", e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            // Anything else, including runtime exceptions from the state accessors or the file
            // length, is wrapped so callers only need to handle BackupException.
            log.error("backup_creation_failed error={}", e.getMessage(), e);
            throw new BackupException("Failed to create backup: " + e.getMessage(), e);
        }
    }

    /**
     * Validates output file path.
     *
     * @param outputFile Output file
     * @throws BackupException if validation fails
     */
    private void validateOutputFile(File outputFile) throws BackupException {
        // Check parent directory exists
        File parentDir = outputFile.getParentFile();
        // A null parent means a bare file name, which resolves against the working directory and
        // is accepted without any check. Only an existing parent directory is required; it is
        // never created here.
        if (parentDir != null && !parentDir.exists()) {
            throw new BackupException(
                    "Parent directory does not exist: " + parentDir.getAbsolutePath() +
                    ". Suggestion: Create the directory first or use a different path"
            );
        }

        // Warn if file exists (will overwrite)
        if (outputFile.exists()) {
            // Overwriting is allowed and only logged. The write below truncates the existing file,
            // so earlier content is lost.
            log.warn("backup_file_exists_will_overwrite path={}", outputFile.getAbsolutePath());
        }
    }

    /**
     * Serializes wallet state to JSON string.
     *
     * @param walletState Wallet state
     * @return JSON string
     * @throws BackupException if serialization fails
     */
    private String serializeWalletState(WalletState walletState) throws BackupException {
        try {
            // Pretty-print for human readability
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(walletState);

            // This logs the character count of the JSON string, not its encoded byte size.
            log.debug("wallet_state_serialized size_bytes={}", json.length());

            return json;
        } catch (IOException e) {
            throw new BackupException("Failed to serialize wallet state: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts backup JSON with the given passphrase.
     *
     * @param jsonBackup Plain JSON backup
     * @param passphrase Passphrase for encryption
     * @return Encrypted backup
     * @throws BackupException if encryption fails
     */
    private String encryptBackup(String jsonBackup, String passphrase) throws BackupException {
        // An empty passphrase is treated the same as a missing one, so encryption always receives
        // at least one character.
        if (passphrase == null || passphrase.isEmpty()) {
            throw new BackupException(
                    "Passphrase required for encrypted backup. " +
                    "Suggestion: Provide a strong passphrase using --passphrase"
            );
        }

        // Any failure from the cipher, checked or unchecked, is reported as a BackupException
        // carrying the original cause.
        try {
            String encryptedBackup = AesMnemonicEncryption.encrypt(jsonBackup, passphrase);

            log.debug("backup_encrypted original_size={} encrypted_size={}",
                    jsonBackup.length(), encryptedBackup.length());

            return encryptedBackup;
        } catch (Exception e) {
            throw new BackupException("Failed to encrypt backup: " + e.getMessage(), e);
        }
    }

    /**
     * Writes backup content to file.
     *
     * @param content Backup content (encrypted or plain)
     * @param outputFile Output file
     * @throws BackupException if write fails
     */
    private void writeBackupToFile(String content, File outputFile) throws BackupException {
        try {
            // CREATE together with TRUNCATE_EXISTING replaces a longer previous file completely,
            // so no tail of old content survives. UTF-8 is fixed, so readers must decode with the
            // same charset.
            Files.writeString(
                    outputFile.toPath(),
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );

            log.debug("backup_written_to_file path={} size={}", outputFile.getAbsolutePath(), outputFile.length());
        } catch (IOException e) {
            throw new BackupException("Failed to write backup file: " + e.getMessage(), e);
        }
    }

    /**
     * Result of backup creation.
     */
    public static class BackupResult {
        /**
         * This is an immutable snapshot of what was written. The counts come from the wallet state
         * at serialization time, not from re-reading the file.
         */
        private final File outputFile;
        private final long fileSize;
        private final boolean encrypted;
        private final boolean deterministicWallet;
        private final int tokenCount;
        private final int voucherCount;
        private final int historyCount;

        public BackupResult(
                File outputFile,
                long fileSize,
                boolean encrypted,
                boolean deterministicWallet,
                int tokenCount,
                int voucherCount,
                int historyCount
        ) {
            this.outputFile = outputFile;
            this.fileSize = fileSize;
            this.encrypted = encrypted;
            this.deterministicWallet = deterministicWallet;
            this.tokenCount = tokenCount;
            this.voucherCount = voucherCount;
            this.historyCount = historyCount;
        }

        public File getOutputFile() {
            return outputFile;
        }

        public long getFileSize() {
            return fileSize;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        public boolean isDeterministicWallet() {
            return deterministicWallet;
        }

        public int getTokenCount() {
            return tokenCount;
        }

        public int getVoucherCount() {
            return voucherCount;
        }

        public int getHistoryCount() {
            return historyCount;
        }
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
