package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.VoucherTransaction;

/**
 * Service for reading and recording NIP-60 transaction history events (kind 7376).
 * <p>
 * History events provide an audit trail for transfers and operations.
 *
 * @see Nip60History
 * @see Nip60ProofPublisher
 */
public class Nip60HistoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60HistoryService.class);
    /**
     * Shared static mapper; it is only used to read values here, so one instance serves all calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Default used by the overloads that take no timeout; it bounds each relay query.
     */
    private static final Duration DEFAULT_QUERY_TIMEOUT = Duration.ofSeconds(10);

    private final NostrGatewayService nostrGateway;
    private final Nip60EncryptionService encryptionService;
    private final Nip60ProofPublisher proofPublisher;

    public Nip60HistoryService(NostrGatewayService nostrGateway,
                               Nip60EncryptionService encryptionService,
                               Nip60ProofPublisher proofPublisher) {
        this.nostrGateway = nostrGateway;
        this.encryptionService = encryptionService;
        this.proofPublisher = proofPublisher;
    }

    /**
     * Fetches transaction history for a wallet.
     *
     * @param walletPubkeyHex The wallet owner's pubkey (hex)
     * @param privateKeyHex The owner's private key (for decryption)
     * @return List of history entries
     */
    public List<Nip60History> getHistory(String walletPubkeyHex, String privateKeyHex) {
        // Null since and until mean no time bounds, so this asks for every history event the
        // relays return for the author.
        return getHistory(walletPubkeyHex, privateKeyHex, null, null, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Fetches transaction history within a time range.
     *
     * @param walletPubkeyHex The wallet owner's pubkey (hex)
     * @param privateKeyHex The owner's private key
     * @param since Start time (inclusive)
     * @param until End time (inclusive)
     * @return List of history entries
     */
    public List<Nip60History> getHistory(String walletPubkeyHex,
                                          String privateKeyHex,
                                          Instant since,
                                          Instant until) {
        return getHistory(walletPubkeyHex, privateKeyHex, since, until, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Fetches transaction history with timeout.
     *
     * @param walletPubkeyHex The wallet owner's pubkey (hex)
     * @param privateKeyHex The owner's private key
     * @param since Start time (inclusive, can be null)
     * @param until End time (inclusive, can be null)
     * @param timeout Query timeout
     * @return List of history entries
     */
    public List<Nip60History> getHistory(String walletPubkeyHex,
                                          String privateKeyHex,
                                          Instant since,
                                          Instant until,
                                          Duration timeout) {
        // substring(0, 8) throws if the pubkey is shorter than 8 characters, and a null pubkey
        // throws before any query is made.
        LOGGER.info("nip60_history query_start wallet={} since={} until={}",
                walletPubkeyHex.substring(0, 8), since, until);

        // Build filter for kind 7376 events
        var builder = NostrFilterBuilder.newBuilder()
                .kinds(Nip60History.KIND)
                .authors(walletPubkeyHex);

        // Add time filtering if specified
        if (since != null) {
            // Bounds are added only when given, so either end of the range can be left open.
            builder.since(since);
        }
        if (until != null) {
            builder.until(until);
        }

        // The filter matches kind and author only; every kind 7376 event by this author is
        // returned, including voucher-tagged ones.
        NostrServerSideFilter filter = builder.build();

        // Query events
        List<NostrEvent> events = nostrGateway.queryEvents(filter, timeout);

        // Parse and decrypt history events
        List<Nip60History> history = new ArrayList<>();
        // A bad event is skipped, not fatal. parseHistoryEvent catches its own errors and returns
        // null, so the catch below only sees failures outside it.
        for (NostrEvent event : events) {
            try {
                Nip60History parsed = parseHistoryEvent(event, privateKeyHex, walletPubkeyHex);
                if (parsed != null) {
                    history.add(parsed);
                }
            } catch (Exception e) {
                // Only the event id and the message are logged; decrypted content is never logged.
                LOGGER.warn("nip60_history parse_error event_id={} error={}", event.id(), e.getMessage());
            }
        }

        // Sort by creation time (newest first)
        history.sort(Comparator.comparingLong(Nip60History::createdAt).reversed());

        LOGGER.info("nip60_history query_complete wallet={} count={}",
                walletPubkeyHex.substring(0, 8), history.size());

        // The list is mutable and sorted newest first. It is empty, not null, when nothing matched
        // or every event failed to parse.
        return history;
    }

    /**
     * Fetches voucher transactions with accounting context.
     *
     * @param walletPubkeyHex The wallet owner's pubkey (hex)
     * @param privateKeyHex The owner's private key
     * @return List of voucher transactions
     */
    public List<VoucherTransaction> getVoucherTransactions(String walletPubkeyHex, String privateKeyHex) {
        // Null bounds leave the time range open on both sides.
        return getVoucherTransactions(walletPubkeyHex, privateKeyHex, null, null, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Fetches voucher transactions with timeout.
     *
     * @param walletPubkeyHex The wallet owner's pubkey (hex)
     * @param privateKeyHex The owner's private key
     * @param since Start time (inclusive)
     * @param until End time (inclusive)
     * @param timeout Query timeout
     * @return List of voucher transactions
     */
    public List<VoucherTransaction> getVoucherTransactions(String walletPubkeyHex,
                                                            String privateKeyHex,
                                                            Instant since,
                                                            Instant until,
                                                            Duration timeout) {
        // Like getHistory, this needs a pubkey of at least 8 characters because of the substring.
        LOGGER.info("nip60_history voucher_tx_query_start wallet={}", walletPubkeyHex.substring(0, 8));

        // Query kind 7376 events with #t=["voucher-tx"] filter
        var builder = NostrFilterBuilder.newBuilder()
                .kinds(Nip60History.KIND)
                .authors(walletPubkeyHex)
                .hashtags("voucher-tx");

        if (since != null) {
            builder.since(since);
        }
        if (until != null) {
            builder.until(until);
        }

        // Adds a "voucher-tx" hashtag filter on top of kind and author, so only tagged history
        // events come back.
        NostrServerSideFilter filter = builder.build();

        // Query events
        List<NostrEvent> events = nostrGateway.queryEvents(filter, timeout);

        // Parse and decrypt voucher transaction events
        List<VoucherTransaction> transactions = new ArrayList<>();
        // Events that fail to decrypt or parse are dropped one by one; the rest of the batch is
        // still returned.
        for (NostrEvent event : events) {
            try {
                VoucherTransaction tx = parseVoucherTransaction(event, privateKeyHex, walletPubkeyHex);
                if (tx != null) {
                    transactions.add(tx);
                }
            } catch (Exception e) {
                LOGGER.warn("nip60_history voucher_tx_parse_error event_id={} error={}",
                        event.id(), e.getMessage());
            }
        }

        // Sort by timestamp (newest first)
        transactions.sort(Comparator.comparingLong(VoucherTransaction::timestamp).reversed());

        LOGGER.info("nip60_history voucher_tx_query_complete wallet={} count={}",
                walletPubkeyHex.substring(0, 8), transactions.size());

        // Sorted by the transaction timestamp, which may come from the content rather than from
        // the event's created_at.
        return transactions;
    }

    /**
     * Records a history entry to Nostr relays.
     *
     * @param history The history entry to record
     * @param privateKeyHex The owner's private key
     * @param publicKeyHex The owner's public key
     * @param relays Target relays
     * @return The published event ID
     */
    public String recordHistory(Nip60History history,
                                String privateKeyHex,
                                String publicKeyHex,
                                java.util.List<String> relays) {
        LOGGER.info("nip60_history record direction={} amount={}",
                history.direction(), history.amount());

        // Publishing is handed off wholly to the proof publisher; this method only adds the log
        // line.
        return proofPublisher.publishHistory(history, privateKeyHex, publicKeyHex, relays);
    }

    /**
     * Records a voucher transaction with accounting context to Nostr relays.
     *
     * @param transaction The voucher transaction
     * @param walletDTag The wallet's d-tag identifier
     * @param proofRefs Proof event references
     * @param privateKeyHex The owner's private key
     * @param publicKeyHex The owner's public key
     * @param relays Target relays
     * @return The published event ID
     */
    public String recordVoucherTransaction(VoucherTransaction transaction,
                                            String walletDTag,
                                            java.util.List<Nip60History.ProofEventRef> proofRefs,
                                            String privateKeyHex,
                                            String publicKeyHex,
                                            java.util.List<String> relays) {
        LOGGER.info("nip60_history record_voucher_tx type={} face_value={}",
                transaction.txType(), transaction.faceValue());

        // The wallet d-tag and the proof references are passed through unchanged to the publisher.
        return proofPublisher.publishVoucherTransaction(transaction, walletDTag, proofRefs,
                privateKeyHex, publicKeyHex, relays);
    }

    /**
     * Parses a history event from encrypted content.
     */
    private Nip60History parseHistoryEvent(NostrEvent event,
                                            String privateKeyHex,
                                            String publicKeyHex) {
        // Any failure returns null, which the caller drops: decryption, JSON, a missing or
        // non-numeric "amount", or a non-string field.
        try {
            // Decrypt content
            String decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());

            // Parse JSON content
            Map<String, Object> content = OBJECT_MAPPER.readValue(decrypted, new TypeReference<>() {});

            String direction = (String) content.get("direction");
            // "amount" is required; if it is missing, the Number cast gives null and the unboxing
            // throws, so the event is skipped.
            long amount = ((Number) content.get("amount")).longValue();
            // "unit" defaults to "sat" only when the key is absent; an explicit JSON null stays
            // null.
            String unit = (String) content.getOrDefault("unit", "sat");

            // Extract wallet d-tag from a tag
            String walletDTag = extractWalletDTag(event);

            // Extract proof event references from e tags
            List<Nip60History.ProofEventRef> proofRefs = extractProofRefs(event);

            // createdAt comes from the event header in seconds, not from the content.
            return Nip60History.builder()
                    .eventId(event.id())
                    .walletDTag(walletDTag)
                    .direction(direction)
                    .amount(amount)
                    .unit(unit)
                    .proofEventRefs(proofRefs)
                    .createdAt(event.createdAt().getEpochSecond())
                    .build();

        } catch (Exception e) {
            LOGGER.warn("nip60_history history_parse_error event_id={} error={}",
                    event.id(), e.getMessage());
            // A null return tells getHistory to skip this event.
            return null;
        }
    }

    /**
     * Parses a voucher transaction event from encrypted content.
     */
    private VoucherTransaction parseVoucherTransaction(NostrEvent event,
                                                        String privateKeyHex,
                                                        String publicKeyHex) {
        // Any exception, including an unknown direction or tx_type if fromValue rejects it, makes
        // this return null.
        try {
            // Decrypt content
            String decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());

            // Parse JSON content
            Map<String, Object> content = OBJECT_MAPPER.readValue(decrypted, new TypeReference<>() {});

            // Extract fields
            String directionStr = (String) content.get("direction");
            String txTypeStr = (String) content.get("tx_type");
            // "amount" is required; without it the unboxing throws and the event is dropped.
            long tokenAmount = ((Number) content.get("amount")).longValue();
            // The content's own timestamp wins; created_at in seconds is the fallback when the key
            // is absent.
            long timestamp = content.containsKey("timestamp")
                    ? ((Number) content.get("timestamp")).longValue()
                    : event.createdAt().getEpochSecond();

            // Extract voucher context
            Map<String, Object> voucherMap = (Map<String, Object>) content.get("voucher");
            // These defaults apply when there is no "voucher" object: face value 0, unit USD, 2
            // decimals, and no issuer or voucher id.
            long faceValue = 0;
            String faceUnit = "USD";
            int faceDecimals = 2;
            String issuerId = null;
            String issuerName = null;
            String voucherId = null;
            if (voucherMap != null) {
                // Inside a voucher object, missing keys get the same defaults as a missing object.
                // An explicit JSON null for face_value or face_decimals still throws on unboxing.
                faceValue = ((Number) voucherMap.getOrDefault("face_value", 0)).longValue();
                faceUnit = (String) voucherMap.getOrDefault("face_unit", "USD");
                faceDecimals = ((Number) voucherMap.getOrDefault("face_decimals", 2)).intValue();
                issuerId = (String) voucherMap.get("issuer_id");
                issuerName = (String) voucherMap.get("issuer_name");
                voucherId = (String) voucherMap.get("voucher_id");
            }

            String counterparty = (String) content.get("counterparty");
            String counterpartyName = (String) content.get("counterparty_name");
            String memo = (String) content.get("memo");

            // Direction and type strings are mapped through fromValue; what happens with an
            // unknown or null string depends on that method.
            VoucherTransaction.Direction direction = VoucherTransaction.Direction.fromValue(directionStr);
            VoucherTransaction.TransactionType txType = VoucherTransaction.TransactionType.fromValue(txTypeStr);

            return VoucherTransaction.builder()
                    .eventId(event.id())
                    .txType(txType)
                    .direction(direction)
                    .tokenAmount(tokenAmount)
                    .voucherId(voucherId)
                    .faceValue(faceValue)
                    .faceUnit(faceUnit)
                    .faceDecimals(faceDecimals)
                    .issuerId(issuerId)
                    .issuerName(issuerName)
                    .counterparty(counterparty)
                    .counterpartyName(counterpartyName)
                    .memo(memo)
                    .timestamp(timestamp)
                    .build();

        } catch (Exception e) {
            LOGGER.warn("nip60_history voucher_tx_parse_error event_id={} error={}",
                    event.id(), e.getMessage());
            // A null return tells getVoucherTransactions to skip this event.
            return null;
        }
    }

    /**
     * Extracts proof event references from e-tags.
     */
    private List<Nip60History.ProofEventRef> extractProofRefs(NostrEvent event) {
        // Returns an empty list, never null, when there are no tags or no matching ones.
        List<Nip60History.ProofEventRef> refs = new ArrayList<>();

        if (event.tags() == null) {
            return refs;
        }

        for (List<String> tag : event.tags()) {
            // Only "e" tags with at least 4 elements count; the status is read from index 3, and
            // index 2 is ignored. Shorter "e" tags are skipped silently.
            if (tag.size() >= 4 && "e".equals(tag.get(0))) {
                String proofEventId = tag.get(1);
                String status = tag.get(3);
                refs.add(new Nip60History.ProofEventRef(proofEventId, status));
            }
        }

        return refs;
    }

    /**
     * Extracts wallet d-tag from 'a' tag.
     */
    private String extractWalletDTag(NostrEvent event) {
        // Null means no usable "a" tag was found.
        if (event.tags() == null) {
            return null;
        }

        for (List<String> tag : event.tags()) {
            // The first "a" tag whose value splits into at least 3 parts wins; later "a" tags are
            // ignored.
            if (tag.size() >= 2 && "a".equals(tag.get(0))) {
                // a tag format: "kind:pubkey:d-tag"
                String aTagValue = tag.get(1);
                // split(":") does no escaping, so a d-tag that contains ":" comes back cut off at
                // its first colon.
                String[] parts = aTagValue.split(":");
                if (parts.length >= 3) {
                    // For example, "37375:abc:mywallet" gives "mywallet".
                    return parts[2]; // d-tag is the third part
                }
            }
        }

        return null;
    }
}
