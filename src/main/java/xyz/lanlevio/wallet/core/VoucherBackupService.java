package xyz.lanlevio.wallet.core;

import java.util.List;

import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Backup-domain surface that a host app consumes to publish and restore voucher
 * wallet state via NIP-44 encryption and Nostr event storage.
 */
public interface VoucherBackupService {

    /**
     * Serialize a list of stored vouchers to a JSON string, in the format
     * read by {@link #deserializeVouchers(String)}.
     *
     * @param vouchers the vouchers to serialize
     * @return a JSON string representing the list of vouchers
     */
    String serializeVouchers(List<StoredVoucher> vouchers);

    /**
     * Deserialize a JSON string into a list of stored vouchers.
     *
     * @param json the JSON string to deserialize
     * @return the deserialized list of vouchers
     * @throws WalletOperationException if deserialization fails
     */
    List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException;

    /**
     * Encrypt a backup payload with NIP-44.
     *
     * @param plaintext          the plaintext to encrypt
     * @param senderPrivateKeyHex the sender's hex-encoded private key
     * @param recipientPubkeyHex the recipient's hex-encoded public key
     * @return the encrypted payload
     * @throws WalletOperationException if encryption fails
     */
    String encryptBackup(String plaintext, String senderPrivateKeyHex, String recipientPubkeyHex)
            throws WalletOperationException;

    /**
     * Decrypt a NIP-44 encrypted backup payload.
     *
     * @param ciphertext             the encrypted payload
     * @param recipientPrivateKeyHex the recipient's hex-encoded private key
     * @param senderPubkeyHex        the sender's hex-encoded public key
     * @return the decrypted plaintext
     * @throws WalletOperationException if decryption fails
     */
    String decryptBackup(String ciphertext, String recipientPrivateKeyHex, String senderPubkeyHex)
            throws WalletOperationException;

    /**
     * Publish an encrypted backup event to a Nostr relay.
     *
     * @param base64Ciphertext  the base64-encoded ciphertext to store
     * @param ownerPublicKeyHex the owner's public key, to which the backup DM is sent
     * @return the published event ID
     * @throws WalletOperationException if publishing fails
     */
    String publishBackup(String base64Ciphertext, String ownerPublicKeyHex)
            throws WalletOperationException;

    /**
     * Query backup events from a Nostr relay for a specific public key.
     *
     * @param hexPubkey the public key to filter by
     * @param limit     maximum number of entries to return
     * @return the backup event contents for the given pubkey
     * @throws WalletOperationException if the query fails
     */
    List<String> queryBackups(String hexPubkey, int limit)
            throws WalletOperationException;

}
