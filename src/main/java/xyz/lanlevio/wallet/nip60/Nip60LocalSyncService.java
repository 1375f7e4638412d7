package xyz.lanlevio.wallet.nip60;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import nostr.base.PublicKey;
import nostr.event.impl.GenericEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.nip60.model.Nip60Wallet;

/**
 * Local-first sync service that uses local cache when fresh, syncing from relays when needed.
 *
 * <p>This service implements a cache-aware sync strategy:</p>
 * <ol>
 *   <li>Check if local cache has recent data for the wallet</li>
 *   <li>If cache is fresh, process it and return the result when it is not empty</li>
 *   <li>If cache is stale or empty, fetch from relays and store locally</li>
 * </ol>
 *
 * @see Nip60SyncService
 * @see NostrEventStore
 */
public class Nip60LocalSyncService {

    /**
     * The wallet pubkey is logged only as its first 8 characters throughout, which needs the key
     * to be at least that long.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60LocalSyncService.class);

    /**
     * Default cache freshness duration - data older than this triggers a relay sync.
     */
    private static final Duration DEFAULT_CACHE_FRESHNESS = Duration.ofMinutes(5);

    private final Nip60SyncService delegateSyncService;
    private final NostrEventStore eventStore;
    private final ChunkReassemblyService chunkReassemblyService;
    private final Nip60EncryptionService encryptionService;
    /**
     * A window measured back from now; the cache counts as fresh if its newest event is inside it.
     */
    private final Duration cacheFreshness;

    /**
     * Creates a new local sync service.
     *
     * @param nostrGateway           the Nostr gateway for relay communication
     * @param encryptionService      the NIP-60 encryption service
     * @param eventStore             the local event store for caching
     * @param chunkReassemblyService the chunk reassembly service (may be null for unchunked-only)
     */
    public Nip60LocalSyncService(NostrGatewayService nostrGateway,
                                  Nip60EncryptionService encryptionService,
                                  NostrEventStore eventStore,
                                  ChunkReassemblyService chunkReassemblyService) {
        this(nostrGateway, encryptionService, eventStore, chunkReassemblyService, DEFAULT_CACHE_FRESHNESS);
    }

    /**
     * Creates a new local sync service with custom cache freshness.
     *
     * @param nostrGateway           the Nostr gateway for relay communication
     * @param encryptionService      the NIP-60 encryption service
     * @param eventStore             the local event store for caching
     * @param chunkReassemblyService the chunk reassembly service (may be null)
     * @param cacheFreshness         how fresh cached data must be to skip relay sync
     */
    public Nip60LocalSyncService(NostrGatewayService nostrGateway,
                                  Nip60EncryptionService encryptionService,
                                  NostrEventStore eventStore,
                                  ChunkReassemblyService chunkReassemblyService,
                                  Duration cacheFreshness) {
        // Each instance owns its own Nip60SyncService, so sync state is not shared with other
        // instances.
        this.delegateSyncService = new Nip60SyncService(nostrGateway, encryptionService);
        this.encryptionService = encryptionService;
        this.eventStore = eventStore;
        this.chunkReassemblyService = chunkReassemblyService;
        this.cacheFreshness = cacheFreshness;
    }

    /**
     * Performs a cache-aware sync of wallet state.
     *
     * <p>If local cache has recent data, returns that directly.
     * Otherwise, fetches from relays and stores locally.</p>
     *
     * @param walletPubkeyHex the wallet owner's public key (hex)
     * @param privateKeyHex   the owner's private key for decryption
     * @return the sync result with all wallet data
     */
    public Nip60SyncService.SyncResult syncWithLocalFirst(String walletPubkeyHex, String privateKeyHex) {
        // Uses a 10 second relay timeout by default.
        return syncWithLocalFirst(walletPubkeyHex, privateKeyHex, Duration.ofSeconds(10));
    }

    /**
     * Performs a cache-aware sync with a specified timeout.
     *
     * @param walletPubkeyHex the wallet owner's public key (hex)
     * @param privateKeyHex   the owner's private key for decryption
     * @param timeout         timeout for relay queries
     * @return the sync result with all wallet data
     */
    public Nip60SyncService.SyncResult syncWithLocalFirst(String walletPubkeyHex, String privateKeyHex,
                                                          Duration timeout) {
        LOGGER.info("nip60_local_sync start wallet={}", walletPubkeyHex.substring(0, 8));
        long startTime = System.currentTimeMillis();

        // Get local cache timestamp
        Optional<Instant> localLatest = getLocalLatestTimestamp(walletPubkeyHex);

        // Check if cache is fresh
        boolean cacheFresh = localLatest.isPresent() &&
                localLatest.get().isAfter(Instant.now().minus(cacheFreshness));

        // A fresh cache is used only if it yields a non-empty result; an empty result falls
        // through to the relay sync.
        if (cacheFresh) {
            LOGGER.debug("nip60_local_sync cache_fresh wallet={} latest={}",
                    walletPubkeyHex.substring(0, 8), localLatest.get());

            // Parse local events
            Nip60SyncService.SyncResult localResult = queryLocalEvents(walletPubkeyHex, privateKeyHex);
            if (!localResult.isEmpty()) {
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("nip60_local_sync cache_hit wallet={} elapsed_ms={}",
                        walletPubkeyHex.substring(0, 8), elapsed);
                return localResult;
            }
        }

        // Cache miss or stale - sync from relays
        LOGGER.debug("nip60_local_sync cache_miss wallet={} querying_relays", walletPubkeyHex.substring(0, 8));

        // Use incremental sync if we have some local data
        Nip60SyncService.SyncResult relayResult;
        // When any local timestamp exists, fresh or stale, sync is incremental from the newest
        // local event; otherwise it is a full sync.
        if (localLatest.isPresent()) {
            relayResult = delegateSyncService.syncSince(walletPubkeyHex, privateKeyHex, localLatest.get(), timeout);
        } else {
            relayResult = delegateSyncService.fullSync(walletPubkeyHex, privateKeyHex, timeout);
        }

        // Store events locally for future cache hits
        storeEventsLocally(walletPubkeyHex, relayResult);

        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.info("nip60_local_sync complete wallet={} wallets={} proofs={} history={} elapsed_ms={}",
                walletPubkeyHex.substring(0, 8),
                relayResult.wallets().size(),
                relayResult.activeProofs().size(),
                relayResult.history().size(),
                elapsed);

        return relayResult;
    }

    /**
     * Gets the latest timestamp from local cache for a wallet.
     *
     * @param walletPubkeyHex the wallet owner's public key
     * @return the latest event timestamp, or empty if no local data
     */
    public Optional<Instant> getLocalLatestTimestamp(String walletPubkeyHex) {
        try {
            // Takes the newest timestamp across wallet (17375), proof (7375) and history (7376)
            // kinds, so one recent event of any kind makes the whole cache look fresh.
            Optional<Instant> walletLatest = eventStore.getLatestEventTimestamp(
                    Nip60Wallet.KIND, walletPubkeyHex);
            Optional<Instant> proofLatest = eventStore.getLatestEventTimestamp(
                    Nip60Proof.KIND, walletPubkeyHex);
            Optional<Instant> historyLatest = eventStore.getLatestEventTimestamp(
                    Nip60History.KIND, walletPubkeyHex);

            return Stream.of(walletLatest, proofLatest, historyLatest)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .max(Instant::compareTo);

        } catch (Exception e) {
            LOGGER.warn("nip60_local_sync failed_to_get_latest_timestamp wallet={} error={}",
                    walletPubkeyHex.substring(0, 8), e.getMessage());
            // A store error counts as "no local data", which leads to a full relay sync.
            return Optional.empty();
        }
    }

    /**
     * Queries local event store for wallet events and parses them.
     *
     * @param walletPubkeyHex the wallet owner's public key
     * @param privateKeyHex   the owner's private key for decryption
     * @return the parsed sync result
     */
    private Nip60SyncService.SyncResult queryLocalEvents(String walletPubkeyHex, String privateKeyHex) {
        try {
            NostrEventFilter filter = NostrEventFilter.builder()
                    .kinds(Nip60Wallet.KIND, Nip60Proof.KIND, Nip60History.KIND)
                    .authors(walletPubkeyHex)
                    .build();

            // Use chunk reassembly if available
            List<GenericEvent> localEvents;
            // Without a reassembly service, chunked events come back from the store as raw pieces.
            if (chunkReassemblyService != null) {
                localEvents = chunkReassemblyService.queryWithReassembly(filter);
            } else {
                localEvents = eventStore.query(filter);
            }

            // Convert to NostrEvent and hand over for processing
            List<NostrEvent> walletEvents = localEvents.stream()
                    .map(xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter::toWalletEvent)
                    .toList();

            return processLocalEvents(walletEvents, walletPubkeyHex, privateKeyHex);

        } catch (Exception e) {
            LOGGER.warn("nip60_local_sync local_query_failed wallet={} error={}",
                    walletPubkeyHex.substring(0, 8), e.getMessage());
            // The empty result on failure makes the caller fall back to relays.
            return new Nip60SyncService.SyncResult(List.of(), List.of(), List.of(), Map.of());
        }
    }

    /**
     * Processes local events into a sync result by running the delegate's full sync
     * with a very short timeout. The given events are not used.
     *
     * @param localEvents     events from local cache
     * @param walletPubkeyHex the wallet owner's public key
     * @param privateKeyHex   the owner's private key
     * @return the sync result
     */
    private Nip60SyncService.SyncResult processLocalEvents(List<NostrEvent> localEvents, String walletPubkeyHex,
                                                           String privateKeyHex) {
        // The event list is unused; the 1 ms timeout leaves the relay query almost no time.
        return delegateSyncService.fullSync(walletPubkeyHex, privateKeyHex, Duration.ofMillis(1));
    }

    /**
     * Stores sync result events in local cache.
     *
     * <p>Only event metadata is stored; the content of the stored events is empty.</p>
     *
     * @param walletPubkeyHex the wallet owner's public key
     * @param result          the sync result to store
     */
    private void storeEventsLocally(String walletPubkeyHex, Nip60SyncService.SyncResult result) {
        try {
            int stored = 0;

            // Store wallet events
            for (Nip60Wallet wallet : result.wallets()) {
                GenericEvent event = reconstructWalletEvent(wallet, walletPubkeyHex);
                if (event != null) {
                    // A store failure stops the loop but is caught below, so events already stored
                    // remain stored.
                    eventStore.store(event);
                    stored++;
                }
            }

            // Store proof events
            for (Nip60Proof proof : result.activeProofs()) {
                // Only active proofs are stored; any other proofs in the result are not written.
                GenericEvent event = reconstructProofEvent(proof, walletPubkeyHex);
                if (event != null) {
                    eventStore.store(event);
                    stored++;
                }
            }

            // Store history events
            for (Nip60History history : result.history()) {
                GenericEvent event = reconstructHistoryEvent(history, walletPubkeyHex);
                if (event != null) {
                    eventStore.store(event);
                    stored++;
                }
            }

            LOGGER.debug("nip60_local_sync stored_locally wallet={} events={}",
                    walletPubkeyHex.substring(0, 8), stored);

        } catch (Exception e) {
            LOGGER.warn("nip60_local_sync store_failed wallet={} error={}",
                    walletPubkeyHex.substring(0, 8), e.getMessage());
        }
    }

    /**
     * Reconstructs a GenericEvent from a parsed wallet for storage.
     *
     * @param wallet          the parsed wallet
     * @param walletPubkeyHex the wallet owner's public key
     * @return the reconstructed event
     */
    private GenericEvent reconstructWalletEvent(Nip60Wallet wallet, String walletPubkeyHex) {
        // Only the event ID, author, kind and timestamp are kept; content is left empty.
        GenericEvent event = new GenericEvent();
        // The event keeps the original id while its content is replaced by "", so the stored event
        // no longer matches the content that id was computed from.
        event.setId(wallet.eventId());
        event.setPubKey(new nostr.base.PublicKey(walletPubkeyHex));
        event.setKind(Nip60Wallet.KIND);
        event.setCreatedAt(wallet.createdAt());
        event.setContent("");
        return event;
    }

    /**
     * Reconstructs a GenericEvent from a parsed proof for storage.
     *
     * @param proof           the parsed proof
     * @param walletPubkeyHex the wallet owner's public key
     * @return the reconstructed event
     */
    private GenericEvent reconstructProofEvent(Nip60Proof proof, String walletPubkeyHex) {
        // Only the event ID, author, kind and timestamp are kept; content is left empty.
        GenericEvent event = new GenericEvent();
        event.setId(proof.eventId());
        event.setPubKey(new nostr.base.PublicKey(walletPubkeyHex));
        event.setKind(Nip60Proof.KIND);
        event.setCreatedAt(proof.createdAt());
        event.setContent("");
        return event;
    }

    /**
     * Reconstructs a GenericEvent from a parsed history event for storage.
     *
     * @param history         the parsed history
     * @param walletPubkeyHex the wallet owner's public key
     * @return the reconstructed event
     */
    private GenericEvent reconstructHistoryEvent(Nip60History history, String walletPubkeyHex) {
        // Only the event ID, author, kind and timestamp are kept; content is left empty.
        GenericEvent event = new GenericEvent();
        event.setId(history.eventId());
        event.setPubKey(new nostr.base.PublicKey(walletPubkeyHex));
        event.setKind(Nip60History.KIND);
        event.setCreatedAt(history.createdAt());
        event.setContent("");
        return event;
    }

    /**
     * Clears the delegate's sync state for a wallet. Stored events are kept.
     *
     * @param walletPubkeyHex the wallet owner's public key
     */
    public void clearLocalCache(String walletPubkeyHex) {
        // Only the delegate's sync state is reset; stored events stay, so the next call can still
        // see a fresh local timestamp.
        delegateSyncService.clearSyncState(walletPubkeyHex);
        LOGGER.debug("nip60_local_sync cache_cleared wallet={}", walletPubkeyHex.substring(0, 8));
    }

    /**
     * Returns the underlying sync service for advanced operations.
     *
     * @return the delegate sync service
     */
    public Nip60SyncService getDelegateSyncService() {
        return delegateSyncService;
    }
}
