package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * Centralized crypto surface for DMs.
 */
public interface DmCrypto {
    /**
     * Both directions take our private key and the peer's public key in hex, which give the NIP-04
     * shared secret.
     */
    String encrypt(String senderPrivHex, String recipientPubHex, String plaintext);
    String decrypt(String selfPrivHex, String otherPubHex, String payload);
}
