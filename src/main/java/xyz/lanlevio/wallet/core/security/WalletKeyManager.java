/*
 * Supplies the device's Ed25519 signing key, kept in a SecureKeyStore under one fixed alias. If
 * that alias already holds a key, the stored key is returned. Otherwise a new key is derived from
 * the identity key and saved. Derivation Base64-encodes the identity private key as a passphrase
 * and runs it through argon2id with a random 16-byte salt. The result becomes the Ed25519 private
 * seed. The private key, public key, salt and iteration count are saved as Java properties text
 * and parsed back on later calls. One lock makes the check-then-create step atomic within this
 * instance.
 */
package xyz.lanlevio.wallet.core.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

/**
 * Loads or derives the Ed25519 wallet signing key.
 */
public class WalletKeyManager {

    private static final String KEY_ALIAS = "wallet-device-key";
    /**
     * Passed to the derivation as its cost parameter and also recorded with the key, so the stored
     * value reflects the count actually used.
     */
    private static final int DEFAULT_ITERATIONS = 600_000;

    private final ReentrantLock lock = new ReentrantLock();
    private final SecureKeyStore secureKeyStore;
    private final KeyDerivationService keyDerivationService = new KeyDerivationService();
    private final SecureRandom secureRandom = new SecureRandom();

    public WalletKeyManager(SecureKeyStore secureKeyStore) {
        this.secureKeyStore = Objects.requireNonNull(secureKeyStore, "secureKeyStore");
    }

    public WalletSigningKey loadOrCreate(IdentityKey identityKey) {
        Objects.requireNonNull(identityKey, "identityKey");
        lock.lock();
        try {
            // Loading comes first, so a saved key is always reused. Deriving again would give a
            // different key, because the salt is random on every call.
            Optional<byte[]> existing = secureKeyStore.load(KEY_ALIAS);
            if (existing.isPresent()) {
                return deserialize(existing.get());
            }
            WalletSigningKey key = derive(identityKey);
            secureKeyStore.store(KEY_ALIAS, serialize(key));
            return key;
        } finally {
            lock.unlock();
        }
    }

    private WalletSigningKey derive(IdentityKey identityKey) {
        // The same identity key yields a different signing key on each derivation; the salt is
        // kept in the result so these inputs are recorded.
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        try {
            String passphrase = Base64.getEncoder().encodeToString(identityKey.privateKeyEncoded());
            byte[] seed = keyDerivationService.derive(
                    "argon2id",
                    passphrase.toCharArray(),
                    salt,
                    DEFAULT_ITERATIONS);
            // The constructor reads 32 bytes starting at offset 0 of the seed, so the derived
            // output must be at least 32 bytes long.
            Ed25519PrivateKeyParameters privParams = new Ed25519PrivateKeyParameters(seed, 0);
            Ed25519PublicKeyParameters pubParams = privParams.generatePublicKey();
            return new WalletSigningKey(
                    privParams.getEncoded(),
                    pubParams.getEncoded(),
                    salt,
                    DEFAULT_ITERATIONS);
        } catch (KeyDerivationException e) {
            throw new IllegalStateException("Failed to derive wallet signing key", e);
        }
    }

    private byte[] serialize(WalletSigningKey key) {
        Properties props = new Properties();
        // The format marker "1" is written but never checked when reading back.
        props.setProperty("v", "1");
        props.setProperty("iter", Integer.toString(key.iterations()));
        props.setProperty("salt", Base64.getEncoder().encodeToString(key.salt()));
        props.setProperty("priv", Base64.getEncoder().encodeToString(key.privateKey()));
        props.setProperty("pub", Base64.getEncoder().encodeToString(key.publicKey()));
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Properties.store also writes a comment header, which Properties.load skips on the
            // way back.
            props.store(out, "wallet signing key");
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialize wallet signing key", e);
        }
    }

    private WalletSigningKey deserialize(byte[] data) {
        Properties props = new Properties();
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to deserialize wallet signing key", e);
        }
        // A missing "iter" entry falls back to 600000. The salt, priv and pub entries have no
        // default and must be present for decoding.
        int iterations = Integer.parseInt(props.getProperty("iter", String.valueOf(DEFAULT_ITERATIONS)));
        byte[] salt = Base64.getDecoder().decode(props.getProperty("salt"));
        byte[] priv = Base64.getDecoder().decode(props.getProperty("priv"));
        byte[] pub = Base64.getDecoder().decode(props.getProperty("pub"));
        return new WalletSigningKey(priv, pub, salt, iterations);
    }
}
