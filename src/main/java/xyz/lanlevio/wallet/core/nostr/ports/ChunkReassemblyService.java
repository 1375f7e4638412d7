package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;
import java.util.Optional;

import nostr.event.impl.GenericEvent;

/**
 * Port interface for chunk reassembly and validation.
 *
 * <p>Abstracts the chunking protocol used for large Nostr events that exceed
 * relay size limits. Implementations handle:
 * <ul>
 *   <li>Identifying and filtering chunk events from query results</li>
 *   <li>Validating chunk completeness (no missing or duplicate indices)</li>
 *   <li>Reassembling chunks into complete content</li>
 *   <li>Automatic decompression of DEFLATE+Base64 compressed content</li>
 * </ul>
 *
 * <p><b>Protocol Overview:</b>
 * Chunked events use these tags:
 * <ul>
 *   <li>{@code chunk-index} - Zero-indexed position (0, 1, 2, ...)</li>
 *   <li>{@code total-chunks} - Total number of chunks in sequence</li>
 *   <li>{@code d} - Common identifier (e.g., "backup1763152219041")</li>
 *   <li>{@code compression} - "deflate+base64" for compressed content</li>
 *   <li>{@code encryption-version} - Version identifier (e.g., "1")</li>
 * </ul>
 */
public interface ChunkReassemblyService {

    /**
     * Checks if an event is a chunk of a larger message.
     *
     * @param event The event to check
     * @return true if event has chunk tags (chunk-index, total-chunks)
     */
    boolean isChunkEvent(GenericEvent event);

    /**
     * Extracts chunk metadata from an event's tags.
     *
     * @param event The chunk event
     * @return Chunk metadata if event is a valid chunk, empty otherwise
     */
    Optional<ChunkMetadata> getChunkMetadata(GenericEvent event);

    /**
     * Queries for and reassembles chunked data.
     *
     * <p>This is the main entry point for retrieving chunked content:
     * <ol>
     *   <li>Queries relays for chunks with matching d-tag prefix</li>
     *   <li>Validates chunk completeness</li>
     *   <li>Reassembles content in correct order</li>
     *   <li>Decompresses if needed</li>
     * </ol>
     *
     * @param authorPubkey  Hex-encoded public key of chunk author
     * @param dTagPrefix    Common d-tag prefix (e.g., "backup1763152219041")
     * @param expectedChunks Expected number of chunks (from total-chunks tag)
     * @return Reassembled content, or empty if incomplete/invalid
     */
    Optional<ReassembledContent> reassemble(
            String authorPubkey,
            String dTagPrefix,
            int expectedChunks
    );

    /**
     * Reassembles chunks that have already been fetched.
     *
     * <p>Useful when chunks are received via subscription rather than query.
     *
     * @param chunks List of chunk events (must be from same sequence)
     * @return Reassembled content
     * @throws IllegalArgumentException if chunks are invalid or incomplete
     */
    ReassembledContent reassembleChunks(List<GenericEvent> chunks);

    /**
     * Validates that chunks form a complete, valid sequence.
     *
     * @param chunks List of chunk events
     * @return Validation result with details on any issues
     */
    ChunkValidationResult validateChunks(List<GenericEvent> chunks);

    /**
     * Queries events and reassembles any chunked content.
     *
     * <p>Non-chunked events are returned as-is. Chunked events are grouped by
     * d-tag prefix and reassembled.
     *
     * @param filter Query filter
     * @return List of events with chunked content reassembled
     */
    List<GenericEvent> queryWithReassembly(NostrEventFilter filter);

    /**
     * Queries events with reassembly and limit.
     *
     * @param filter Query filter
     * @param limit  Maximum number of results
     * @return List of events with chunked content reassembled
     */
    List<GenericEvent> queryWithReassembly(NostrEventFilter filter, int limit);
}
