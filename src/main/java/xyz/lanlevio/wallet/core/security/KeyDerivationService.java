package xyz.lanlevio.wallet.core.security;

import de.mkammerer.argon2.Argon2Advanced;
import de.mkammerer.argon2.Argon2Factory;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Provides key-derivation helpers (PBKDF2 and Argon2id) used by {@link EncryptionService}.
 * <p>
 * Centralises derivation concerns so that alternative implementations can be
 * introduced (or unit tested) independently of the higher-level encryption
 * lifecycle flows. Any KDF name other than "argon2id" falls back to PBKDF2.
 */
public class KeyDerivationService {

    private static final String PBKDF2_JAVA = "PBKDF2WithHmacSHA256";

    /**
     * Derives a 256-bit key using the configured KDF algorithm.
     *
     * @param kdfName       algorithm identifier ("pbkdf2" or "argon2id")
     * @param pass          user passphrase
     * @param salt          salt bytes
     * @param iter          iteration/work factor (PBKDF2 iterations)
     * @return 32-byte derived key
     * @throws KeyDerivationException if derivation fails
     */
    public byte[] derive(String kdfName, char[] pass, byte[] salt, int iter)
            throws KeyDerivationException {
        if ("argon2id".equalsIgnoreCase(kdfName)) {
            // Map the PBKDF2-style iteration count onto Argon2 time cost
            int iterations = Math.max(2, iter / 100_000);
            int memoryCost = 65536;  // in KiB (64 MiB)
            // Capped at 2 lanes; on a single-core machine this is 1.
            int parallelism = Math.min(2, Runtime.getRuntime().availableProcessors());

            // Wipe passphrase copy after use
            char[] copy = Arrays.copyOf(pass, pass.length);
            Argon2Advanced argon2 = null;
            try {
                argon2 = Argon2Factory.createAdvanced(
                        Argon2Factory.Argon2Types.ARGON2id);
                byte[] hash = argon2.rawHash(
                        iterations, memoryCost, parallelism, copy, salt);
                // The raw hash is truncated or padded to exactly 32 bytes for AES-256.
                return Arrays.copyOf(hash, 32);
            } catch (Throwable e) {
                throw new KeyDerivationException("Argon2id key derivation failed", e);
            } finally {
                if (argon2 != null) {
                    argon2.wipeArray(copy);
                }
                Arrays.fill(copy, '\0');
            }
        }
        // Default: PBKDF2WithHmacSHA256
        try {
            // 256 is the output length in bits, giving a 32-byte key. A null passphrase reaches
            // this spec unchanged.
            PBEKeySpec spec = new PBEKeySpec(pass, salt, iter, 256);
            return SecretKeyFactory.getInstance(PBKDF2_JAVA).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new KeyDerivationException("PBKDF2 key derivation failed", e);
        }
    }
}
