// Stand-in for the nostr-java library type nostr.encryption.MessageCipher04: NIP-04 direct-message
// encryption, AES-256-CBC keyed with the raw ECDH shared x coordinate, written as
// "<base64 ciphertext>?iv=<base64 iv>".
package nostr.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nostr.util.NostrUtil;

public class MessageCipher04 {

    private final byte[] senderPrivateKey;
    private final byte[] recipientPublicKey;

    /**
     * @param senderPrivateKey   our 32-byte secret key
     * @param recipientPublicKey the peer's 32-byte x-only public key
     */
    public MessageCipher04(byte[] senderPrivateKey, byte[] recipientPublicKey) {
        this.senderPrivateKey = senderPrivateKey.clone();
        this.recipientPublicKey = recipientPublicKey.clone();
    }

    public String encrypt(String message) {
        byte[] iv = NostrUtil.createRandomByteArray(16);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            return b64.encodeToString(encrypted) + "?iv=" + b64.encodeToString(iv);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("NIP-04 encryption failed", e);
        }
    }

    public String decrypt(String encryptedMessage) {
        int sep = encryptedMessage.indexOf("?iv=");
        if (sep < 0) {
            throw new IllegalArgumentException("NIP-04 payload lacks the ?iv= part");
        }
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] encrypted = b64.decode(encryptedMessage.substring(0, sep));
        byte[] iv = b64.decode(encryptedMessage.substring(sep + 4));
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("NIP-04 decryption failed", e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = EcdhSharedSecret.sharedX(senderPrivateKey, recipientPublicKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
