package xyz.lanlevio.identity.infrastructure.crypto;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.encryption.MessageCipher44;

/**
 * NIP-44 (version 2) encryption between two keys, through nostr-java's {@link MessageCipher44}.
 * <p>
 * The conversation key depends only on the key pair, so a message encrypted with the sender's
 * private key and the recipient's public key is decrypted with the recipient's private key and
 * the sender's public key.
 * </p>
 */
final class Nip44Encryptor {

    private Nip44Encryptor() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Encrypts a message for a recipient.
     *
     * @return the base64 NIP-44 payload
     */
    static String encrypt(PrivateKey senderPrivateKey, PublicKey recipientPublicKey, String plaintext)
            throws Exception {
        // A new cipher is built from the raw key bytes on each call, so no cipher state is shared
        // between messages or threads.
        return new MessageCipher44(senderPrivateKey.getRawData(), recipientPublicKey.getRawData())
            .encrypt(plaintext);
    }

    /**
     * Decrypts a message from a sender.
     *
     * @return the plaintext
     */
    static String decrypt(PrivateKey recipientPrivateKey, PublicKey senderPublicKey, String payload)
            throws Exception {
        // Mirrors encrypt with the key roles swapped, which gives the same conversation key for
        // the pair.
        return new MessageCipher44(recipientPrivateKey.getRawData(), senderPublicKey.getRawData())
            .decrypt(payload);
    }
}
