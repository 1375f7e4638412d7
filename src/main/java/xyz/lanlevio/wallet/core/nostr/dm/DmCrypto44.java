package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * NIP-44 adapter boundary.
 */
public interface DmCrypto44 {
    /**
     * Each side pairs the other party's public key with its own private key.
     */
    String encrypt(String plaintext, String recipientPubkeyHex, String senderPrivateKeyHex);
    String decrypt(String payloadJson, String senderPubkeyHex, String recipientPrivateKeyHex);
}
