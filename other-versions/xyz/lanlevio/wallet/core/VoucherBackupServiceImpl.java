/*
 * Turns a wallet's stored vouchers into a JSON list, encrypts and decrypts that text with the
 * NIP-44 helper, publishes the ciphertext as a direct message to the owner's own public key, and
 * lists such messages back. A backup runs serializeVouchers, then encryptBackup, then
 * publishBackup. A restore runs queryBackups, then decryptBackup on each payload, then
 * deserializeVouchers. The methods share only the collaborators and the ObjectMapper fixed in the
 * constructor, and they keep no state between calls.
 */
package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.exception.VoucherBackupException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendResult;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Implementation of {@link VoucherBackupService}.
 *
 * <p>This implementation uses {@link DmCrypto44} for NIP-44 encryption/decryption
 * and {@link DmService} for publishing voucher backups to Nostr relays as encrypted
 * direct messages to the owner's own public key.
 */
@Slf4j
public class VoucherBackupServiceImpl implements VoucherBackupService {

    private static final String VOUCHER_BACKUP_TAG = "voucher-backup";
    /**
     * The TypeReference keeps the generic element type, so Jackson builds StoredVoucher objects
     * rather than plain maps for each array entry.
     */
    private static final TypeReference<List<StoredVoucher>> VOUCHER_LIST_TYPE =
            new TypeReference<>() {};

    private final DmService dmService;
    private final DmCrypto44 dmCrypto44;
    private final ObjectMapper objectMapper;

    /**
     * Creates a new VoucherBackupServiceImpl.
     *
     * @param dmService    The DM service for publishing to Nostr relays
     * @param dmCrypto44   The NIP-44 crypto helper for encryption
     */
    public VoucherBackupServiceImpl(DmService dmService, DmCrypto44 dmCrypto44) {
        this.dmService = Objects.requireNonNull(dmService, "dmService");
        this.dmCrypto44 = Objects.requireNonNull(dmCrypto44, "dmCrypto44");
        // A single mapper is configured once and reused by both JSON methods, so both directions
        // agree on the same settings.
        this.objectMapper = new ObjectMapper();
        // Registering JavaTimeModule lets java.time values be written and read at all.
        this.objectMapper.registerModule(new JavaTimeModule());
        // Turning off unknown-property failures lets a backup still be read when its JSON carries
        // fields that StoredVoucher does not declare.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public String serializeVouchers(List<StoredVoucher> vouchers) {
        Objects.requireNonNull(vouchers, "vouchers");
        try {
            // An empty list serializes to "[]", which is still a valid backup that restores to
            // zero vouchers.
            String json = objectMapper.writeValueAsString(vouchers);
            log.debug("voucher_backup serialized voucher_count={} json_length={}",
                    vouchers.size(), json.length());
            return json;
        } catch (JsonProcessingException e) {
            log.error("voucher_backup serialization_failed voucher_count={} error={}",
                    vouchers.size(), e.getMessage(), e);
            // Unlike the other methods, this failure is an unchecked RuntimeException rather than
            // a WalletOperationException, so callers handling only the checked type will not catch
            // it.
            throw new RuntimeException("Failed to serialize vouchers: " + e.getMessage(), e);
        }
    }

    @Override
    public List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException {
        Objects.requireNonNull(json, "json");
        try {
            // Only JsonProcessingException is wrapped below, so malformed or mistyped JSON
            // surfaces as a VoucherBackupException.
            List<StoredVoucher> vouchers = objectMapper.readValue(json, VOUCHER_LIST_TYPE);
            log.debug("voucher_backup deserialized voucher_count={} json_length={}",
                    vouchers.size(), json.length());
            return vouchers;
        } catch (JsonProcessingException e) {
            log.error("voucher_backup deserialization_failed json_length={} error={}",
                    json.length(), e.getMessage(), e);
            throw VoucherBackupException.forDeserializationFailure(e);
        }
    }

    @Override
    public String encryptBackup(String voucherJson, String senderPrivateKeyHex, String recipientPublicKeyHex)
            throws WalletOperationException {
        Objects.requireNonNull(voucherJson, "voucherJson");
        Objects.requireNonNull(senderPrivateKeyHex, "senderPrivateKeyHex");
        Objects.requireNonNull(recipientPublicKeyHex, "recipientPublicKeyHex");

        try {
            // Arguments go to the helper as private key, public key, plaintext. For a self-backup
            // the same owner pair is used again in decryptBackup.
            String encrypted = dmCrypto44.encrypt(senderPrivateKeyHex, recipientPublicKeyHex, voucherJson);
            log.debug("voucher_backup encrypted payload_length={} original_length={}",
                    encrypted.length(), voucherJson.length());
            return encrypted;
        } catch (Exception e) {
            log.error("voucher_backup encryption_failed json_length={} error={}",
                    voucherJson.length(), e.getMessage(), e);
            throw VoucherBackupException.forEncryptionFailure(e);
        }
    }

    @Override
    public String decryptBackup(String encryptedPayload, String selfPrivateKeyHex, String otherPublicKeyHex)
            throws WalletOperationException {
        Objects.requireNonNull(encryptedPayload, "encryptedPayload");
        Objects.requireNonNull(selfPrivateKeyHex, "selfPrivateKeyHex");
        Objects.requireNonNull(otherPublicKeyHex, "otherPublicKeyHex");

        try {
            // Decryption needs the key pair that mirrors encryption: the reader's private key and
            // the writer's public key. For a self-backup both belong to the owner.
            String decrypted = dmCrypto44.decrypt(selfPrivateKeyHex, otherPublicKeyHex, encryptedPayload);
            log.debug("voucher_backup decrypted payload_length={} decrypted_length={}",
                    encryptedPayload.length(), decrypted.length());
            return decrypted;
        } catch (Exception e) {
            log.error("voucher_backup decryption_failed payload_length={} error={}",
                    encryptedPayload.length(), e.getMessage(), e);
            throw VoucherBackupException.forDecryptionFailure(e);
        }
    }

    @Override
    public String publishBackup(String encryptedPayload, String ownerPublicKeyHex)
            throws WalletOperationException {
        Objects.requireNonNull(encryptedPayload, "encryptedPayload");
        Objects.requireNonNull(ownerPublicKeyHex, "ownerPublicKeyHex");

        try {
            // Create DM send request with encrypted payload
            DmSendRequest request = DmSendRequest.now(ownerPublicKeyHex, encryptedPayload);

            log.info("voucher_backup publishing recipient={} payload_length={}",
                    ownerPublicKeyHex, encryptedPayload.length());

            // Publish to Nostr
            DmSendResult result = dmService.send(request);

            // A send that returns without an event ID counts as a failure, because the caller
            // needs that ID to refer to the published backup.
            if (result.eventId() == null || result.eventId().isEmpty()) {
                throw VoucherBackupException.forPublishFailure("No event ID returned from relays", true);
            }

            log.info("voucher_backup published event_id={} relays_acked={}",
                    result.eventId(), result.relaysAcked().size());
            return result.eventId();

        } catch (VoucherBackupException e) {
            // Without this clause the broader catch below would log and wrap the exception thrown
            // just above a second time.
            throw e;  // Re-throw domain exceptions
        } catch (Exception e) {
            log.error("voucher_backup publish_failed owner_pubkey={} error={}",
                    ownerPublicKeyHex, e.getMessage(), e);
            throw VoucherBackupException.forPublishFailure(e.getMessage(), true, e);
        }
    }

    @Override
    public List<String> queryBackups(String ownerPublicKeyHex, int limit)
            throws WalletOperationException {
        Objects.requireNonNull(ownerPublicKeyHex, "ownerPublicKeyHex");

        try {
            log.info("voucher_backup querying_backups owner_pubkey={} limit={}", ownerPublicKeyHex, limit);

            // Query DMs sent to the owner
            DmService.DmQuery query = new DmService.DmQuery(
                    null,   // No since parameter
                    null,   // No until parameter
                    limit,  // Limit results
                    List.of(),  // No authors filter
                    List.of(ownerPublicKeyHex)  // Recipients = owner (self-backup)
            );

            // The query has no time bounds and no author filter, and it selects only messages
            // whose recipient is the owner. The limit is passed through unchecked, and result
            // order is whatever the DM service returns.
            List<DmMessage> messages = dmService.list(query);

            // Extract encrypted content from messages
            List<String> encryptedBackups = messages.stream()
                    .map(DmMessage::content)
                    .filter(content -> content != null && !content.isEmpty())
                    .toList();

            // The count can be below the limit, because messages with null or empty content are
            // dropped. No matches give an empty list, not an exception.
            log.info("voucher_backup query_complete backup_count={} limit={}",
                    encryptedBackups.size(), limit);
            return encryptedBackups;

        } catch (Exception e) {
            log.error("voucher_backup query_failed owner_pubkey={} error={}",
                    ownerPublicKeyHex, e.getMessage(), e);
            // Any failure in the listing or the content extraction is wrapped together with the
            // owner key that was queried.
            throw VoucherBackupException.forQueryFailure(ownerPublicKeyHex, e);
        }
    }
}
