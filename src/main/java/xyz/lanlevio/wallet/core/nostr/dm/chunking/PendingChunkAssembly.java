/*
 * Collects the fragments of one chunked transfer and joins them in index order once all have
 * arrived. The chunk that creates the assembly fixes the expected version, payload type, chunk
 * total, encoding, length and digest. addChunk rejects any later chunk whose metadata differs. It
 * stores a new index, accepts an exact repeat without change, and throws on a repeat with a
 * different payload. Callers check isComplete before calling reassembledPayload.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

final class PendingChunkAssembly {
    private final Instant firstSeenAt;
    private Instant lastSeenAt;
    private final String version;
    private final String payloadVersion;
    private final String payloadType;
    private final int chunkTotal;
    private final String contentEncoding;
    private final int contentLength;
    private final String contentSha256;
    /**
     * Keyed by chunk index, with at most one payload per index, so size() counts distinct chunks.
     */
    private final Map<Integer, String> payloadFragments = new HashMap<>();
    /**
     * Set only from a chunk with index 0, whether that chunk arrives first or later; it stays null
     * until then.
     */
    private String firstChunkEventId;
    private Instant firstChunkCreatedAt;

    PendingChunkAssembly(ChunkedDmMessage firstChunk, String eventId, Instant seenAt, Instant createdAt) {
        this.firstSeenAt = seenAt;
        this.lastSeenAt = seenAt;
        this.version = firstChunk.version();
        this.payloadVersion = firstChunk.payloadVersion();
        this.payloadType = firstChunk.payloadType();
        this.chunkTotal = firstChunk.chunkTotal();
        this.contentEncoding = firstChunk.contentEncoding();
        this.contentLength = firstChunk.contentLength();
        this.contentSha256 = firstChunk.contentSha256();
        if (firstChunk.chunkIndex() == 0) {
            this.firstChunkEventId = eventId;
            this.firstChunkCreatedAt = createdAt;
        }
        payloadFragments.put(firstChunk.chunkIndex(), firstChunk.payload());
    }

    AddChunkOutcome addChunk(ChunkedDmMessage chunk, String eventId, Instant seenAt, Instant createdAt) {
        // Validation runs before any state change, so a conflicting chunk throws without touching
        // lastSeenAt or the fragments.
        validateMetadata(chunk);
        this.lastSeenAt = seenAt;
        // Only the first index-0 chunk records its event; a repeated index 0 keeps the original id
        // and time.
        if (chunk.chunkIndex() == 0 && firstChunkEventId == null) {
            firstChunkEventId = eventId;
            firstChunkCreatedAt = createdAt;
        }
        String existingPayload = payloadFragments.get(chunk.chunkIndex());
        if (existingPayload == null) {
            payloadFragments.put(chunk.chunkIndex(), chunk.payload());
            return AddChunkOutcome.ADDED;
        }
        // An exact repeat leaves the map unchanged, although lastSeenAt has already been
        // refreshed.
        if (existingPayload.equals(chunk.payload())) {
            return AddChunkOutcome.DUPLICATE_IDENTICAL;
        }
        throw new ChunkedDmProcessingException("duplicate_chunks",
                "Chunk index " + chunk.chunkIndex() + " was received with conflicting payload");
    }

    boolean isComplete() {
        // With chunkTotal 3 and indices 0 and 2 stored this returns false; adding index 1 makes it
        // true.
        return payloadFragments.size() == chunkTotal;
    }

    String reassembledPayload() {
        StringBuilder builder = new StringBuilder();
        // Checks every index from 0 to chunkTotal - 1 instead of trusting the map size, and throws
        // missing_chunks at the first gap.
        for (int index = 0; index < chunkTotal; index++) {
            String fragment = payloadFragments.get(index);
            if (fragment == null) {
                throw new ChunkedDmProcessingException("missing_chunks", "Chunk index " + index + " is missing");
            }
            builder.append(fragment);
        }
        return builder.toString();
    }

    int chunkCount() {
        return payloadFragments.size();
    }

    Instant firstSeenAt() {
        return firstSeenAt;
    }

    Instant lastSeenAt() {
        return lastSeenAt;
    }

    String payloadType() {
        return payloadType;
    }

    String firstChunkEventId() {
        return firstChunkEventId;
    }

    Instant firstChunkCreatedAt() {
        // Falls back to the time the assembly was first seen when no index-0 chunk has arrived.
        return firstChunkCreatedAt != null ? firstChunkCreatedAt : firstSeenAt;
    }

    int chunkTotal() {
        return chunkTotal;
    }

    String contentEncoding() {
        return contentEncoding;
    }

    int contentLength() {
        return contentLength;
    }

    String contentSha256() {
        return contentSha256;
    }

    private void validateMetadata(ChunkedDmMessage chunk) {
        // Every field except transferId, chunkIndex and payload must equal the first chunk's.
        // Encoding and digest were already lowercased by ChunkedDmMessage, so letter case alone
        // never causes a conflict.
        if (!version.equals(chunk.version())
                || !payloadVersion.equals(chunk.payloadVersion())
                || !payloadType.equals(chunk.payloadType())
                || chunkTotal != chunk.chunkTotal()
                || !contentEncoding.equals(chunk.contentEncoding())
                || contentLength != chunk.contentLength()
                || !contentSha256.equals(chunk.contentSha256())) {
            throw new ChunkedDmProcessingException("invalid_metadata",
                    "Chunk metadata conflict for transfer " + chunk.transferId());
        }
    }

    enum AddChunkOutcome {
        ADDED,
        DUPLICATE_IDENTICAL
    }
}
