/*
 * Keeps byte secrets under string aliases in a password-protected PKCS12 file, wallet-secrets.p12,
 * inside the wallet home directory. One in-memory KeyStore is opened on the first load or store
 * and then reused. If the file is missing, that first call creates the directory and an empty
 * file. Each store writes the whole keystore back to disk. Both public methods hold one lock, so
 * calls from several threads run one at a time, and the same password protects the file and every
 * entry.
 */
package xyz.lanlevio.wallet.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * JVM keystore backed implementation of {@link SecureKeyStore}.
 */
class PlatformSecureKeyStore implements SecureKeyStore {

    private final ReentrantLock lock = new ReentrantLock();
    private final Path walletHome;
    private final Path storePath;
    private final char[] password;

    private KeyStore keyStore;

    /**
     * Null or empty passwords are rejected, and the array is cloned so later changes to the
     * caller's array cannot alter the password used here.
     */
    PlatformSecureKeyStore(Path walletHome, char[] password) {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Password is required for platform key store");
        }
        this.walletHome = walletHome;
        this.storePath = walletHome.resolve("wallet-secrets.p12");
        this.password = password.clone();
    }

    @Override
    public Optional<byte[]> load(String alias) {
        lock.lock();
        try {
            KeyStore ks = ensureLoaded();
            // A missing alias returns empty instead of throwing; an alias whose entry is not a
            // secret key also returns empty below.
            if (!ks.containsAlias(alias)) {
                return Optional.empty();
            }
            KeyStore.Entry entry = ks.getEntry(alias, new KeyStore.PasswordProtection(password));
            if (entry instanceof KeyStore.SecretKeyEntry secretKeyEntry) {
                return Optional.of(secretKeyEntry.getSecretKey().getEncoded());
            }
            return Optional.empty();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Failed to load secret from keystore", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void store(String alias, byte[] value) {
        lock.lock();
        try {
            KeyStore ks = ensureLoaded();
            // Values are kept as raw secret-key bytes; the "HmacSHA256" label is only a name for
            // the key spec that the keystore can map and that accepts bytes of any length.
            SecretKey secretKey = new SecretKeySpec(value, "HmacSHA256");
            ks.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(password));
            // Files.newOutputStream truncates and rewrites the file, so each store saves every
            // entry, not only the new one.
            try (OutputStream out = Files.newOutputStream(storePath)) {
                ks.store(out, password);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Failed to store secret in keystore", e);
        } finally {
            lock.unlock();
        }
    }

    private KeyStore ensureLoaded() throws IOException, GeneralSecurityException {
        // The cached instance is returned as is; this check-then-set is unsynchronized, so callers
        // must already hold the lock, as both public methods do.
        if (keyStore != null) {
            return keyStore;
        }
        Files.createDirectories(walletHome);
        keyStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(storePath)) {
            try (InputStream in = Files.newInputStream(storePath)) {
                keyStore.load(in, password);
            }
        } else {
            // A null stream starts an empty keystore, which is written out at once so later opens
            // find the file.
            keyStore.load(null, password);
            try (OutputStream out = Files.newOutputStream(storePath)) {
                keyStore.store(out, password);
            }
        }
        return keyStore;
    }
}
