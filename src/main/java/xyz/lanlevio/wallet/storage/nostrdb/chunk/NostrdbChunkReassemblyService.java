/*
 * Reads chunked Nostr events from the event store and joins their content back into one unit,
 * gunzipping it when the chunks carry a compressed tag naming gzip. Each chunk carries a chunk tag
 * with index and total and a d-tag of the form prefix-chunk-N, and the prefix ties the chunks of
 * one unit together. getChunkMetadata parses these tags, validateChunks checks that a set of
 * chunks agrees and is complete, and reassembleChunks sorts by index and concatenates. reassemble
 * fetches one unit by prefix, author and kind, while queryWithReassembly groups a whole query
 * result and replaces each complete group with one synthetic event. Chunk groups whose content
 * looks encrypted are never joined here.
 */
package xyz.lanlevio.wallet.storage.nostrdb.chunk;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.wallet.core.nostr.ports.ChunkMetadata;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkValidationException;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkValidationResult;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.ReassembledContent;

/**
 * NostrDB implementation of the chunk reassembly service.
 *
 * <p>Handles chunked Nostr events, optionally compressed with gzip, where content is split
 * across multiple events. Validates chunk integrity and reassembles content
 * into a cohesive unit.</p>
 *
 * <p>Chunk detection follows the {@code ["chunk", "{index}", "{total}"]} tag pattern.</p>
 */
@Slf4j
public class NostrdbChunkReassemblyService implements ChunkReassemblyService {

    // Tag names
    private static final String CHUNK_TAG = "chunk";
    private static final String COMPRESSED_TAG = "compressed";
    private static final String VERSION_TAG = "v";
    private static final String D_TAG = "d";

    // D-tag pattern: {prefix}-chunk-{index}
    private static final Pattern CHUNK_D_TAG_PATTERN = Pattern.compile("^(.+)-chunk-(\\d+)$");

    /**
     * Store that both reassemble and queryWithReassembly read from; it is set once in the
     * constructor and must not be null.
     */
    private final NostrEventStore eventStore;

    public NostrdbChunkReassemblyService(NostrEventStore eventStore) {
        this.eventStore = Objects.requireNonNull(eventStore, "eventStore must not be null");
    }

    /**
     * True as soon as any tag has the chunk code, even if its values are malformed, so this can be
     * true while getChunkMetadata returns empty.
     */
    public boolean isChunkEvent(GenericEvent event) {
        if (event == null || event.getTags() == null) {
            return false;
        }

        Optional<List<String>> chunkTag = findTag(event, CHUNK_TAG);
        return chunkTag.isPresent();
    }

    /**
     * Returns empty for any event that cannot be treated as a chunk: no chunk tag, fewer than two
     * chunk values, a non-numeric index or total, or a d-tag that is missing or does not end in
     * -chunk- followed by digits. The compressed flag is true only if the compressed tag lists
     * gzip among its values, and the version defaults to "1" when the v tag is absent or has no
     * values.
     */
    public Optional<ChunkMetadata> getChunkMetadata(GenericEvent event) {
        if (event == null || event.getTags() == null) {
            return Optional.empty();
        }

        Optional<List<String>> chunkTag = findTag(event, CHUNK_TAG);
        if (chunkTag.isEmpty()) {
            return Optional.empty();
        }

        List<String> tagValues = chunkTag.get();
        // findTag returns an empty list for a matching tag that is not a GenericTag, so such a
        // chunk tag also ends up here.
        if (tagValues.size() < 2) {
            log.warn("Invalid chunk tag - missing index or total: {}", tagValues);
            return Optional.empty();
        }

        try {
            // The first tag value is read as the index and the second as the total; for ["chunk",
            // "2", "5"] this gives index 2 of 5.
            int index = Integer.parseInt(tagValues.get(0));
            int total = Integer.parseInt(tagValues.get(1));

            // Extract d-tag prefix
            String dTagPrefix = extractDTagPrefix(event);
            if (dTagPrefix == null) {
                log.warn("Chunk event missing d-tag or invalid d-tag format");
                return Optional.empty();
            }

            // Check compression
            boolean compressed = findTag(event, COMPRESSED_TAG)
                    .map(attrs -> attrs.contains("gzip"))
                    .orElse(false);

            // Get version (optional)
            String version = findTag(event, VERSION_TAG)
                    .filter(attrs -> !attrs.isEmpty())
                    .map(attrs -> attrs.get(0))
                    .orElse("1");

            return Optional.of(new ChunkMetadata(index, total, dTagPrefix, compressed, version));
        } catch (NumberFormatException e) {
            log.warn("Invalid chunk index/total in tag: {}", tagValues);
            return Optional.empty();
        }
    }

    /**
     * Fetches every event of this author and kind, keeps those whose d-tag starts with the prefix
     * plus "-chunk-", and returns empty on no match, on failed validation or on a failed join
     * instead of throwing.
     */
    public Optional<ReassembledContent> reassemble(String dTagPrefix, String authorPubkey, int kind) {
        Objects.requireNonNull(dTagPrefix, "dTagPrefix must not be null");
        Objects.requireNonNull(authorPubkey, "authorPubkey must not be null");

        // Query all chunk events with matching prefix
        List<GenericEvent> allChunks = new ArrayList<>();

        NostrEventFilter baseFilter = NostrEventFilter.builder()
                .kinds(new int[]{kind})
                .authors(new String[]{authorPubkey})
                .build();

        List<GenericEvent> candidates = eventStore.query(baseFilter);

        // Filter by d-tag prefix
        for (GenericEvent candidate : candidates) {
            String dTag = extractDTag(candidate);
            // This is only a prefix test on the raw d-tag, so for prefix "a" an event with d-tag
            // "a-chunk-b-chunk-2" is also kept; its parsed prefix is "a-chunk-b", and
            // validateChunks then rejects the whole group as having inconsistent prefixes.
            if (dTag != null && dTag.startsWith(dTagPrefix + "-chunk-")) {
                allChunks.add(candidate);
            }
        }

        if (allChunks.isEmpty()) {
            log.debug("No chunks found for prefix: {}, author: {}, kind: {}", dTagPrefix, authorPubkey, kind);
            return Optional.empty();
        }

        // Validate all chunks are present
        ChunkValidationResult validation = validateChunks(allChunks);
        if (!validation.valid()) {
            log.warn("Chunk validation failed for prefix {}: {}", dTagPrefix, validation.errorMessage());
            return Optional.empty();
        }

        // Reassemble
        try {
            // reassembleChunks validates again and throws ChunkValidationException for encrypted
            // content, which is turned into an empty result here.
            return Optional.of(reassembleChunks(allChunks));
        } catch (ChunkValidationException e) {
            log.warn("Failed to reassemble chunks: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Unlike reassemble, this throws ChunkValidationException on empty input, failed validation or
     * encrypted-looking content. Chunks are sorted by index, their content is appended with null
     * content counted as empty, and the newest createdAt of any chunk becomes the result
     * timestamp.
     */
    public ReassembledContent reassembleChunks(List<GenericEvent> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            throw new ChunkValidationException("No chunks provided for reassembly");
        }

        // Validate first
        ChunkValidationResult validation = validateChunks(chunks);
        if (!validation.valid()) {
            throw new ChunkValidationException(validation);
        }

        // Refuse to reassemble chunks that look like encrypted payloads;
        // the client is expected to decrypt and reassemble them.
        for (GenericEvent c : chunks) {
            // One encrypted-looking chunk is enough to reject the whole set.
            if (looksEncryptedContent(c.getContent())) {
                throw new ChunkValidationException("Refusing to reassemble encrypted chunks server-side; decrypt on client and reassemble plaintext");
            }
        }

        // Sort by chunk index
        List<GenericEvent> sortedChunks = chunks.stream()
                .sorted(Comparator.comparingInt(this::extractChunkIndex))
                .toList();

        // Get metadata from first chunk (all should be consistent after validation)
        ChunkMetadata metadata = getChunkMetadata(sortedChunks.get(0))
                .orElseThrow(() -> new ChunkValidationException("Failed to extract metadata from first chunk"));

        // Concatenate content in order
        StringBuilder combinedContent = new StringBuilder();
        // Instant.MIN makes the first chunk's time always win the comparison, so after the loop
        // this holds the maximum createdAt over all chunks.
        Instant latestTimestamp = Instant.MIN;

        for (GenericEvent chunk : sortedChunks) {
            combinedContent.append(chunk.getContent() != null ? chunk.getContent() : "");

            // Track the latest timestamp from any chunk
            Instant chunkTime = Instant.ofEpochSecond(chunk.getCreatedAt());
            if (chunkTime.isAfter(latestTimestamp)) {
                latestTimestamp = chunkTime;
            }
        }

        String reassembled = combinedContent.toString();
        int chunkCount = sortedChunks.size();

        // Validation only makes total and prefix agree across chunks, so the compressed flag comes
        // from the lowest-index chunk alone and decides whether the joined string is gunzipped.
        if (metadata.compressed()) {
            // Decompress gzip content
            long compressedSize = GzipDecompressor.getCompressedSize(reassembled);
            String decompressed = GzipDecompressor.decompress(reassembled);

            log.debug("Decompressed {} bytes -> {} bytes from {} chunks",
                    compressedSize, decompressed.length(), chunkCount);

            return ReassembledContent.compressed(decompressed, chunkCount, compressedSize, latestTimestamp);
        }

        return ReassembledContent.uncompressed(reassembled, chunkCount, latestTimestamp);
    }

    /**
     * Returns an error result rather than throwing. The first chunk's total and prefix are the
     * reference for all others, and indices are checked against the range 0 to total-1.
     */
    public ChunkValidationResult validateChunks(List<GenericEvent> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return ChunkValidationResult.error("No chunks provided");
        }

        // Extract metadata from all chunks
        List<ChunkMetadata> metadataList = new ArrayList<>();
        for (GenericEvent chunk : chunks) {
            Optional<ChunkMetadata> meta = getChunkMetadata(chunk);
            if (meta.isEmpty()) {
                // A single chunk without parseable metadata fails the whole set, before any count
                // checks.
                return ChunkValidationResult.error("Event is not a valid chunk event");
            }
            metadataList.add(meta.get());
        }

        // Check for inconsistent total counts
        int expectedTotal = metadataList.get(0).total();
        String expectedPrefix = metadataList.get(0).dTagPrefix();

        for (ChunkMetadata meta : metadataList) {
            if (meta.total() != expectedTotal) {
                return ChunkValidationResult.error(
                        String.format("Inconsistent total counts: expected %d, found %d",
                                expectedTotal, meta.total()));
            }
            if (!expectedPrefix.equals(meta.dTagPrefix())) {
                return ChunkValidationResult.error(
                        String.format("Inconsistent d-tag prefixes: expected '%s', found '%s'",
                                expectedPrefix, meta.dTagPrefix()));
            }
        }

        // Check for missing and duplicate chunks
        Set<Integer> seenIndices = new HashSet<>();
        List<Integer> duplicates = new ArrayList<>();

        for (ChunkMetadata meta : metadataList) {
            int idx = meta.index();
            // Set.add returns false for an index already seen, so an index appearing three times
            // is recorded twice in duplicates.
            if (!seenIndices.add(idx)) {
                duplicates.add(idx);
            }
        }

        List<Integer> missing = new ArrayList<>();
        // With total 3 and indices [0, 2, 2], this finds missing [1], and duplicates is [2], so
        // the combined invalid result is returned.
        for (int i = 0; i < expectedTotal; i++) {
            if (!seenIndices.contains(i)) {
                missing.add(i);
            }
        }

        if (!missing.isEmpty() && !duplicates.isEmpty()) {
            return ChunkValidationResult.invalid(missing, duplicates);
        }
        if (!missing.isEmpty()) {
            return ChunkValidationResult.missingChunks(missing);
        }
        if (!duplicates.isEmpty()) {
            return ChunkValidationResult.duplicateChunks(duplicates);
        }

        return ChunkValidationResult.success();
    }

    /**
     * Queries events with automatic chunk reassembly.
     *
     * @param filter the query filter
     * @return query results with chunked events reassembled
     */
    public List<GenericEvent> queryWithReassembly(NostrEventFilter filter) {
        // Integer.MAX_VALUE is capped to 10,000,000 in the two-argument version, and the store is
        // then asked for 100,000,000 events, which still fits in an int.
        return queryWithReassembly(filter, Integer.MAX_VALUE);
    }

    @Override
    public List<GenericEvent> queryWithReassembly(NostrEventFilter filter, int limit) {
        Objects.requireNonNull(filter, "filter must not be null");

        // Cap the requested limit before scaling it for the database query
        int cappedLimit = Math.min(limit, 10_000_000);

        // Query extra events so chunks are not cut off (the caller's limit is re-applied after reassembly)
        List<GenericEvent> rawResults = eventStore.query(filter, cappedLimit * 10);

        // Separate chunked from regular events
        List<GenericEvent> regularEvents = new ArrayList<>();
        // Chunks are grouped by author, kind and d-tag prefix together, so equal prefixes from
        // different authors or kinds never mix.
        Map<ChunkGroupKey, List<GenericEvent>> chunkGroups = new HashMap<>();

        for (GenericEvent event : rawResults) {
            Optional<ChunkMetadata> metadata = getChunkMetadata(event);
            if (metadata.isPresent()) {
                ChunkMetadata meta = metadata.get();
                ChunkGroupKey key = new ChunkGroupKey(
                        event.getPubKey().toString(),
                        event.getKind(),
                        meta.dTagPrefix());

                // Events without valid chunk metadata, including those with a malformed chunk tag,
                // go to regularEvents and are returned unchanged.
                chunkGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(event);
            } else {
                regularEvents.add(event);
            }
        }

        // Reassemble chunk groups
        List<GenericEvent> result = new ArrayList<>(regularEvents);

        // HashMap iteration order is unspecified, but the final sort by createdAt makes the output
        // order independent of it.
        for (Map.Entry<ChunkGroupKey, List<GenericEvent>> entry : chunkGroups.entrySet()) {
            ChunkGroupKey key = entry.getKey();
            List<GenericEvent> chunks = entry.getValue();

            // If chunks appear encrypted, do not attempt server-side reassembly.
            // Return the raw chunk events so the client can decrypt and reassemble.
            boolean encrypted = chunks.stream().anyMatch(c -> looksEncryptedContent(c.getContent()));
            // Encrypted groups are returned as their raw chunk events, so the caller may get
            // several events for one unit and must join them itself.
            if (encrypted) {
                log.debug("Skipping reassembly for encrypted chunk group {} ({} chunks) — passing raw chunks to client",
                        key, chunks.size());
                result.addAll(chunks);
                continue;
            }

            ChunkValidationResult validation = validateChunks(chunks);
            // Groups that fail validation or reassembly add nothing to the result, so their chunks
            // are dropped from the output entirely.
            if (validation.valid()) {
                try {
                    ReassembledContent reassembled = reassembleChunks(chunks);

                    // Create a synthetic event with reassembled content
                    GenericEvent reassembledEvent = createReassembledEvent(
                            chunks.get(0), reassembled);
                    // The template is the first chunk in store order, not necessarily index 0, so
                    // its non-chunk tags are what the synthetic event carries.
                    result.add(reassembledEvent);

                    log.debug("Reassembled {} chunks for {}/{}/{}",
                            chunks.size(), key.authorPubkey, key.kind, key.dTagPrefix);
                } catch (ChunkValidationException e) {
                    log.warn("Failed to reassemble chunk group {}: {}", key, e.getMessage());
                }
            } else {
                log.warn("Incomplete chunk group {} - {}", key, validation.errorMessage());
            }
        }

        // Re-apply the caller's limit, newest first as the store returns them
        return result.stream().sorted(Comparator.comparing(GenericEvent::getCreatedAt).reversed())
                .limit(limit).collect(Collectors.toList());
    }

    // ===== Helper Methods =====

    private Optional<List<String>> findTag(GenericEvent event, String tagCode) {
        // Returns the values of the first tag whose code matches; later tags with the same code
        // are ignored.
        if (event.getTags() == null) {
            return Optional.empty();
        }

        for (BaseTag tag : event.getTags()) {
            String code = extractTagCode(tag);
            if (tagCode.equals(code)) {
                List<String> values = new ArrayList<>();

                // Get all parameters from the tag using getParams() method
                if (tag instanceof GenericTag genericTag) {
                    List<String> params = genericTag.getParams();
                    if (params != null) {
                        for (String param : params) {
                            if (param != null) {
                                values.add(param);
                            }
                        }
                    }
                }

                // Null params are skipped, so the list indices used by callers count only non-null
                // values.
                return Optional.of(values);
            }
        }

        return Optional.empty();
    }

    /**
     * Maps a null code to "", so callers can compare with equals without a null check.
     */
    private String extractTagCode(BaseTag tag) {
        if (tag instanceof GenericTag genericTag) {
            String code = genericTag.getCode();
            return code != null ? code : "";
        }
        return tag.getCode() != null ? tag.getCode() : "";
    }

    /**
     * Returns the first d-tag value, or null when the d-tag is absent or has no values.
     */
    private String extractDTag(GenericEvent event) {
        return findTag(event, D_TAG)
                .filter(attrs -> !attrs.isEmpty())
                .map(attrs -> attrs.get(0))
                .orElse(null);
    }

    /**
     * The greedy group takes everything before the last "-chunk-" that is followed by digits only:
     * "notes-chunk-3" gives "notes", "a-chunk-b-chunk-2" gives "a-chunk-b", and "notes-chunk-x"
     * gives null.
     */
    private String extractDTagPrefix(GenericEvent event) {
        String dTag = extractDTag(event);
        if (dTag == null) {
            return null;
        }

        Matcher matcher = CHUNK_D_TAG_PATTERN.matcher(dTag);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Any content containing "?iv=" counts as encrypted; null or empty content never does.
     */
    private static boolean looksEncryptedContent(String content) {
        if (content == null || content.isEmpty()) return false;
        return content.contains("?iv=");
    }

    /**
     * Used only as a sort key; -1 for events without metadata would sort them first, but callers
     * sort only after validation has given every chunk metadata.
     */
    private int extractChunkIndex(GenericEvent event) {
        return getChunkMetadata(event)
                .map(ChunkMetadata::index)
                .orElse(-1);
    }

    /**
     * Builds a new event with the template's pubkey and kind, the latest chunk timestamp as
     * createdAt, and the joined content, so the final newest-first sort places the unit by its
     * most recent chunk.
     */
    private GenericEvent createReassembledEvent(GenericEvent templateChunk, ReassembledContent reassembled) {
        // Create a copy of the template chunk with reassembled content
        GenericEvent event = new GenericEvent();
        event.setPubKey(templateChunk.getPubKey());
        event.setKind(templateChunk.getKind());
        event.setCreatedAt(reassembled.latestChunkTimestamp().getEpochSecond());
        event.setContent(reassembled.content());

        // Filter out chunk-related tags from the template
        List<BaseTag> filteredTags = new ArrayList<>();
        if (templateChunk.getTags() != null) {
            for (BaseTag tag : templateChunk.getTags()) {
                String code = extractTagCode(tag);
                // The chunk, compressed and v tags describe the split form only and are dropped;
                // every other tag is kept in its original order.
                if (!CHUNK_TAG.equals(code) &&
                    !COMPRESSED_TAG.equals(code) &&
                    !VERSION_TAG.equals(code)) {
                    // Update d-tag to prefix
                    if (D_TAG.equals(code)) {
                        // The d-tag is rewritten from "notes-chunk-0" to "notes" so the synthetic
                        // event carries the unit's prefix; if no prefix can be parsed the original
                        // d-tag is kept as is.
                        String prefix = extractDTagPrefix(templateChunk);
                        if (prefix != null) {
                            filteredTags.add(GenericTag.of(D_TAG, new String[]{prefix}));
                            continue;
                        }
                    }
                    filteredTags.add(tag);
                }
            }
        }
        event.setTags(filteredTags);

        return event;
    }

    /**
     * Composite key for grouping chunks.
     */
    private record ChunkGroupKey(String authorPubkey, int kind, String dTagPrefix) {}
}
