package xyz.lanlevio.identity.infrastructure.crypto;

import java.util.List;
import java.util.stream.Collectors;

import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PrivateKey;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Centralized adapter for nostr-java cryptographic operations.
 * <p>
 * **Purpose**: Keep nostr.base/nostr.event usage in the infrastructure layer,
 * converting between domain key types and nostr-java types.
 * </p>
 * <p>
 * **Security Notes**:
 * <ul>
 * <li>All methods are stateless - no caching of sensitive data</li>
 * <li>Converted keys are not stored in fields</li>
 * </ul>
 * </p>
 *
 * @see xyz.lanlevio.identity.domain.PrivateKey
 */
public final class NostrJavaCryptoAdapter {

    /**
     * Private constructor to prevent instantiation.
     */
    private NostrJavaCryptoAdapter() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Generates a new private key.
     * <p>
     * SECURITY: Private key is converted to domain type before returning - never exposed as nostr.base type
     * </p>
     *
     * @return newly generated private key (domain type)
     */
    public static PrivateKey generatePrivateKey() {
        // Keys are generated and derived through KeyGenerator, and the nostr-java key is wrapped
        // in the domain type before it leaves this class.
        nostr.base.PrivateKey nostrPrivateKey = KeyGenerator.generatePrivateKey();
        return PrivateKey.fromNostrJava(nostrPrivateKey);
    }

    /**
     * Derives the public key from a private key.
     *
     * @param privateKey private key to derive from
     * @return derived public key
     * @throws IllegalArgumentException if private key is null
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }

        // SECURITY: Convert to nostr-java types ONLY here, for crypto operation
        nostr.base.PrivateKey nostrPrivateKey = privateKey.toNostrJava();
        nostr.base.PublicKey nostrPublicKey = KeyGenerator.derivePublicKey(nostrPrivateKey);

        return PublicKey.fromNostrJava(nostrPublicKey);
    }

    /**
     * Generates a key pair (private + derived public).
     * <p>
     * SECURITY: Both keys returned as domain types - private key material isolated
     * </p>
     *
     * @return complete key pair with both keys
     */
    public static KeyPair generateKeyPair() {
        // The public key is always derived from the freshly generated private key, so the pair is
        // consistent by construction.
        PrivateKey privateKey = generatePrivateKey();
        PublicKey publicKey = derivePublicKey(privateKey);
        return new KeyPair(privateKey, publicKey);
    }

    /**
     * Converts domain PrivateKey to nostr-java PrivateKey.
     *
     * @param privateKey domain private key
     * @return nostr-java private key
     * @throws IllegalArgumentException if privateKey is null
     */
    public static nostr.base.PrivateKey toNostrJavaPrivateKey(PrivateKey privateKey) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }
        return privateKey.toNostrJava();
    }

    /**
     * Converts domain PublicKey to nostr-java PublicKey.
     *
     * @param publicKey domain public key
     * @return nostr-java public key
     * @throws IllegalArgumentException if publicKey is null
     */
    public static nostr.base.PublicKey toNostrJavaPublicKey(PublicKey publicKey) {
        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey cannot be null");
        }
        return publicKey.toNostrJava();
    }

    /**
     * Converts nostr-java PrivateKey to domain PrivateKey.
     * <p>
     * Useful when generating keys with nostr-java and storing in domain models.
     * </p>
     *
     * @param nostrPrivateKey nostr-java private key
     * @return domain private key
     * @throws IllegalArgumentException if nostrPrivateKey is null
     */
    public static PrivateKey toDomainPrivateKey(nostr.base.PrivateKey nostrPrivateKey) {
        if (nostrPrivateKey == null) {
            throw new IllegalArgumentException("nostrPrivateKey cannot be null");
        }
        return PrivateKey.fromNostrJava(nostrPrivateKey);
    }

    /**
     * Converts nostr-java PublicKey to domain PublicKey.
     * <p>
     * Useful when working with nostr-java public keys in domain models.
     * </p>
     *
     * @param nostrPublicKey nostr-java public key
     * @return domain public key
     * @throws IllegalArgumentException if nostrPublicKey is null
     */
    public static PublicKey toDomainPublicKey(nostr.base.PublicKey nostrPublicKey) {
        if (nostrPublicKey == null) {
            throw new IllegalArgumentException("nostrPublicKey cannot be null");
        }
        return PublicKey.fromNostrJava(nostrPublicKey);
    }

    /**
     * Signs a Nostr event with a private key.
     * <p>
     * SECURITY: Private key is converted to nostr-java type ONLY here and used for signing.
     * Never stored or returned.
     * </p>
     * <p>
     * This method uses nostr-java's Identity.sign() to sign the event.
     * </p>
     *
     * @param privateKey private key to sign with (domain type)
     * @param event      Nostr event to sign
     * @return signed event data with cryptographic signature
     * @throws IllegalArgumentException if privateKey or event is null, or event already signed
     */
    public static SignedEventData signEvent(PrivateKey privateKey, NostrEvent event) {
        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey cannot be null");
        }
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        if (event.isSigned()) {
            throw new IllegalArgumentException("Event is already signed");
        }

        // SECURITY: Convert to nostr-java types ONLY here, for crypto operation
        nostr.base.PrivateKey nostrPrivateKey = privateKey.toNostrJava();
        // The signing public key comes from the event's own pubkey field, not from the private
        // key, so a pubkey that does not match privateKey still produces a signature.
        nostr.base.PublicKey nostrPublicKey = new nostr.base.PublicKey(
            hexToBytes(event.pubkey())
        );

        // Convert domain Tags to nostr-java BaseTags
        List<BaseTag> nostrTags = event.tags().stream()
            .map(tag -> {
                // A tag with one value becomes a code-only tag; otherwise the first value is the
                // code and the rest are arguments, e.g. ["p", "abc", "relay"] gives code "p" with
                // args ["abc", "relay"]. A tag with no values fails at values[0].
                String[] values = tag.values();
                if (values.length == 1) {
                    return BaseTag.create(values[0]);
                } else {
                    // First element is code, rest are args
                    String code = values[0];
                    String[] args = new String[values.length - 1];
                    System.arraycopy(values, 1, args, 0, args.length);
                    return BaseTag.create(code, args);
                }
            })
            .collect(Collectors.toList());

        // Create nostr-java GenericEvent
        GenericEvent genericEvent = new GenericEvent(
            nostrPublicKey,
            event.kind(),
            nostrTags,
            event.content()
        );
        // When the event has no timestamp, the current time in whole seconds is used, e.g.
        // 1700000000123 ms becomes 1700000000.
        if (event.createdAt() != null) {
            genericEvent.setCreatedAt(event.createdAt());
        } else {
            genericEvent.setCreatedAt(System.currentTimeMillis() / 1000);
        }

        // Compute event ID
        genericEvent.update();

        // Sign event using Identity
        Identity signerIdentity = Identity.create(nostrPrivateKey);
        Signature signature = signerIdentity.sign(genericEvent);

        // Only the event ID and signature text are returned; the GenericEvent and the nostr-java
        // key objects do not leave the method.
        return new SignedEventData(
            genericEvent.getId(),
            signature.toString()
        );
    }

    /**
     * Encrypts content for a recipient using NIP-44.
     * <p>
     * SECURITY: Private keys converted to nostr-java types ONLY here for crypto operation.
     * </p>
     *
     * @param senderPrivateKey    sender's private key (domain type)
     * @param recipientPublicKey  recipient's public key (domain type)
     * @param plaintext           content to encrypt
     * @return encrypted content
     * @throws IllegalArgumentException if any parameter is null
     * @throws Exception                if encryption fails
     */
    public static String encrypt(
        PrivateKey senderPrivateKey,
        PublicKey recipientPublicKey,
        String plaintext
    ) throws Exception {
        if (senderPrivateKey == null) {
            throw new IllegalArgumentException("senderPrivateKey cannot be null");
        }
        if (recipientPublicKey == null) {
            throw new IllegalArgumentException("recipientPublicKey cannot be null");
        }
        // An empty plaintext is accepted here, unlike an empty ciphertext in decrypt.
        if (plaintext == null) {
            throw new IllegalArgumentException("plaintext cannot be null");
        }

        // SECURITY: Convert to nostr-java types ONLY here, for crypto operation
        nostr.base.PrivateKey nostrSenderKey = senderPrivateKey.toNostrJava();
        nostr.base.PublicKey nostrRecipientKey = recipientPublicKey.toNostrJava();

        // Use NIP-44 encryption
        return Nip44Encryptor.encrypt(nostrSenderKey, nostrRecipientKey, plaintext);
    }

    /**
     * Decrypts content from a sender using NIP-44.
     * <p>
     * SECURITY: Private keys converted to nostr-java types ONLY here for crypto operation.
     * </p>
     *
     * @param recipientPrivateKey recipient's private key (domain type)
     * @param senderPublicKey     sender's public key (domain type)
     * @param ciphertext          encrypted content
     * @return decrypted plaintext
     * @throws IllegalArgumentException if any parameter is null or empty
     * @throws Exception                if decryption fails
     */
    public static String decrypt(
        PrivateKey recipientPrivateKey,
        PublicKey senderPublicKey,
        String ciphertext
    ) throws Exception {
        if (recipientPrivateKey == null) {
            throw new IllegalArgumentException("recipientPrivateKey cannot be null");
        }
        if (senderPublicKey == null) {
            throw new IllegalArgumentException("senderPublicKey cannot be null");
        }
        // Empty ciphertext is rejected up front instead of being passed to the decryptor.
        if (ciphertext == null || ciphertext.isEmpty()) {
            throw new IllegalArgumentException("ciphertext cannot be null or empty");
        }

        // SECURITY: Convert to nostr-java types ONLY here, for crypto operation
        nostr.base.PrivateKey nostrRecipientKey = recipientPrivateKey.toNostrJava();
        // Decryption pairs the recipient's private key with the sender's public key, the mirror of
        // encrypt.
        nostr.base.PublicKey nostrSenderKey = senderPublicKey.toNostrJava();

        // Use NIP-44 decryption
        return Nip44Encryptor.decrypt(nostrRecipientKey, nostrSenderKey, ciphertext);
    }

    /**
     * Value object representing a complete key pair.
     *
     * @param privateKey private key
     * @param publicKey  public key
     */
    public record KeyPair(
        PrivateKey privateKey,
        PublicKey publicKey
    ) {
        /**
         * The compact constructor rejects nulls, so every KeyPair holds both keys; it does not
         * check that the public key matches the private key.
         */
        public KeyPair {
            if (privateKey == null) {
                throw new IllegalArgumentException("privateKey cannot be null");
            }
            if (publicKey == null) {
                throw new IllegalArgumentException("publicKey cannot be null");
            }
        }
    }

    /**
     * Value object representing signed event data.
     * <p>
     * SECURITY: This is a data carrier - does NOT contain keys or sensitive material
     * </p>
     *
     * @param eventId   generated event ID
     * @param signature cryptographic signature
     */
    public record SignedEventData(
        String eventId,
        String signature
    ) {
        public SignedEventData {
            if (eventId == null || eventId.isEmpty()) {
                throw new IllegalArgumentException("eventId cannot be null or empty");
            }
            if (signature == null || signature.isEmpty()) {
                throw new IllegalArgumentException("signature cannot be null or empty");
            }
        }
    }

    /**
     * Helper method to convert hex string to bytes.
     *
     * @param hex hex string
     * @return byte array
     */
    private static byte[] hexToBytes(String hex) {
        // Expects an even-length hex string; an odd length reads past the end and throws. Non-hex
        // characters give digit -1 and silently corrupt the byte instead of failing. For example
        // "0aff" gives {0x0a, (byte) 0xff}.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
