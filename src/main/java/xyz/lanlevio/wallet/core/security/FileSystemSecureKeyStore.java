package xyz.lanlevio.wallet.core.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem-backed implementation of {@link SecureKeyStore}.
 *
 * <p><strong>WARNING: THIS IS NOT PRODUCTION-READY SECURITY!</strong>
 * <p>This implementation stores secrets as <strong>PLAINTEXT (Base64-encoded)</strong>
 * files in the wallet home directory. It provides <strong>NO ENCRYPTION</strong>.
 *
 * <h3>Security Issues</h3>
 * <ul>
 *   <li>❌ NO encryption - keys stored in plaintext Base64</li>
 *   <li>❌ Files readable by same user account</li>
 *   <li>❌ Files readable by root/administrator</li>
 *   <li>❌ File system backups will contain key material in plaintext</li>
 *   <li>❌ No tamper detection</li>
 *   <li>❌ Base64 encoding provides minimal obfuscation (not encryption)</li>
 * </ul>
 *
 * <h3>Recommendation</h3>
 * <p><strong>DO NOT USE IN PRODUCTION</strong> except in controlled scenarios (e.g., CI/CD,
 * development). Prefer a platform keystore.
 *
 * @see SecureKeyStore
 */
class FileSystemSecureKeyStore implements SecureKeyStore {
    /**
     * Keystore that writes each alias to a Base64 text file with no encryption.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemSecureKeyStore.class);
    private final Path walletHome;

    /**
     * Creates a new filesystem-based keystore using the specified directory.
     *
     * @param walletHome the directory to store key files
     */
    FileSystemSecureKeyStore(Path walletHome) {
        this.walletHome = walletHome;

        // CRITICAL SECURITY WARNING
        LOGGER.warn("filesystem_keystore initialized " +
                "wallet_home={} " +
                "security_warning=keys_stored_without_encryption " +
                "recommendation=use_platform_keystore_in_production",
                walletHome);
    }

    @Override
    public Optional<byte[]> load(String alias) {
        Path file = fileFor(alias);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            // Surrounding whitespace is trimmed, and an empty file reads the same as a missing
            // one.
            String data = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (data.isEmpty()) {
                return Optional.empty();
            }
            // Content that is not Base64 throws IllegalArgumentException, which the IOException
            // handler does not catch.
            return Optional.of(Base64.getDecoder().decode(data));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read secret from filesystem store", e);
        }
    }

    @Override
    public void store(String alias, byte[] value) {
        Path file = fileFor(alias);
        try {
            Files.createDirectories(walletHome);
            // The whole file is overwritten, and on POSIX systems only the owner may read or write it.
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
                if (Files.exists(file)) {
                    Files.setPosixFilePermissions(file, ownerOnly);
                } else {
                    Files.createFile(file, PosixFilePermissions.asFileAttribute(ownerOnly));
                }
            }
            Files.writeString(file, Base64.getEncoder().encodeToString(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write secret to filesystem store", e);
        }
    }

    private Path fileFor(String alias) {
        // Every character outside [A-Za-z0-9_-] becomes '_', so "a.b" and "a/b" both map to
        // a_b.key and share one file.
        String sanitized = alias.replaceAll("[^a-zA-Z0-9_-]", "_");
        return walletHome.resolve(sanitized + ".key");
    }
}
