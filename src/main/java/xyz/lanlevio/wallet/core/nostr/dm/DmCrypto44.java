/*
 * NIP-44 encrypt and decrypt, each keyed by our private key and the peer's public key in hex.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * NIP-44 adapter boundary.
 */
public interface DmCrypto44 {
    String encrypt(String senderPrivHex, String recipientPubHex, String plaintext);
    String decrypt(String selfPrivHex, String otherPubHex, String payload);
}
