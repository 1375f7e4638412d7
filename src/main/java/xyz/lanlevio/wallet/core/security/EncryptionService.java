package xyz.lanlevio.wallet.core.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Thin façade that coordinates envelope encryption concerns.
 * <p>
 * Delegates metadata persistence to {@link EncryptionMetadataRepository} and
 * key-derivation to {@link KeyDerivationService}, while holding the
 * data-encryption-key (DEK) in memory and performing AES-GCM operations.
 */
public final class EncryptionService {

    private static final String ENC_VERSION = "1";
    private static final String KDF_NAME = "pbkdf2";
    private static final int KDF_ITER = 200_000;
    private static final int SALT_LEN = 16;
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_BITS = 128;

    private final SecureRandom rng = new SecureRandom();
    private final EncryptionMetadataRepository repo = new EncryptionMetadataRepository();
    private final KeyDerivationService kdfService = new KeyDerivationService();

    private EncryptionMetadataRepository.EncryptionMetadata metadata =
            new EncryptionMetadataRepository.EncryptionMetadata(false, null, null, 0, null, null, null);

    private byte[] dek;
    private boolean enabled;
    private String kdfName = KDF_NAME;
    private int iter = KDF_ITER;

    /**
     * Loads encryption metadata from disk and primes runtime fields.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * EncryptionService encryption = new EncryptionService();
     * encryption.load();
     * boolean enabled = encryption.isEnabled();
     * }</pre>
     */
    public void load() {
        // Missing KDF name or a non-positive iteration count fall back to the built-in defaults,
        // so older or partial metadata still unlocks.
        this.metadata = repo.load();
        this.enabled = metadata.enabled();
        this.kdfName = metadata.kdf() != null ? metadata.kdf() : KDF_NAME;
        this.iter = metadata.kdfIter() > 0 ? metadata.kdfIter() : KDF_ITER;
    }

    /**
     * Returns whether wallet-local encryption is enabled.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * boolean enabled = encryption.isEnabled();
     * }</pre>
     *
     * @return {@code true} when encryption is active
     */
    public boolean isEnabled() { return enabled; }

    // === Enable/Change/Unlock flows ===

    /**
     * Initializes encryption with a new DEK and wraps it under a KEK derived from the passphrase.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * encryption.initializeAndStore("correct horse battery staple");
     * }</pre>
     *
     * @param passphrase user passphrase used for DEK wrapping
     * @throws EncryptionException when encryption initialization or persistence fails
     */
    public void initializeAndStore(String passphrase) throws EncryptionException {
        // A second call never replaces an existing DEK, so data already written under it stays
        // readable.
        if (enabled) return; // already configured

        byte[] newDek = null;
        byte[] kek = null;
        // The passphrase is copied to a char array so the copy can be zeroed in the finally block;
        // the String itself cannot be wiped.
        char[] passChars = passphrase != null ? passphrase.toCharArray() : null;
        try {
            // Derive KEK from passphrase
            byte[] salt = new byte[SALT_LEN];
            rng.nextBytes(salt);
            // A fresh random salt per setup means the same passphrase yields a different KEK on
            // each wallet.
            kek = kdfService.derive(kdfName, passChars, salt, iter);

            // Generate a random 256-bit DEK and wrap it under the KEK
            newDek = new byte[32];
            rng.nextBytes(newDek);
            byte[] dekIv = new byte[GCM_IV_LEN];
            rng.nextBytes(dekIv);
            byte[] wrappedDek = aesGcmEncrypt(kek, dekIv, newDek);

            // Persist metadata and keep DEK in memory
            this.metadata = new EncryptionMetadataRepository.EncryptionMetadata(true, ENC_VERSION, kdfName, iter, salt, dekIv, wrappedDek);
            // Metadata is saved before the in-memory state flips, so if saving throws, the service
            // stays disabled and the new DEK is wiped.
            repo.save(this.metadata);
            enabled = true;
            replaceDek(newDek);
            // Nulling the local stops the finally block from zeroing the array that the dek field
            // now holds.
            newDek = null; // ownership moved to the dek field
        } catch (EncryptionException | KeyDerivationException | RuntimeException e) {
            // Checked and runtime failures are all rethrown as EncryptionException, keeping the
            // original as the cause.
            throw new EncryptionException(e.getMessage(), e);
        } finally {
            clear(kek);
            clear(passChars);
            clear(newDek);
        }
    }

    /**
     * Re-wraps the existing DEK under a new passphrase-derived KEK.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * encryption.changePassphrase("old-pass", "new-pass");
     * }</pre>
     *
     * @param current current passphrase
     * @param next new passphrase
     * @throws EncryptionException when re-wrapping or persistence fails
     */
    public void changePassphrase(String current, String next) throws EncryptionException {
        if (!enabled) throw new IllegalStateException("Encryption not enabled");

        byte[] kek = null;
        byte[] newKek = null;
        byte[] decryptedDek = null;
        char[] currentChars = current != null ? current.toCharArray() : null;
        char[] nextChars = next != null ? next.toCharArray() : null;
        try {
            // Unwrap the DEK using the stored KDF settings
            String currentKdf = metadata.kdf() != null ? metadata.kdf() : KDF_NAME;
            int currentIter = metadata.kdfIter() > 0 ? metadata.kdfIter() : iter;
            kek = kdfService.derive(currentKdf, currentChars, metadata.salt(), currentIter);
            // A wrong current passphrase fails here on the GCM tag check, before anything is
            // written.
            decryptedDek = aesGcmDecrypt(kek, metadata.dekIv(), metadata.dekCt());

            // Wrap it again under a fresh salt and IV with the active KDF settings
            byte[] newSalt = new byte[SALT_LEN];
            rng.nextBytes(newSalt);
            byte[] newDekIv = new byte[GCM_IV_LEN];
            rng.nextBytes(newDekIv);
            // Re-wrapping uses the active kdfName and iter, which is how a KDF change takes
            // effect.
            newKek = kdfService.derive(kdfName, nextChars, newSalt, iter);
            byte[] newWrappedDek = aesGcmEncrypt(newKek, newDekIv, decryptedDek);

            // Persist the new metadata
            this.metadata = new EncryptionMetadataRepository.EncryptionMetadata(true, ENC_VERSION, kdfName, iter, newSalt, newDekIv, newWrappedDek);
            repo.save(this.metadata);
            // Keep DEK in memory after rotation
            replaceDek(decryptedDek);
            decryptedDek = null; // ownership moved to the dek field
        } catch (EncryptionException | KeyDerivationException | RuntimeException e) {
            throw new EncryptionException(e.getMessage(), e);
        } finally {
            clear(kek);
            clear(newKek);
            clear(currentChars);
            clear(nextChars);
            clear(decryptedDek);
        }
    }

    /**
     * Re-wraps the DEK under a new KDF and credential pair.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * encryption.changePassphraseWithKdf("old-pass", "new-pass", "pbkdf2");
     * }</pre>
     *
     * @param current existing passphrase
     * @param next replacement passphrase
     * @param newKdf target KDF algorithm name ("pbkdf2" or "argon2id"); blank keeps the current one
     * @throws EncryptionException when run-time encryption lifecycle operations fail
     */
    public void changePassphraseWithKdf(String current, String next, String newKdf) throws EncryptionException {
        // A null or blank name keeps the current KDF. Other names are trimmed and lower-cased, so
        // " Argon2ID " is accepted.
        if (newKdf != null && !newKdf.isBlank()) {
            String normalized = newKdf.trim().toLowerCase();
            if (!KDF_NAME.equals(normalized) && !"argon2id".equals(normalized)) {
                throw new IllegalArgumentException("Unsupported KDF: " + newKdf);
            }
            // kdfName is set before the passphrase change and is not restored if that change
            // fails.
            this.kdfName = normalized;
        }
        changePassphrase(current, next);
    }

    /**
     * Loads the DEK into memory after verifying the passphrase.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * encryption.unlock("passphrase");
     * }</pre>
     *
     * @param passphrase user passphrase
     * @throws EncryptionException when decryption fails
     */
    public void unlock(String passphrase) throws EncryptionException {
        // With encryption disabled, unlock does nothing and accepts any passphrase.
        if (!enabled) return;

        byte[] kek = null;
        byte[] newDek = null;
        char[] passChars = passphrase != null ? passphrase.toCharArray() : null;
        try {
            String currentKdf = metadata.kdf() != null ? metadata.kdf() : KDF_NAME;
            int currentIter = metadata.kdfIter() > 0 ? metadata.kdfIter() : iter;
            kek = kdfService.derive(currentKdf, passChars, metadata.salt(), currentIter);
            // GCM authentication makes a wrong passphrase fail here instead of yielding a bogus
            // DEK.
            newDek = aesGcmDecrypt(kek, metadata.dekIv(), metadata.dekCt());
            replaceDek(newDek);
            newDek = null; // ownership moved to the dek field
        } catch (EncryptionException | KeyDerivationException | RuntimeException e) {
            throw new EncryptionException(e.getMessage(), e);
        } finally {
            clear(kek);
            clear(passChars);
            clear(newDek);
        }
    }

    // === Data helpers ===

    /**
     * Encrypts data using a fresh IV and GCM tag, prefixing the version marker.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * byte[] encrypted = encryption.encrypt("payload".getBytes());
     * }</pre>
     *
     * @param plaintext cleartext payload
     * @return ciphertext blob or plaintext when encryption is disabled
     * @throws IllegalStateException when no DEK is loaded
     * @throws EncryptionException when encryption fails
     */
    public byte[] encrypt(byte[] plaintext) throws EncryptionException {
        // When disabled, the input array itself is returned, not a copy.
        if (!enabled) return plaintext; // pass-through
        if (dek == null) throw new IllegalStateException("Wallet locked: no DEK");
        byte[] iv = new byte[GCM_IV_LEN];
        // Every call uses a fresh random 12-byte IV; reusing an IV under the same GCM key would
        // break confidentiality.
        rng.nextBytes(iv);
        byte[] ct;
        try {
            ct = aesGcmEncrypt(dek, iv, plaintext);
        } catch (EncryptionException e) {
            throw new EncryptionException("Failed to encrypt data", e);
        }
        // Layout: version byte || IV || ciphertext+tag
        byte[] out = new byte[1 + iv.length + ct.length];
        // Format marker is the ASCII character '1'. For example, a 5-byte payload gives 1 + 12 + 5
        // + 16 = 34 bytes.
        out[0] = '1';
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(ct, 0, out, 1 + iv.length, ct.length);
        return out;
    }

    /**
     * Decrypts ciphertext encoded by {@link #encrypt(byte[])}.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * byte[] cleartext = encryption.decrypt(ciphertextBlob);
     * }</pre>
     *
     * @param blob ciphertext blob
     * @return decrypted payload or the original blob when encryption is disabled
     * @throws IllegalArgumentException when the format is invalid
     * @throws EncryptionException when decryption fails
     */
    public byte[] decrypt(byte[] blob) throws EncryptionException {
        if (!enabled) return blob; // pass-through
        if (dek == null) throw new IllegalStateException("Wallet locked: no DEK");
        // Minimum size: version byte, IV and GCM tag
        if (blob == null || blob.length < 1 + GCM_IV_LEN + GCM_TAG_BITS / 8) {
            throw new IllegalArgumentException("Invalid ciphertext");
        }
        int pos = 0;
        byte ver = blob[pos++];
        if (ver != '1') {
            throw new IllegalArgumentException("Unsupported ciphertext version: " + (char) ver);
        }
        byte[] iv = new byte[GCM_IV_LEN];
        System.arraycopy(blob, pos, iv, 0, GCM_IV_LEN);
        pos += GCM_IV_LEN;
        // The rest of the blob is ciphertext followed by the 16-byte tag, which GCM decryption
        // checks as one unit.
        byte[] ct = new byte[blob.length - pos];
        System.arraycopy(blob, pos, ct, 0, ct.length);
        try {
            return aesGcmDecrypt(dek, iv, ct);
        } catch (EncryptionException e) {
            throw new EncryptionException("Failed to decrypt data", e);
        }
    }

    /**
     * The key length picks the AES variant; the DEK and derived KEKs are both 32 bytes, so
     * AES-256.
     */
    private static byte[] aesGcmEncrypt(byte[] key, byte[] iv, byte[] plaintext) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            return cipher.doFinal(plaintext);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("AES-GCM encryption failed", e);
        }
    }

    private static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] ciphertext) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            return cipher.doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("AES-GCM decryption failed", e);
        }
    }

    /**
     * Wipes the previously held DEK and takes ownership of the new one.
     */
    private void replaceDek(byte[] newDek) {
        // The old DEK is zeroed first, because the caller hands over the new array and must not
        // touch it afterwards.
        clear(dek);
        dek = newDek;
    }

    private static void clear(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static void clear(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }
}
