package xyz.lanlevio.wallet.core.security;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction for storing sensitive key material (wallet private keys,
 * encrypted mnemonics, etc.) in a secure location.
 */
public interface SecureKeyStore {
    /**
     * Interface fields are implicitly public static final, so this one logger is shared by the
     * static factory and visible to every implementation.
     */
    Logger LOGGER = LoggerFactory.getLogger(SecureKeyStore.class);

    /**
     * Loads the secret stored under the provided alias if present.
     */
    Optional<byte[]> load(String alias);

    /**
     * Persists the secret for the supplied alias, replacing any existing entry.
     */
    void store(String alias, byte[] secret);

    /**
     * Creates a secure keystore implementation based on the current platform.
     * <p>
     * <b>Security Strategy:</b>
     * <ol>
     *   <li><b>Preferred:</b> Platform keystore when the {@code CASHU_KEYSTORE_PASSWORD}
     *       environment variable is set</li>
     *   <li><b>Fallback:</b> Filesystem storage with warning logged</li>
     * </ol>
     *
     * <p>Example usage:
     * <pre>{@code
     * export CASHU_KEYSTORE_PASSWORD=your-secure-password-here
     * }</pre>
     *
     * @param walletHome base directory used for filesystem-backed storage when
     * a platform keystore is unavailable.
     * @return secure key store instance.
     * @throws IllegalStateException if password is set but keystore initialization fails
     */
    static SecureKeyStore create(final Path walletHome) {
        final String keystorePassword = System.getenv("CASHU_KEYSTORE_PASSWORD");

        // A blank password counts as unset and leads to the filesystem fallback below.
        if (keystorePassword != null && !keystorePassword.isBlank()) {
            // Once a password is given, any failure here becomes an IllegalStateException. The
            // filesystem store is never used in its place.
            try {
                LOGGER.info("secure_keystore initializing_platform_keystore wallet_home={}", walletHome);
                return new PlatformSecureKeyStore(
                    walletHome,
                    keystorePassword.toCharArray()
                );
            } catch (final Exception ex) {
                // Fail-fast: Don't silently fallback to insecure storage
                throw new IllegalStateException(
                    "Failed to initialize platform secure keystore; " +
                    "refusing to fallback to filesystem storage",
                    ex
                );
            }
        }

        // Reached only when no usable password is set. The warning is logged on every call.
        LOGGER.warn(
            "secure_keystore fallback_to_filesystem wallet_home={} security_level=LOW " +
            "reason=no_platform_keystore_password impact=keys_stored_on_disk_with_basic_protection " +
            "recommendation=set_CASHU_KEYSTORE_PASSWORD_env_var",
            walletHome
        );
        return new FileSystemSecureKeyStore(walletHome);
    }
}
