package xyz.lanlevio.wallet.core.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import xyz.lanlevio.wallet.core.StoragePaths;

/**
 * Handles persistence of {@link EncryptionService} metadata on disk.
 * <p>
 * This component is intentionally side‑effect free aside from file I/O and
 * is responsible solely for loading/saving the encryption metadata file
 * resolved by {@link StoragePaths#encMetaFile()}.
 */
public class EncryptionMetadataRepository {

    /**
     * Serializable encryption metadata container.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * EncryptionMetadata metadata = new EncryptionMetadata(
     *     true, "1", "pbkdf2", 200000, salt, dekIv, wrappedDek);
     * repository.save(metadata);
     * }</pre>
     *
     * @param enabled whether wallet-local envelope encryption is enabled
     * @param version encryption metadata version marker
     * @param kdf active key-derivation function identifier
     * @param kdfIter configured KDF cost/iteration value
     * @param salt passphrase-derivation salt
     * @param dekIv IV used for DEK wrapping
     * @param dekCt wrapped DEK ciphertext
     */
    public record EncryptionMetadata(boolean enabled, String version, String kdf, int kdfIter, byte[] salt, byte[] dekIv, byte[] dekCt) {}

    /**
     * Loads encryption metadata from the standard location.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * EncryptionMetadataRepository repository = new EncryptionMetadataRepository();
     * var metadata = repository.load();
     * boolean enabled = metadata.enabled();
     * }</pre>
     *
     * @return metadata or a disabled/empty instance if none exist yet
     */
    public EncryptionMetadata load() {
        try {
            if (!Files.exists(StoragePaths.encMetaFile())) {
                // A missing file reads as encryption disabled with every field empty;
                // EncryptionService treats a zero iteration count and null KDF as "use its
                // defaults".
                return new EncryptionMetadata(false, null, null, 0, null, null, null);
            }
            Properties p = new Properties();
            try (FileInputStream is = new FileInputStream(StoragePaths.encMetaFile().toFile())) {
                p.load(is);
            }
            // Absent keys fall back to disabled and zero iterations, so a partial file still loads
            // instead of failing on the parse.
            boolean enabled = Boolean.parseBoolean(p.getProperty("enc.enabled", "false"));
            String version = p.getProperty("enc.version");
            String kdf = p.getProperty("kdf");
            int iter = Integer.parseInt(p.getProperty("kdf.iter", "0"));
            // Absent byte fields come back null rather than empty arrays, mirroring how save omits
            // null fields.
            byte[] salt = b64d(p.getProperty("kdf.salt"));
            byte[] dekIv = b64d(p.getProperty("dek.iv"));
            byte[] dekCt = b64d(p.getProperty("dek.ct"));
            return new EncryptionMetadata(enabled, version, kdf, iter, salt, dekIv, dekCt);
        } catch (Exception e) {
            // Any I/O, number-format or Base64 error surfaces as one unchecked exception with the
            // cause attached.
            throw new RuntimeException("Failed to load encryption metadata", e);
        }
    }

    /**
     * Persists encryption metadata to the standard location.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * EncryptionMetadata metadata = new EncryptionMetadata(
     *     true, "1", "pbkdf2", 200000, salt, dekIv, wrappedDek);
     * repository.save(metadata);
     * }</pre>
     *
     * @param metadata metadata instance to persist
     */
    public void save(EncryptionMetadata metadata) {
        try {
            Properties p = new Properties();
            p.setProperty("enc.enabled", Boolean.toString(metadata.enabled()));
            // Null fields are left out of the file entirely, because Properties rejects null
            // values; load reads the missing key back as null.
            if (metadata.version() != null) p.setProperty("enc.version", metadata.version());
            if (metadata.kdf() != null) p.setProperty("kdf", metadata.kdf());
            // The iteration count is always written, even when it is zero.
            p.setProperty("kdf.iter", Integer.toString(metadata.kdfIter()));
            if (metadata.salt() != null) p.setProperty("kdf.salt", b64(metadata.salt()));
            if (metadata.dekIv() != null) p.setProperty("dek.iv", b64(metadata.dekIv()));
            if (metadata.dekCt() != null) p.setProperty("dek.ct", b64(metadata.dekCt()));
            // The parent directories must exist before the output stream opens, otherwise the
            // write fails on a fresh install.
            StoragePaths.ensureDirs();
            // The file is truncated and rewritten in place, so a failure partway can leave it
            // incomplete.
            try (FileOutputStream os = new FileOutputStream(StoragePaths.encMetaFile().toFile())) {
                p.store(os, "encryption metadata");
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to store encryption metadata", e);
        }
    }

    /**
     * Encodes the supplied bytes using Base64 (convenience helper).
     *
     * @param b bytes to encode
     * @return Base64 string
     */
    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /**
     * Decodes a Base64 string to bytes.
     *
     * @param s Base64 string (nullable)
     * @return decoded bytes or {@code null} when input is {@code null}
     */
    private static byte[] b64d(String s) { return s == null ? null : Base64.getDecoder().decode(s); }
}
