package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.nip60.model.Nip60Wallet;

/**
 * Service for synchronizing NIP-60 events from Nostr relays.
 *
 * <p>This service queries and processes NIP-60 events (wallet metadata, proofs, and
 * transaction history) through the Nostr gateway. It handles full sync
 * and incremental sync for subsequent updates.
 *
 * <h3>Sync Process:</h3>
 * <ol>
 *   <li>Query all NIP-60 events (kind 17375, 7375, 7376) matching the wallet author</li>
 *   <li>Decrypt and parse each event</li>
 *   <li>Reconcile proofs (track created vs. destroyed)</li>
 *   <li>Build current state of wallets, proofs, and history</li>
 * </ol>
 *
 * <h3>Usage Example:</h3>
 * <pre>{@code
 * Nip60SyncService syncService = new Nip60SyncService(nostrGateway, encryptionService);
 *
 * // Full sync
 * SyncResult result = syncService.fullSync(walletPubkey, walletPrivkey);
 *
 * // Incremental sync for updates
 * SyncResult updates = syncService.incrementalSync(walletPubkey, walletPrivkey);
 *
 * // Sync since specific timestamp
 * SyncResult recent = syncService.syncSince(walletPubkey, walletPrivkey, since);
 * }</pre>
 *
 * @see NostrGatewayService
 * @see Nip60EncryptionService
 */
public class Nip60SyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60SyncService.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Duration DEFAULT_QUERY_TIMEOUT = Duration.ofSeconds(10);

    private final NostrGatewayService nostrGateway;
    private final Nip60EncryptionService encryptionService;

    // Track last sync time per wallet
    private final Map<String, Instant> lastSyncTimes = new ConcurrentHashMap<>();

    /**
     * Create a new sync service.
     *
     * @param nostrGateway the Nostr gateway service
     * @param encryptionService the encryption service for decrypting events
     */
    public Nip60SyncService(NostrGatewayService nostrGateway, Nip60EncryptionService encryptionService) {
        this.nostrGateway = nostrGateway;
        this.encryptionService = encryptionService;
    }

    /**
     * Perform a full synchronization of all NIP-60 events for a wallet.
     *
     * <p>This queries all events since the beginning of time and builds the
     * complete state.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @return sync result containing wallets, proofs, and history
     */
    public SyncResult fullSync(String walletPubkeyHex, String privateKeyHex) {
        return fullSync(walletPubkeyHex, privateKeyHex, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Perform a full synchronization with custom timeout.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @param timeout query timeout duration
     * @return sync result containing wallets, proofs, and history
     */
    public SyncResult fullSync(String walletPubkeyHex, String privateKeyHex, Duration timeout) {
        // The log shows only the first 8 hex characters of the key, and substring throws if the
        // key is shorter than 8 characters; the same holds for every other substring(0, 8) here.
        LOGGER.info("nip60_sync full_sync_start wallet={}", walletPubkeyHex.substring(0, 8));
        long startTime = System.currentTimeMillis();

        // 1. Query all NIP-60 events
        Instant queryStart = Instant.now();
        List<NostrEvent> events = queryAllNip60Events(walletPubkeyHex, null, timeout);
        LOGGER.debug("nip60_sync queried_events count={}", events.size());

        // 2. Process events
        SyncResult result = processEvents(events, walletPubkeyHex, privateKeyHex);

        // 3. Update last sync time
        lastSyncTimes.put(walletPubkeyHex, queryStart);

        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.info("nip60_sync full_sync_complete wallet={} wallets={} proofs={} history={} elapsed_ms={}",
                walletPubkeyHex.substring(0, 8), result.wallets().size(),
                result.activeProofs().size(), result.history().size(), elapsed);

        return result;
    }

    /**
     * Perform an incremental sync since the last sync time.
     *
     * <p>If no previous sync exists, performs a full sync.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @return sync result containing new/updated wallets, proofs, and history
     */
    public SyncResult incrementalSync(String walletPubkeyHex, String privateKeyHex) {
        return incrementalSync(walletPubkeyHex, privateKeyHex, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Perform an incremental sync with custom timeout.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @param timeout query timeout duration
     * @return sync result containing new/updated wallets, proofs, and history
     */
    public SyncResult incrementalSync(String walletPubkeyHex, String privateKeyHex, Duration timeout) {
        // Sync times are kept only in memory per service instance, so a new instance always begins
        // with a full sync.
        Instant since = lastSyncTimes.get(walletPubkeyHex);

        if (since == null) {
            LOGGER.debug("nip60_sync no_previous_sync performing_full_sync wallet={}", walletPubkeyHex.substring(0, 8));
            return fullSync(walletPubkeyHex, privateKeyHex, timeout);
        }

        LOGGER.info("nip60_sync incremental_sync_start wallet={} since={}", walletPubkeyHex.substring(0, 8), since);

        // Query only new events since last sync
        Instant queryStart = Instant.now();
        List<NostrEvent> events = queryAllNip60Events(walletPubkeyHex, since, timeout);

        // When nothing new arrives, the stored time is left as it was, so the next call asks again
        // from the same point.
        if (events.isEmpty()) {
            LOGGER.debug("nip60_sync incremental_sync_no_new_events wallet={}", walletPubkeyHex.substring(0, 8));
            return new SyncResult(List.of(), List.of(), List.of(), Map.of());
        }

        // Process new events
        SyncResult result = processEvents(events, walletPubkeyHex, privateKeyHex);

        // Update last sync time
        lastSyncTimes.put(walletPubkeyHex, queryStart);

        LOGGER.info("nip60_sync incremental_sync_complete wallet={} new_events={}",
                walletPubkeyHex.substring(0, 8), events.size());
        return result;
    }

    /**
     * Sync events since a specific timestamp.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @param since sync events since this timestamp
     * @return sync result containing wallets, proofs, and history
     */
    public SyncResult syncSince(String walletPubkeyHex, String privateKeyHex, Instant since) {
        return syncSince(walletPubkeyHex, privateKeyHex, since, DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Sync events since a specific timestamp with custom timeout.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @param privateKeyHex the wallet's private key (hex)
     * @param since sync events since this timestamp
     * @param timeout query timeout duration
     * @return sync result containing wallets, proofs, and history
     */
    public SyncResult syncSince(String walletPubkeyHex, String privateKeyHex,
                                 Instant since, Duration timeout) {
        // This path never reads or writes lastSyncTimes, so it leaves incremental sync state
        // unchanged.
        LOGGER.info("nip60_sync sync_since_start wallet={} since={}", walletPubkeyHex.substring(0, 8), since);

        List<NostrEvent> events = queryAllNip60Events(walletPubkeyHex, since, timeout);
        return processEvents(events, walletPubkeyHex, privateKeyHex);
    }

    /**
     * Get the timestamp of the last successful sync for a wallet.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     * @return last sync time, or null if never synced
     */
    public Instant getLastSyncTime(String walletPubkeyHex) {
        return lastSyncTimes.get(walletPubkeyHex);
    }

    /**
     * Clear sync state for a wallet.
     *
     * @param walletPubkeyHex the wallet's public key (hex)
     */
    public void clearSyncState(String walletPubkeyHex) {
        lastSyncTimes.remove(walletPubkeyHex);
        LOGGER.debug("nip60_sync sync_state_cleared wallet={}", walletPubkeyHex.substring(0, 8));
    }

    /**
     * Query all NIP-60 events for a wallet.
     */
    private List<NostrEvent> queryAllNip60Events(String walletPubkeyHex, Instant since, Duration timeout) {
        LOGGER.debug("nip60_sync building_filter wallet={} since={} timeout_ms={}",
                walletPubkeyHex.substring(0, 8), since, timeout.toMillis());

        LOGGER.debug("nip60_sync building_filter wallet={} since={} timeout_ms={}",
                walletPubkeyHex.substring(0, 8), since, timeout.toMillis());

        // Build filter for all NIP-60 event kinds by this wallet
        // Use a single filter with multiple kinds to get all events
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder()
                .kinds(new int[]{Nip60Wallet.KIND, Nip60Proof.KIND, Nip60History.KIND})
                .authors(new String[]{walletPubkeyHex});

        LOGGER.debug("nip60_sync filter_kinds kinds=[{}, {}, {}] author={}",
                Nip60Wallet.KIND, Nip60Proof.KIND, Nip60History.KIND, walletPubkeyHex.substring(0, 8));

        // since is set on each group on its own, because a group filter only bounds the events it
        // matches.
        if (since != null) {
            builder.since(since);
        }

        // Also query for proof events that reference this wallet via an a-tag,
        // which catches proof events whose author differs from the wallet
        builder.orGroup()
                .kinds(new int[]{Nip60Proof.KIND})
                .tag("#a", "17375:" + walletPubkeyHex);

        if (since != null) {
            builder.since(since);
        }

        NostrServerSideFilter filter = builder.build();

        LOGGER.info("nip60_sync querying_relay wallet={} filter_groups={} timeout_ms={}",
                walletPubkeyHex.substring(0, 8), filter.filtersList().size(), timeout.toMillis());

        // An event matched by both groups may come back twice; processEvents does not remove
        // duplicates, so such a proof would count twice in the balance.
        List<NostrEvent> events = nostrGateway.queryEvents(filter, timeout);

        LOGGER.info("nip60_sync query_result wallet={} events_received={} event_kinds={}",
                walletPubkeyHex.substring(0, 8), events.size(),
                events.stream().map(e -> String.valueOf(e.kind())).distinct().toList());

        // Log each event received
        for (NostrEvent event : events) {
            LOGGER.debug("nip60_sync event_received id={} kind={} pubkey={} created_at={} content_len={}",
                    event.id().substring(0, 8), event.kind(), event.pubkey().substring(0, 8),
                    event.createdAt(), event.content() != null ? event.content().length() : 0);
        }

        return events;
    }

    /**
     * Process a list of events into wallets, proofs, and history.
     *
     * <p>Handles two types of proof events:
     * <ul>
     *   <li>Self-encrypted proofs (pubkey == wallet pubkey)</li>
     *   <li>Sender-encrypted proofs (pubkey != wallet pubkey)</li>
     * </ul>
     */
    private SyncResult processEvents(List<NostrEvent> events, String walletPubkeyHex, String privateKeyHex) {
        List<Nip60Wallet> wallets = new ArrayList<>();
        List<Nip60Proof> allProofs = new ArrayList<>();
        List<Nip60History> history = new ArrayList<>();
        Map<String, String> proofStatus = new HashMap<>();

        // Events go in the order the gateway returns them (relays send newest first); for a proof
        // referenced by several history events, "destroyed" is final whatever the order.
        for (NostrEvent event : events) {
            try {
                int kind = event.kind();
                if (kind == Nip60Wallet.KIND) {
                    Nip60Wallet wallet = parseWalletEvent(event, privateKeyHex, walletPubkeyHex);
                    if (wallet != null) {
                        wallets.add(wallet);
                    }
                } else if (kind == Nip60Proof.KIND) {
                    Nip60Proof proof = parseProofEvent(event, privateKeyHex, walletPubkeyHex);
                    if (proof != null) {
                        allProofs.add(proof);
                    }
                } else if (kind == Nip60History.KIND) {
                    Nip60History historyRecord = parseHistoryEvent(event, privateKeyHex, walletPubkeyHex);
                    if (historyRecord != null) {
                        history.add(historyRecord);
                        // Track proof status from history tags
                        extractProofStatus(event, proofStatus);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("nip60_sync event_processing_error event_id={} kind={} error={}",
                        event.id(), event.kind(), e.getMessage());
            }
        }

        // Reconcile proofs based on status tracking
        List<Nip60Proof> activeProofs = reconcileProofs(allProofs, proofStatus);

        return new SyncResult(wallets, activeProofs, history, proofStatus);
    }

    /**
     * Parse a wallet metadata event.
     */
    private Nip60Wallet parseWalletEvent(NostrEvent event, String privateKeyHex, String publicKeyHex) {
        try {
            // Wallet metadata is always decrypted as written by the wallet key itself, whoever
            // signed the event.
            String decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());
            Map<String, Object> content = OBJECT_MAPPER.readValue(decrypted, new TypeReference<>() {});

            String dTag = extractDTag(event);
            String name = (String) content.get("name");
            // If the content has no unit, it falls back to "sat".
            String unit = (String) content.getOrDefault("unit", "sat");
            List<String> mints = content.get("mints") instanceof List<?> mintsList
                    ? mintsList.stream().map(Object::toString).toList()
                    : List.of();
            List<String> relays = content.get("relays") instanceof List<?> relaysList
                    ? relaysList.stream().map(Object::toString).toList()
                    : List.of();

            return Nip60Wallet.builder()
                    .eventId(event.id())
                    .dTag(dTag)
                    .name(name)
                    .unit(unit)
                    .mints(mints)
                    .relays(relays)
                    .createdAt(event.createdAt().getEpochSecond())
                    .build();
        } catch (Exception e) {
            LOGGER.warn("nip60_sync wallet_parse_error event_id={} error={}", event.id(), e.getMessage());
            return null;
        }
    }

    /**
     * Parse a proofs event.
     *
     * <p>If the event author is the wallet itself, the content is decrypted as
     * self-encrypted; otherwise it is decrypted as encrypted by the sender.
     */
    private Nip60Proof parseProofEvent(NostrEvent event, String privateKeyHex, String publicKeyHex) {
        try {
            String decrypted;
            // The comparison ignores case because hex keys may come in either case.
            boolean isSelfEncrypted = event.pubkey().equalsIgnoreCase(publicKeyHex);

            if (isSelfEncrypted) {
                // Event pubkey matches wallet - self-encrypted
                decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());
            } else {
                // Event pubkey differs - sender-encrypted
                decrypted = encryptionService.decryptFromSender(privateKeyHex, event.pubkey(), event.content());
            }
            Map<String, Object> content = OBJECT_MAPPER.readValue(decrypted, new TypeReference<>() {});

            String mintUrl = (String) content.get("mint");
            List<?> proofsRaw = (List<?>) content.get("proofs");
            List<Nip60Proof.ProofData> proofs = new ArrayList<>();

            if (proofsRaw != null) {
                for (Object p : proofsRaw) {
                    // Entries that are not JSON objects are skipped without notice.
                    if (p instanceof Map<?, ?> proofMap) {
                        // Missing or non-numeric amount fields throw here, and the whole proof
                        // event is then dropped by the catch below, not just this entry.
                        long amount = ((Number) proofMap.get("amount")).longValue();
                        String secret = (String) proofMap.get("secret");
                        String c = (String) proofMap.get("C");
                        String id = (String) proofMap.get("id");
                        proofs.add(new Nip60Proof.ProofData(amount, secret, c, id));
                    }
                }
            }

            // Extract wallet reference from a-tag
            String walletDTag = extractWalletDTag(event);

            return Nip60Proof.builder()
                    .eventId(event.id())
                    .walletDTag(walletDTag)
                    .mintUrl(mintUrl)
                    .proofs(proofs)
                    .createdAt(event.createdAt().getEpochSecond())
                    .build();
        } catch (Exception e) {
            LOGGER.warn("nip60_sync proof_parse_error event_id={} error={}", event.id(), e.getMessage());
            return null;
        }
    }

    /**
     * Parse a history event.
     */
    private Nip60History parseHistoryEvent(NostrEvent event, String privateKeyHex, String publicKeyHex) {
        try {
            String decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());
            Map<String, Object> content = OBJECT_MAPPER.readValue(decrypted, new TypeReference<>() {});

            String direction = (String) content.get("direction");
            // A history event without a numeric amount throws and is dropped.
            long amount = ((Number) content.get("amount")).longValue();
            String unit = (String) content.getOrDefault("unit", "sat");

            String walletDTag = extractWalletDTag(event);

            // Extract proof event references from e-tags
            List<Nip60History.ProofEventRef> proofRefs = extractProofRefs(event);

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
            LOGGER.warn("nip60_sync history_parse_error event_id={} error={}", event.id(), e.getMessage());
            return null;
        }
    }

    /**
     * Extract proof status from history event e-tags.
     */
    private void extractProofStatus(NostrEvent event, Map<String, String> proofStatus) {
        if (event.tags() == null) return;

        for (List<String> tag : event.tags()) {
            // The e-tag layout expected is ["e", eventId, relay, status]; tags with fewer than 4
            // entries carry no status and are skipped.
            if (tag.size() >= 4 && "e".equals(tag.get(0))) {
                String proofEventId = tag.get(1);
                String status = tag.get(3);
                // A destroyed proof event stays destroyed; other statuses overwrite each other.
                proofStatus.merge(proofEventId, status, (old, neu) -> "destroyed".equals(old) ? old : neu);
            }
        }
    }

    /**
     * Extract proof event references from e-tags.
     */
    private List<Nip60History.ProofEventRef> extractProofRefs(NostrEvent event) {
        List<Nip60History.ProofEventRef> refs = new ArrayList<>();

        if (event.tags() == null) return refs;

        for (List<String> tag : event.tags()) {
            if (tag.size() >= 4 && "e".equals(tag.get(0))) {
                String proofEventId = tag.get(1);
                String status = tag.get(3);
                refs.add(new Nip60History.ProofEventRef(proofEventId, status));
            }
        }

        return refs;
    }

    /**
     * Reconcile proofs based on destruction tracking.
     */
    private List<Nip60Proof> reconcileProofs(List<Nip60Proof> allProofs, Map<String, String> proofStatus) {
        Set<String> destroyedIds = new HashSet<>();
        // createdIds is filled but never read; only the destroyed set affects the result.
        Set<String> createdIds = new HashSet<>();

        // Build sets of created and destroyed proof event IDs
        for (Map.Entry<String, String> entry : proofStatus.entrySet()) {
            if ("destroyed".equals(entry.getValue())) {
                destroyedIds.add(entry.getKey());
            } else if ("created".equals(entry.getValue())) {
                createdIds.add(entry.getKey());
            }
        }

        // Return only proofs whose events are not destroyed
        return allProofs.stream()
                .filter(proof -> !destroyedIds.contains(proof.eventId()))
                .toList();
    }

    /**
     * Extract the 'd' tag value from an event.
     */
    private String extractDTag(NostrEvent event) {
        if (event.tags() == null) return null;

        for (List<String> tag : event.tags()) {
            // Only the first d-tag is used.
            if (tag.size() >= 2 && "d".equals(tag.get(0))) {
                return tag.get(1);
            }
        }

        return null;
    }

    /**
     * Extract the wallet 'd' tag from an 'a' tag.
     */
    private String extractWalletDTag(NostrEvent event) {
        if (event.tags() == null) return null;

        for (List<String> tag : event.tags()) {
            if (tag.size() >= 2 && "a".equals(tag.get(0))) {
                // Format: "kind:pubkey:dtag"
                String aTagValue = tag.get(1);
                // An a-tag value such as "17375:abcd:main" splits into three parts and yields
                // "main"; a value with fewer than three parts is passed over and the next a-tag is
                // tried.
                String[] parts = aTagValue.split(":");
                if (parts.length >= 3) {
                    return parts[2];
                }
            }
        }

        return null;
    }

    /**
     * Result of a sync operation containing all parsed NIP-60 data.
     *
     * @param wallets list of wallet metadata events
     * @param activeProofs list of active proof events (not destroyed)
     * @param history list of history events
     * @param proofStatus map of proof event ID to status (created/destroyed)
     */
    public record SyncResult(
            List<Nip60Wallet> wallets,
            List<Nip60Proof> activeProofs,
            List<Nip60History> history,
            Map<String, String> proofStatus
    ) {
        /**
         * Calculate total balance from active proofs.
         *
         * @return total balance in smallest units (sats, cents, etc.)
         */
        public long getTotalBalance() {
            // Amounts from every active proof are summed whatever their mint or unit, so mixed
            // units add up into one number; the sum is not checked for overflow.
            return activeProofs.stream()
                    .flatMap(proof -> proof.proofs().stream())
                    .mapToLong(Nip60Proof.ProofData::amount)
                    .sum();
        }

        /**
         * Check if sync result contains any data.
         *
         * @return true if no wallets, proofs or history were synced
         */
        public boolean isEmpty() {
            return wallets.isEmpty() && activeProofs.isEmpty() && history.isEmpty();
        }
    }
}
