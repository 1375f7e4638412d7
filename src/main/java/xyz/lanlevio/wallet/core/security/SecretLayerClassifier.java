package xyz.lanlevio.wallet.core.security;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Classifies a stored proof secret by the number of encryption layers that
 * actually decrypt it - one layer, two layers, a readable secret, or no
 * recognisable secret.
 *
 * <p>Classification reuses the given {@link EncryptionService} rather than
 * re-implementing any cryptography: a layer is present exactly when that
 * service can decrypt one more wrapping. Input is the raw stored bytes.</p>
 */
public final class SecretLayerClassifier {

    /** A bare stored secret as hex. */
    private static final Pattern HEX_SECRET = Pattern.compile("[0-9a-fA-F]{64}");

    /** Length of a raw secret in bytes. */
    private static final int RAW_SECRET_LENGTH = 32;

    private final EncryptionService encryption;

    public SecretLayerClassifier(EncryptionService encryption) {
        this.encryption = Objects.requireNonNull(encryption, "encryption");
    }

    /**
     * How many layers protect the given stored bytes under the current
     * configuration. Opens at most two layers and counts only what decrypts;
     * bytes that do not decrypt are classified as plaintext only when they look
     * like a secret, otherwise as {@link SecretLayer#UNREADABLE}.
     */
    public SecretLayer classify(byte[] stored) {
        // Null or empty input cannot be a secret or ciphertext, so it is UNREADABLE in every
        // configuration.
        if (stored == null || stored.length == 0) {
            return SecretLayer.UNREADABLE;
        }
        // With encryption off nothing is decrypted; the bytes are judged only by their shape.
        if (!encryption.isEnabled()) {
            return looksLikeASecret(stored) ? SecretLayer.PLAINTEXT : SecretLayer.UNREADABLE;
        }
        byte[] once = decryptOrNull(stored);
        if (once == null) {
            // Not ours under the current key. It may be a plaintext row from before
            // encryption was enabled.
            return looksLikeASecret(stored) ? SecretLayer.PLAINTEXT : SecretLayer.UNREADABLE;
        }
        // The check stops at two layers, so a row wrapped three or more times still reports
        // DOUBLE_ENCRYPTED.
        return decryptOrNull(once) != null ? SecretLayer.DOUBLE_ENCRYPTED : SecretLayer.ONE_LAYER;
    }

    /**
     * The layering the current configuration expects for every healthy row:
     * one layer when encryption is enabled, otherwise plaintext.
     */
    public SecretLayer expected() {
        // This must match what classify returns for a healthy row, because the census reports
        // every other layer as a deviation.
        return encryption.isEnabled() ? SecretLayer.ONE_LAYER : SecretLayer.PLAINTEXT;
    }

    private byte[] decryptOrNull(byte[] value) {
        try {
            return encryption.decrypt(value);
        } catch (EncryptionException | IllegalArgumentException notThisKeysCiphertext) {
            return null;
        }
    }

    /**
     * Could these bytes be a readable stored secret? A raw secret is exactly 32
     * bytes; otherwise the stripped text must be a 64-character hex string or
     * start with {@code [}. Anything else does not count as readable.
     */
    private static boolean looksLikeASecret(byte[] value) {
        // The length is checked before any text decoding, so binary 32-byte secrets still count.
        if (value.length == RAW_SECRET_LENGTH) {
            return true;
        }
        String text = new String(value, StandardCharsets.UTF_8).strip();
        // Surrounding whitespace is stripped first, so a hex secret with a trailing newline still
        // matches the 64-character pattern.
        return HEX_SECRET.matcher(text).matches() || text.startsWith("[");
    }
}
