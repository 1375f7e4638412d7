package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.nip60.model.Nip60Wallet;
import xyz.lanlevio.wallet.nip60.model.VoucherTransaction;

/**
 * Builder for creating NIP-60 Nostr events from wallet state.
 *
 * <p>Creates unsigned event templates that need to be signed before publishing.</p>
 */
public class Nip60EventBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60EventBuilder.class);
    /**
     * One shared mapper for all builds; serialization only reads its configuration, so sharing it
     * across calls is fine.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Builds a wallet metadata event (kind 17375).
     *
     * @param wallet Wallet state to convert
     * @param ownerPubkey Owner's public key (for `a` tag reference)
     * @return Event template as Map
     */
    public static Map<String, Object> buildWalletEvent(Nip60Wallet wallet, String ownerPubkey) {
        Map<String, Object> content = new HashMap<>();
        content.put("name", wallet.name());
        content.put("unit", wallet.unit());
        content.put("mints", wallet.mints());
        content.put("relays", wallet.relays());

        // Tags: d-tag and a-tags
        List<List<String>> tags = new ArrayList<>();
        // The d-tag identifies this wallet event to relays; later proof and history events point
        // back to it through their a-tags.
        tags.add(List.of("d", wallet.dTag()));
        for (String mint : wallet.mints()) {
            // Adds one a-tag per mint, in the order of wallet.mints(); an empty mint list leaves
            // only the d-tag.
            tags.add(List.of("a", "37375:" + ownerPubkey + ":" + mint));
        }

        return buildUnsignedEvent(Nip60Wallet.KIND, ownerPubkey, serializeContent(content), tags);
    }

    /**
     * Builds a proof/token event (kind 7375).
     *
     * @param proof Proof event to convert
     * @param ownerPubkey Owner's public key (for `a` tag reference)
     * @return Event template as Map
     */
    public static Map<String, Object> buildProofEvent(Nip60Proof proof, String ownerPubkey) {
        Map<String, Object> content = new HashMap<>();
        content.put("mint", proof.mintUrl());
        // Proof material (amount, secret, C, keyset id) is written verbatim
        // Serialize proofs as array of objects
        List<Map<String, Object>> proofsList = new ArrayList<>();
        for (Nip60Proof.ProofData p : proof.proofs()) {
            Map<String, Object> proofMap = new HashMap<>();
            proofMap.put("amount", p.amount());
            proofMap.put("secret", p.secret());
            proofMap.put("C", p.c());
            proofMap.put("id", p.id());
            proofsList.add(proofMap);
        }
        content.put("proofs", proofsList);

        // Tags: a-tag referencing wallet
        List<List<String>> tags = new ArrayList<>();
        // Proof events are tied to their wallet only through this a-tag, so walletDTag must match
        // the d-tag of the wallet event.
        tags.add(List.of("a", "17375:" + ownerPubkey + ":" + proof.walletDTag()));

        return buildUnsignedEvent(Nip60Proof.KIND, ownerPubkey, serializeContent(content), tags);
    }

    /**
     * Builds a transaction history event (kind 7376).
     *
     * @param history History event to convert
     * @param ownerPubkey Owner's public key (for `a` tag reference)
     * @return Event template as Map
     */
    public static Map<String, Object> buildHistoryEvent(Nip60History history, String ownerPubkey) {
        Map<String, Object> content = new HashMap<>();
        content.put("direction", history.direction());
        content.put("amount", history.amount());
        content.put("unit", history.unit());

        // Tags: a-tag referencing wallet, e-tags for proof events
        List<List<String>> tags = new ArrayList<>();
        tags.add(List.of("a", "17375:" + ownerPubkey + ":" + history.walletDTag()));

        for (Nip60History.ProofEventRef ref : history.proofEventRefs()) {
            // The empty third element keeps status in the fourth position of the e-tag.
            tags.add(List.of("e", ref.proofEventId(), "", ref.status()));
        }

        return buildUnsignedEvent(Nip60History.KIND, ownerPubkey, serializeContent(content), tags);
    }

    /**
     * Builds a voucher transaction history event (kind 7376) with extended metadata.
     *
     * <p>Includes voucher-specific fields in the content:</p>
     * <ul>
     *   <li>{@code tx_type} — transaction type</li>
     *   <li>{@code amount} — token amount in sats</li>
     *   <li>{@code voucher} — metadata object with face value, issuer, etc.</li>
     *   <li>{@code counterparty}, {@code counterparty_name}, {@code memo}, {@code timestamp}</li>
     * </ul>
     *
     * <p>Plus the same tags as regular history events: a-tag, e-tags, and t-tag ("voucher-tx").</p>
     *
     * @param tx       Voucher transaction domain object
     * @param ownerPubkey Owner's public key (for a-tag)
     * @param walletDTag  Wallet dTag reference
     * @param proofRefs   References to proof events consumed/created
     * @return Event template as Map
     */
    public static Map<String, Object> buildVoucherHistoryEvent(VoucherTransaction tx,
                                                                String ownerPubkey,
                                                                String walletDTag,
                                                                List<Nip60History.ProofEventRef> proofRefs) {
        Map<String, Object> content = new HashMap<>();

        // Standard NIP-60 fields
        content.put("direction", tx.direction().getValue());
        content.put("tx_type", tx.txType().getValue());
        content.put("amount", tx.tokenAmount());
        content.put("unit", "sat");

        // Voucher-specific metadata
        Map<String, Object> voucher = new HashMap<>();
        voucher.put("face_value", tx.faceValue());
        voucher.put("face_unit", tx.faceUnit());
        voucher.put("face_decimals", tx.faceDecimals());
        voucher.put("issuer_id", tx.issuerId());
        // Optional fields are left out instead of being written as JSON null.
        if (tx.issuerName() != null) {
            voucher.put("issuer_name", tx.issuerName());
        }
        voucher.put("voucher_id", tx.voucherId());
        content.put("voucher", voucher);

        content.put("counterparty", tx.counterparty());
        if (tx.counterpartyName() != null) {
            content.put("counterparty_name", tx.counterpartyName());
        }
        if (tx.memo() != null) {
            content.put("memo", tx.memo());
        }
        content.put("timestamp", tx.timestamp());

        // Tags: a-tag, t-tag, e-tags
        List<List<String>> tags = new ArrayList<>();
        tags.add(List.of("a", "17375:" + ownerPubkey + ":" + walletDTag));
        // The t-tag marks voucher history apart from plain kind 7376 history events, which use the
        // same kind.
        tags.add(List.of("t", "voucher-tx"));

        for (Nip60History.ProofEventRef ref : proofRefs) {
            tags.add(List.of("e", ref.proofEventId(), "", ref.status()));
        }

        return buildUnsignedEvent(Nip60History.KIND, ownerPubkey, serializeContent(content), tags);
    }

    /**
     * Creates an unsigned event template.
     *
     * @param kind Event kind
     * @param pubkey Public key
     * @param content Event content (JSON)
     * @param tags Event tags
     * @return Unsigned event template
     */
    private static Map<String, Object> buildUnsignedEvent(int kind, String pubkey, String content, List<List<String>> tags) {
        Map<String, Object> event = new HashMap<>();
        event.put("kind", kind);
        event.put("pubkey", pubkey);
        // created_at is in seconds, not milliseconds, and is set when the template is built, not
        // when it is signed.
        event.put("created_at", Instant.now().getEpochSecond());
        event.put("tags", tags);
        event.put("content", content);

        return event;
    }

    /**
     * Serializes content map to JSON string.
     *
     * @param content Content map
     * @return JSON string
     * @throws RuntimeException if serialization fails
     */
    private static String serializeContent(Map<String, Object> content) {
        try {
            // HashMap content gives no fixed key order in the JSON.
            return OBJECT_MAPPER.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to serialize NIP-60 event content", e);
            // Wraps the checked exception so builder callers need no try/catch.
            throw new RuntimeException("Failed to serialize NIP-60 event content", e);
        }
    }
}
