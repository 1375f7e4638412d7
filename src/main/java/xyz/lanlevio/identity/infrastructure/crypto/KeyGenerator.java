package xyz.lanlevio.identity.infrastructure.crypto;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.id.Identity;

/**
 * Generates secp256k1 Nostr keys and derives their x-only public keys through nostr-java.
 * <p>
 * Used only by {@link NostrJavaCryptoAdapter}, which wraps the results in domain types.
 * </p>
 */
final class KeyGenerator {

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private KeyGenerator() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Generates a new random private key.
     */
    static PrivateKey generatePrivateKey() {
        // Only the private key of the random identity is kept; the rest of the Identity is
        // discarded.
        return Identity.generateRandomIdentity().getPrivateKey();
    }

    /**
     * Derives the public key of a private key.
     */
    static PublicKey derivePublicKey(PrivateKey privateKey) {
        return Identity.create(privateKey).getPublicKey();
    }
}
