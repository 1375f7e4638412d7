package xyz.lanlevio.wallet.storage.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.core.state.WalletStateModule;

/**
 * File-based implementation of WalletStorage.
 * <p>
 * Stores wallet state as JSON files on the filesystem. Each wallet's state
 * is stored in a separate file named {@code wallet-state-{walletId}.json},
 * with unsafe characters in the wallet id replaced by underscores.
 * </p>
 * <p>
 * The storage directory is configurable, defaulting to the wallet's home
 * directory (see {@link StoragePaths#walletHome()}).
 * </p>
 *
 * @see WalletStorage
 * @see StoragePaths
 */
public class FileWalletStorage implements WalletStorage {

    /**
     * Log messages use key=value pairs so they can be parsed mechanically.
     */
    private static final Logger log = LoggerFactory.getLogger(FileWalletStorage.class);

    private final Path storageDir;
    private final ObjectMapper objectMapper;

    /**
     * Creates a new FileWalletStorage using the default storage directory.
     */
    public FileWalletStorage() {
        this(StoragePaths.walletHome());
    }

    /**
     * Creates a new FileWalletStorage using a custom storage directory.
     *
     * @param storageDir the directory to store wallet state files
     */
    public FileWalletStorage(Path storageDir) {
        this.storageDir = storageDir;
        this.objectMapper = new ObjectMapper();
        // JavaTimeModule for java.time serialization
        objectMapper.registerModule(new JavaTimeModule());
        // WalletStateModule for wallet state serialization
        objectMapper.registerModule(new WalletStateModule());
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Dates are written as ISO text instead of numeric timestamps, keeping the files readable.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        try {
            // A directory that already exists is accepted; failure to create it fails
            // construction, not a later call.
            Files.createDirectories(storageDir);
            log.debug("file_wallet_storage initialized storage_dir={}", storageDir);
        } catch (IOException e) {
            throw new StorageException("Failed to create storage directory: " + storageDir, e);
        }
    }

    @Override
    public Optional<WalletState> load(String walletId) {
        Path stateFile = getStateFile(walletId);

        if (!Files.exists(stateFile)) {
            log.info("file_wallet_storage load_empty wallet_id={} file={}", walletId, stateFile);
            return Optional.empty();
        }

        try {
            // An unreadable or malformed file throws instead of returning empty, so corruption is
            // not mistaken for a missing wallet.
            WalletState state = objectMapper.readValue(stateFile.toFile(), WalletState.class);
            log.info("file_wallet_storage load_success wallet_id={} file={} vouchers={} tokens={}",
                walletId, stateFile, state.vouchers().size(), state.tokens().size());
            return Optional.of(state);
        } catch (IOException e) {
            log.error("file_wallet_storage load_failed wallet_id={} file={} error={}",
                walletId, stateFile, e.getMessage(), e);
            throw new StorageException("Failed to load wallet state from: " + stateFile, e);
        }
    }

    @Override
    public void save(String walletId, WalletState state) {
        Path stateFile = getStateFile(walletId);
        // The temp file sits beside the target so the move stays on one filesystem, which
        // ATOMIC_MOVE needs.
        Path tempFile = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");

        try {
            // Write to temp file first for atomicity
            objectMapper.writeValue(tempFile.toFile(), state);

            // Atomic move into place
            Files.move(tempFile, stateFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

            log.info("file_wallet_storage save_success wallet_id={} file={} vouchers={} tokens={}",
                walletId, stateFile, state.vouchers().size(), state.tokens().size());
        } catch (IOException e) {
            log.error("file_wallet_storage save_failed wallet_id={} file={} error={}",
                walletId, stateFile, e.getMessage(), e);
            // Clean up temp file if it exists
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException cleanupError) {
                log.warn("file_wallet_storage temp_file_cleanup_failed file={}", tempFile);
            }
            throw new StorageException("Failed to save wallet state to: " + stateFile, e);
        }
    }

    @Override
    public boolean delete(String walletId) {
        Path stateFile = getStateFile(walletId);

        try {
            // A missing file returns false rather than throwing.
            boolean deleted = Files.deleteIfExists(stateFile);
            log.debug("file_wallet_storage delete wallet_id={} deleted={} file={}",
                walletId, deleted, stateFile);
            return deleted;
        } catch (IOException e) {
            log.error("file_wallet_storage delete_failed wallet_id={} file={} error={}",
                walletId, stateFile, e.getMessage(), e);
            throw new StorageException("Failed to delete wallet state: " + stateFile, e);
        }
    }

    @Override
    public boolean exists(String walletId) {
        Path stateFile = getStateFile(walletId);
        boolean exists = Files.exists(stateFile);
        log.debug("file_wallet_storage exists_check wallet_id={} exists={} file={}",
            walletId, exists, stateFile);
        return exists;
    }

    @Override
    public String getStorageInfo() {
        return "File[" + storageDir + "]";
    }

    /**
     * Gets the file path for a wallet's state file.
     *
     * @param walletId the wallet identifier
     * @return the path to the state file
     */
    private Path getStateFile(String walletId) {
        // Sanitize walletId for use in filename
        String safeFileName = walletId.replaceAll("[^a-zA-Z0-9-_]", "_");
        // Distinct ids can share a file name after sanitising; for example "a.b" and "a/b" both
        // map to wallet-state-a_b.json.
        return storageDir.resolve("wallet-state-" + safeFileName + ".json");
    }
}
