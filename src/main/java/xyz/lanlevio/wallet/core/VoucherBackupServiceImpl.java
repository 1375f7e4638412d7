/*
 * Turns stored vouchers into a JSON array, encrypts it with NIP-44 and sends it as a direct
 * message through the DM service; it can also list those messages back so they can be decrypted
 * and parsed again. The steps are separate calls that the caller chains: serializeVouchers, then
 * encryptBackup, then publishBackup to store, and queryBackups, then decryptBackup, then
 * deserializeVouchers to restore. The only shared state is the two collaborators and one
 * ObjectMapper, configured in the constructor and never changed afterwards. Errors from parsing,
 * crypto, sending and querying are rethrown as VoucherBackupException, while serialization errors
 * surface as an unchecked RuntimeException.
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
 * Implementation of VoucherBackupService using NIP-44 encryption and Nostr relays.
 *
 * <p>Uses Jackson ObjectMapper with JavaTimeModule for JSON serialization.
 */
@Slf4j
public class VoucherBackupServiceImpl implements VoucherBackupService {

    private static final String VOUCHER_BACKUP_TAG = "voucher-backup";
    /**
     * The TypeReference keeps the generic element type, so Jackson builds StoredVoucher objects;
     * reading with a raw List.class would produce a list of LinkedHashMap instead.
     */
    private static final TypeReference<List<StoredVoucher>> VOUCHER_LIST_TYPE =
            new TypeReference<>() {};

    private final DmService dmService;
    private final DmCrypto44 dmCrypto44;
    private final ObjectMapper objectMapper;

    /**
     * Create a new VoucherBackupService.
     *
     * @param dmService DM service for relay communication
     * @param dmCrypto44 NIP-44 encryption service
     */
    public VoucherBackupServiceImpl(DmService dmService, DmCrypto44 dmCrypto44) {
        this.dmService = Objects.requireNonNull(dmService, "dmService");
        this.dmCrypto44 = Objects.requireNonNull(dmCrypto44, "dmCrypto44");
        // The mapper is built once here and reused by both JSON methods; ObjectMapper is
        // thread-safe for reads and writes once its configuration is finished.
        this.objectMapper = new ObjectMapper();
        // Without JavaTimeModule, Jackson refuses to serialize or deserialize java.time values and
        // throws instead.
        this.objectMapper.registerModule(new JavaTimeModule());
        // Unknown JSON properties are skipped rather than failing the parse, so a backup with
        // fields this StoredVoucher does not declare still restores its known fields.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String serializeVouchers(List<StoredVoucher> vouchers) {
        // A null list is rejected before serialization; an empty list is allowed and serializes to
        // "[]".
        Objects.requireNonNull(vouchers, "vouchers");
        try {
            String json = objectMapper.writeValueAsString(vouchers);
            log.debug("voucher_backup serialized voucher_count={} json_length={}",
                    vouchers.size(), json.length());
            return json;
        } catch (JsonProcessingException e) {
            log.error("voucher_backup serialization_failed voucher_count={} error={}",
                    vouchers.size(), e.getMessage(), e);
            // This is wrapped in an unchecked exception, unlike the other steps, so callers
            // catching WalletOperationException will not see it.
            throw new RuntimeException("Failed to serialize vouchers: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException {
        Objects.requireNonNull(json, "json");
        try {
            // Input that is not a JSON array of voucher objects, such as a bare object or
            // truncated text, raises a JsonProcessingException subtype and ends up in the catch
            // below.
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

    /**
     * {@inheritDoc}
     */
    @Override
    public String encryptBackup(String voucherJson, String senderPrivateKeyHex,
                                 String recipientPublicKeyHex) throws WalletOperationException {
        Objects.requireNonNull(voucherJson, "voucherJson");
        Objects.requireNonNull(senderPrivateKeyHex, "senderPrivateKeyHex");
        Objects.requireNonNull(recipientPublicKeyHex, "recipientPublicKeyHex");

        try {
            // NIP-44 derives the same conversation key from (sender private, recipient public) as
            // from (recipient private, sender public), so decryptBackup must be given the opposite
            // key pair to this call.
            String encrypted = dmCrypto44.encrypt(
                    senderPrivateKeyHex,
                    recipientPublicKeyHex,
                    voucherJson
            );
            log.debug("voucher_backup encrypted payload_length={} original_length={}",
                    encrypted.length(), voucherJson.length());
            return encrypted;
        } catch (Exception e) {
            log.error("voucher_backup encryption_failed json_length={} error={}",
                    voucherJson.length(), e.getMessage(), e);
            throw VoucherBackupException.forEncryptionFailure(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String decryptBackup(String encryptedPayload, String selfPrivateKeyHex,
                                 String otherPublicKeyHex) throws WalletOperationException {
        Objects.requireNonNull(encryptedPayload, "encryptedPayload");
        Objects.requireNonNull(selfPrivateKeyHex, "selfPrivateKeyHex");
        Objects.requireNonNull(otherPublicKeyHex, "otherPublicKeyHex");

        try {
            // The key arguments come first and the payload last, matching the order used by
            // encrypt; if they are swapped, decryption fails and ends in the catch below.
            String decrypted = dmCrypto44.decrypt(
                    selfPrivateKeyHex,
                    otherPublicKeyHex,
                    encryptedPayload
            );
            log.debug("voucher_backup decrypted payload_length={} decrypted_length={}",
                    encryptedPayload.length(), decrypted.length());
            return decrypted;
        } catch (Exception e) {
            log.error("voucher_backup decryption_failed payload_length={} error={}",
                    encryptedPayload.length(), e.getMessage(), e);
            throw VoucherBackupException.forDecryptionFailure(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String publishBackup(String encryptedPayload, String ownerPublicKeyHex)
            throws WalletOperationException {
        Objects.requireNonNull(encryptedPayload, "encryptedPayload");
        Objects.requireNonNull(ownerPublicKeyHex, "ownerPublicKeyHex");

        try {
            // The request is addressed to ownerPublicKeyHex, so the encrypted backup is delivered
            // as a DM to that key.
            DmSendRequest request = DmSendRequest.now(ownerPublicKeyHex, encryptedPayload);

            log.info("voucher_backup publishing recipient={} payload_length={}",
                    ownerPublicKeyHex, encryptedPayload.length());

            DmSendResult result = dmService.send(request);

            // A send that returns no event ID, whether null or empty, counts as failed, because
            // the returned ID is the only proof of publication this method hands back.
            if (result.eventId() == null || result.eventId().isEmpty()) {
                throw VoucherBackupException.forPublishFailure("No event ID returned from relays", true);
            }

            log.info("voucher_backup published event_id={} relays_acked={}",
                    result.eventId(), result.relaysAcked().size());

            return result.eventId();
        } catch (VoucherBackupException e) {
            throw e;
        } catch (Exception e) {
            log.error("voucher_backup publish_failed owner_pubkey={} error={}",
                    ownerPublicKeyHex, e.getMessage(), e);
            throw VoucherBackupException.forPublishFailure(e.getMessage(), true, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> queryBackups(String ownerPublicKeyHex, int limit)
            throws WalletOperationException {
        Objects.requireNonNull(ownerPublicKeyHex, "ownerPublicKeyHex");

        try {
            log.info("voucher_backup querying_backups owner_pubkey={} limit={}",
                    ownerPublicKeyHex, limit);

            // limit is passed through unchanged with no range check, so zero or negative values
            // reach the DM service exactly as given.
            DmService.DmQuery query = new DmService.DmQuery(
                    null,    // no time filter on 'since'
                    null,    // no time filter on 'until'
                    limit,   // limit to requested number
                    List.of(), // no tag filter
                    List.of(ownerPublicKeyHex) // owner's public key
            );

            List<DmMessage> messages = dmService.list(query);

            // Extract encrypted backup payloads from DM messages
            List<String> encryptedBackups = messages.stream()
                    .map(DmMessage::content)
                    .filter(content -> content != null && !content.isEmpty())
                    .toList();

            log.info("voucher_backup query_complete backup_count={} limit={}",
                    encryptedBackups.size(), limit);

            return encryptedBackups;
        } catch (Exception e) {
            log.error("voucher_backup query_failed owner_pubkey={} error={}",
                    ownerPublicKeyHex, e.getMessage(), e);
            // The owner key is carried into the exception so callers can tell which query failed.
            throw VoucherBackupException.forQueryFailure(ownerPublicKeyHex, e);
        }
    }

}
