package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * Centralized crypto surface for DMs.
 */
public interface DmCrypto {
    /**
     * Both directions take the peer key plus a precomputed NIP-04 shared secret in hex.
     */
    String encrypt(String plaintext, String peerPubkeyHex, String nip04SharedSecretHex);
    String decrypt(String ciphertext, String peerPubkeyHex, String nip04SharedSecretHex);
}
