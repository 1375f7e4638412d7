package xyz.lanlevio.wallet.nip60;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;

/**
 * NIP-44 encryption/decryption service for NIP-60 events.
 * <p>
 * This service uses the {@link DmCrypto44} implementation loaded via ServiceLoader.
 * <p>
 * <b>Usage:</b>
 * <pre>
 * Nip60EncryptionService encryption = new Nip60EncryptionService();
 *
 * // Encrypt content for self (wallet event)
 * String encrypted = encryption.encryptForSelf(
 *     ownerSecretHex,
 *     ownerPubkeyHex,
 *     "[[\"mint\", \"https://mint.example.com\"]]"
 * );
 *
 * // Decrypt content
 * String decrypted = encryption.decryptFromSelf(ownerSecretHex, ownerPubkeyHex, encrypted);
 * </pre>
 *
 * @see DmCrypto44
 */
public class Nip60EncryptionService {

    /**
     * Logs only lengths and the implementation's simple class name; keys, plaintext and ciphertext
     * are never written to the log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60EncryptionService.class);

    private final DmCrypto44 crypto;

    /**
     * Constructor that loads crypto via ServiceLoader.
     */
    public Nip60EncryptionService() {
        // The first provider found by ServiceLoader wins, so if several DmCrypto44 implementations
        // are on the classpath, the choice depends on classpath order. With none, construction
        // fails at once instead of on the first encrypt call.
        this.crypto = ServiceLoader.load(DmCrypto44.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No DmCrypto44 implementation found. Add wallet-nip-44 to classpath."));

        LOGGER.debug("NIP-60 encryption service initialized with {}", crypto.getClass().getSimpleName());
    }

    /**
     * Constructor with injected crypto.
     */
    public Nip60EncryptionService(DmCrypto44 crypto) {
        // A null crypto is not rejected here, but the debug line below dereferences it and throws
        // a NullPointerException at construction.
        this.crypto = crypto;
        LOGGER.debug("NIP-60 encryption service initialized with {}", crypto.getClass().getSimpleName());
    }

    /**
     * Encrypts content for self (wallet or proof event).
     * <p>
     * Uses NIP-44 encryption where the owner encrypts content to themselves.
     *
     * @param ownerPrivateKeyHex Owner's private key in hex format
     * @param ownerPublicKeyHex  Owner's public key in hex format
     * @param plaintext          The content to encrypt
     * @return The encrypted content
     */
    public String encryptForSelf(String ownerPrivateKeyHex, String ownerPublicKeyHex, String plaintext) {
        // A null plaintext throws a NullPointerException here, before the crypto call.
        LOGGER.debug("Encrypting content for self (length={})", plaintext.length());
        // Self-encryption passes the owner's own public key as the peer, so the same key pair both
        // writes and reads the content.
        return crypto.encrypt(ownerPrivateKeyHex, ownerPublicKeyHex, plaintext);
    }

    /**
     * Encrypts content for a recipient.
     *
     * @param senderPrivateKeyHex Sender's private key in hex format
     * @param recipientPublicKeyHex Recipient's public key in hex format
     * @param plaintext Content to encrypt
     * @return Encrypted content
     */
    public String encryptForRecipient(String senderPrivateKeyHex,
                                      String recipientPublicKeyHex,
                                      String plaintext) {
        LOGGER.debug("Encrypting content for recipient (length={})", plaintext.length());
        // Same call as encryptForSelf; only the peer key differs, so recipients decrypt with
        // decryptFromSender using this sender's public key.
        return crypto.encrypt(senderPrivateKeyHex, recipientPublicKeyHex, plaintext);
    }

    /**
     * Decrypts content from self.
     *
     * @param ownerPrivateKeyHex Owner's private key in hex format
     * @param ownerPublicKeyHex  Owner's public key in hex format
     * @param ciphertext         The encrypted content
     * @return The decrypted plaintext
     */
    public String decryptFromSelf(String ownerPrivateKeyHex, String ownerPublicKeyHex, String ciphertext) {
        LOGGER.debug("Decrypting content from self");
        // Must be given the same private/public pair used in encryptForSelf, or decryption fails
        // inside the crypto implementation.
        return crypto.decrypt(ownerPrivateKeyHex, ownerPublicKeyHex, ciphertext);
    }

    /**
     * Decrypts content from encrypted relay event.
     * <p>
     * Used when recipient decrypts content sent via NIP-44.
     *
     * @param recipientPrivateKeyHex Recipient's private key in hex format
     * @param senderPublicKeyHex Sender's public key in hex format
     * @param ciphertext Encrypted content
     * @return Decrypted plaintext
     */
    public String decryptFromSender(String recipientPrivateKeyHex,
                                    String senderPublicKeyHex,
                                    String ciphertext) {
        LOGGER.debug("Decrypting content from sender");
        // Takes the recipient's private key and the sender's public key, mirroring
        // encryptForRecipient.
        return crypto.decrypt(recipientPrivateKeyHex, senderPublicKeyHex, ciphertext);
    }
}
