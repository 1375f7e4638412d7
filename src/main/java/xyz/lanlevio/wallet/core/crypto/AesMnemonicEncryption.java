package xyz.lanlevio.wallet.core.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passphrase-based AES-256-GCM encryption for mnemonics and wallet backups.
 *
 * <p>The key is derived from the passphrase with PBKDF2-HMAC-SHA256 over a fresh random salt.
 * The result is Base64 text of {@code salt(16) || iv(12) || ciphertext+tag(16)}, so every call
 * gives a different output for the same input. The GCM tag makes a wrong passphrase or an
 * altered ciphertext fail instead of yielding garbage.
 */
public final class AesMnemonicEncryption {

    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final int KDF_ITERATIONS = 200_000;
    private static final int KEY_BITS = 256;
    private static final int SALT_LEN = 16;
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_BITS = 128;

    private static final SecureRandom RNG = new SecureRandom();

    private AesMnemonicEncryption() {
    }

    /**
     * Encrypts the text under the passphrase. An empty passphrase is allowed.
     *
     * @param plaintext text to encrypt, e.g. a mnemonic phrase or backup JSON
     * @param passphrase passphrase the key is derived from
     * @return Base64 of salt, IV and ciphertext with tag
     * @throws IllegalStateException if the platform lacks PBKDF2 or AES-GCM
     */
    public static String encrypt(String plaintext, String passphrase) {
        Objects.requireNonNull(plaintext, "plaintext");
        Objects.requireNonNull(passphrase, "passphrase");
        // A fresh salt gives a fresh key per call, and the IV is fresh too. GCM must never reuse
        // an IV under one key.
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[GCM_IV_LEN];
        RNG.nextBytes(salt);
        RNG.nextBytes(iv);
        byte[] key = deriveKey(passphrase, salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag adds 16 bytes to the end of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Example: 100 plaintext bytes give 16 + 12 + 116 = 144 bytes, which is 192 Base64
            // characters.
            ByteBuffer out = ByteBuffer.allocate(SALT_LEN + GCM_IV_LEN + ciphertext.length);
            out.put(salt).put(iv).put(ciphertext);
            return Base64.getEncoder().encodeToString(out.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM encryption failed", e);
        } finally {
            // The derived key is wiped even when encryption fails.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Decrypts text produced by {@link #encrypt(String, String)}.
     *
     * @param encrypted Base64 of salt, IV and ciphertext with tag
     * @param passphrase the passphrase used to encrypt
     * @return the original text
     * @throws MnemonicDecryptionException if the input is malformed, the passphrase is wrong or
     *         the ciphertext was altered
     */
    public static String decrypt(String encrypted, String passphrase) throws MnemonicDecryptionException {
        Objects.requireNonNull(passphrase, "passphrase");
        // Null or blank input is a checked decryption failure, unlike a null passphrase, which
        // throws NullPointerException.
        if (encrypted == null || encrypted.isBlank()) {
            throw new MnemonicDecryptionException("Encrypted data is empty", null);
        }
        byte[] blob;
        try {
            // Trimmed so surrounding whitespace or newlines do not break decoding.
            blob = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new MnemonicDecryptionException("Encrypted data is not valid Base64", e);
        }
        // Salt, IV and a full GCM tag are the least a valid blob can hold.
        if (blob.length < SALT_LEN + GCM_IV_LEN + GCM_TAG_BITS / 8) {
            // The minimum is 16 + 12 + 16 = 44 bytes, which is exactly what an empty plaintext
            // encrypts to.
            throw new MnemonicDecryptionException("Encrypted data is too short", null);
        }
        byte[] salt = Arrays.copyOfRange(blob, 0, SALT_LEN);
        byte[] iv = Arrays.copyOfRange(blob, SALT_LEN, SALT_LEN + GCM_IV_LEN);
        byte[] key = deriveKey(passphrase, salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Everything after byte 28 is ciphertext plus tag; the tag is verified before any
            // plaintext is returned.
            byte[] plaintext = cipher.doFinal(blob, SALT_LEN + GCM_IV_LEN, blob.length - SALT_LEN - GCM_IV_LEN);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            // A wrong passphrase and tampered data both end here; GCM cannot tell them apart.
            throw new MnemonicDecryptionException("Decryption failed: wrong passphrase or corrupted data", e);
        } catch (GeneralSecurityException e) {
            // Other failures, such as a platform without AES-GCM, surface here as decryption
            // failures. encrypt reports the same cause as IllegalStateException, and deriveKey
            // still throws IllegalStateException.
            throw new MnemonicDecryptionException("Decryption failed", e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] deriveKey(String passphrase, byte[] salt) {
        // The caller's String cannot be wiped, so a char copy is made and cleared afterwards.
        char[] chars = passphrase.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, KDF_ITERATIONS, KEY_BITS);
        try {
            // Returns 32 bytes for 256 bits. The 200,000 iterations make each passphrase guess
            // costly.
            return SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 key derivation failed", e);
        } finally {
            // PBEKeySpec keeps its own copy of the password, so both that copy and chars are
            // cleared.
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Thrown when encrypted data cannot be decrypted: malformed input, a wrong passphrase or
     * altered ciphertext.
     */
    public static class MnemonicDecryptionException extends Exception {
        public MnemonicDecryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
