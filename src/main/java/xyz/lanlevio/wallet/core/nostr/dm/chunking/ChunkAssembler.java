package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;

/**
 * Reassembles chunked direct-message envelopes into their logical token transfer payloads.
 *
 * <p>The assembler keeps its state in memory. Each chunk envelope is still a normal direct
 * message, while reassembly state is keyed by sender, recipient, transfer id, and payload type
 * so unrelated transfers and namespaces remain isolated.</p>
 */
public class ChunkAssembler {

    private final ChunkedDmConfig config;
    private final ChunkedDmCodec codec;
    private final Cache<ChunkAssemblyKey, PendingChunkAssembly> pendingAssemblies;
    private final Cache<ChunkAssemblyKey, Instant> completedTransfers;
    private final Consumer<ExpiredAssembly> expirationHandler;

    /**
     * Completed logical transfer derived from one or more chunk envelopes.
     *
     * @param key reassembly key
     * @param eventId logical payment identity; currently the first chunk's Nostr event id
     * @param firstSeenAt local first chunk receipt time
     * @param receivedAt creation time of the first chunk
     * @param chunkCount number of chunks assembled
     * @param message decoded token transfer message
     * @param payloadJson decoded token transfer JSON
     */
    public record CompletedChunkedDm(
        ChunkAssemblyKey key,
        String eventId,
        Instant firstSeenAt,
        Instant receivedAt,
        int chunkCount,
        TokenTransferMessage message,
        String payloadJson
    ) {
    }

    /**
     * Observable record for an incomplete assembly that expired.
     *
     * @param key expired reassembly key
     * @param firstSeenAt local first chunk receipt time
     * @param lastSeenAt local last chunk receipt time
     */
    public record ExpiredAssembly(
        ChunkAssemblyKey key,
        Instant firstSeenAt,
        Instant lastSeenAt
    ) {
    }

    /**
     * Creates an assembler with no expiration callback.
     *
     * @param config route configuration
     */
    public ChunkAssembler(ChunkedDmConfig config) {
        // The no-op handler keeps the expiration path free of null checks; evicted assemblies are
        // dropped silently.
        this(config, expired -> {
        });
    }

    /**
     * Creates an assembler with an expiration callback for incomplete transfers.
     *
     * @param config route configuration
     * @param expirationHandler callback invoked when an incomplete assembly is evicted
     */
    public ChunkAssembler(ChunkedDmConfig config, Consumer<ExpiredAssembly> expirationHandler) {
        this.config = Objects.requireNonNull(config, "config is required");
        this.codec = new ChunkedDmCodec(config);
        this.expirationHandler = Objects.requireNonNull(expirationHandler, "expirationHandler is required");
        // The pending cache holds at least 128 assemblies, or 64 per allowed chunk; with the
        // default 16 chunks that is 1024 entries.
        this.pendingAssemblies = Caffeine.newBuilder()
            .maximumSize(Math.max(128, config.maxChunks() * 64L))
            .expireAfterAccess(config.assemblyTtl().toMillis(), TimeUnit.MILLISECONDS)
            .removalListener((key, assembly, cause) -> {
                // Only evictions (expiry or size) report an expired assembly; explicit
                // invalidation after completion or failure never calls the handler.
                if (cause.wasEvicted() && key != null && assembly != null) {
                    expirationHandler.accept(new ExpiredAssembly(
                        (ChunkAssemblyKey) key,
                        ((PendingChunkAssembly) assembly).firstSeenAt(),
                        ((PendingChunkAssembly) assembly).lastSeenAt()
                    ));
                }
            })
            .build();
        // Replay markers are kept for a fixed time after completion, whatever the later activity,
        // and at most 10,000 of them at once.
        this.completedTransfers = Caffeine.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(config.completedTransferTtl().toMillis(), TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * Processes one received chunk envelope.
     *
     * @param dmMessage direct message carrying the chunk
     * @param chunkMessage decoded chunk envelope
     * @return completed logical transfer when all chunks are present and integrity checks pass
     */
    public synchronized Optional<CompletedChunkedDm> process(DmMessage dmMessage, ChunkedDmMessage chunkMessage) {
        Objects.requireNonNull(dmMessage, "dmMessage is required");
        Objects.requireNonNull(chunkMessage, "chunkMessage is required");
        // Cleanup runs first so that an assembly whose idle TTL has passed is evicted and reported
        // before a late chunk could extend it.
        expireStaleAssemblies();
        // Envelope metadata is checked before any state is created, so a malformed chunk never
        // opens or resets an assembly.
        validateChunk(chunkMessage);

        // Sender and recipient take part in the key, so two senders reusing one transfer id never
        // mix chunks.
        ChunkAssemblyKey key = new ChunkAssemblyKey(
            dmMessage.senderPubkeyHex(),
            dmMessage.recipientPubkeyHex(),
            chunkMessage.transferId(),
            chunkMessage.payloadType()
        );
        // A key that completed within completedTransferTtl is ignored, so redelivered or replayed
        // chunks never yield a second transfer.
        if (completedTransfers.getIfPresent(key) != null) {
            return Optional.empty();
        }

        PendingChunkAssembly assembly = pendingAssemblies.getIfPresent(key);
        try {
            if (assembly == null) {
                assembly = new PendingChunkAssembly(chunkMessage, dmMessage.eventId(), Instant.now(), dmMessage.createdAt());
                pendingAssemblies.put(key, assembly);
            } else {
                assembly.addChunk(chunkMessage, dmMessage.eventId(), Instant.now(), dmMessage.createdAt());
            }
        } catch (ChunkedDmProcessingException exception) {
            // Any inconsistent chunk discards the whole assembly; the remaining chunks then start
            // a fresh assembly instead of completing a corrupt one.
            pendingAssemblies.invalidate(key);
            throw exception;
        }

        if (!assembly.isComplete()) {
            return Optional.empty();
        }

        ChunkedDmCodec.DecodedPayload decodedPayload;
        try {
            decodedPayload = codec.decodeTokenTransfer(assembly);
        } catch (ChunkedDmProcessingException exception) {
            // A failed decode or integrity check also discards the assembly, but no replay marker
            // is written, so a full resend can still succeed.
            pendingAssemblies.invalidate(key);
            throw exception;
        }

        // The assembly is removed by invalidation rather than eviction, so no expiration callback
        // fires for a completed transfer.
        pendingAssemblies.invalidate(key);
        completedTransfers.put(key, Instant.now());
        // The logical event id falls back to the completing message's id when the first chunk
        // carried none.
        String logicalEventId = assembly.firstChunkEventId() != null
            ? assembly.firstChunkEventId()
            : dmMessage.eventId();
        return Optional.of(new CompletedChunkedDm(
            key,
            logicalEventId,
            assembly.firstSeenAt(),
            assembly.firstChunkCreatedAt(),
            assembly.chunkTotal(),
            decodedPayload.message(),
            decodedPayload.payloadJson()
        ));
    }

    /**
     * Removes expired in-progress assemblies and completed-transfer replay markers.
     */
    public synchronized void expireStaleAssemblies() {
        pendingAssemblies.cleanUp();
        completedTransfers.cleanUp();
    }

    /**
     * Caffeine gives an estimate that can include entries not yet cleaned up.
     */
    public long pendingAssemblyCount() {
        return pendingAssemblies.estimatedSize();
    }

    private void validateChunk(ChunkedDmMessage chunkMessage) {
        if (!"cashu_dm_chunk".equals(chunkMessage.type())) {
            throw new ChunkedDmProcessingException("invalid_metadata", "Unsupported chunk envelope type");
        }
        if (!chunkMessage.isTokenTransferPayload()) {
            throw new ChunkedDmProcessingException("invalid_metadata", "Unsupported payload type: " + chunkMessage.payloadType());
        }
        if (!chunkMessage.isSupportedEncoding()) {
            throw new ChunkedDmProcessingException("invalid_metadata", "Unsupported content encoding: " + chunkMessage.contentEncoding());
        }
        // Single-chunk transfers are rejected because the encoder always emits at least two
        // chunks.
        if (chunkMessage.chunkTotal() < 2) {
            throw new ChunkedDmProcessingException("invalid_metadata", "chunk_total must be at least 2");
        }
        if (chunkMessage.chunkTotal() > config.maxChunks()) {
            throw new ChunkedDmProcessingException("invalid_metadata", "chunk_total exceeds maxChunks");
        }
        // Only the upper bound is checked here; a negative index is left to the pending assembly
        // to reject.
        if (chunkMessage.chunkIndex() >= chunkMessage.chunkTotal()) {
            throw new ChunkedDmProcessingException("invalid_metadata", "chunk_index is outside chunk_total bounds");
        }
        // The declared length is checked early so an oversized transfer is refused before any
        // chunks are buffered.
        if (chunkMessage.contentLength() > config.maxReassembledBytes()) {
            throw new ChunkedDmProcessingException("size_limit_exceeded", "content_length exceeds maxReassembledBytes");
        }
    }
}
