/*
 * Turns a token-transfer payload into a list of chunk envelopes, and turns a completed assembly
 * back into a verified TokenTransferMessage. Encoding hashes the original bytes and lets
 * ChunkedDmCompressor choose identity or gzip. It then base64-encodes the result, splits the text
 * with splitPayload and checks each envelope against the send budget. Decoding runs the reverse
 * path: base64 decode, bounded restore, length and SHA-256 checks against the assembly's metadata,
 * then JSON parsing. ChunkAssembler calls decodeTokenTransfer only after a transfer's assembly
 * reports complete.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;
import xyz.lanlevio.wallet.core.util.ConstantTime;

/**
 * Encodes and decodes chunked token transfer envelopes.
 */
public class ChunkedDmCodec {

    private final ChunkedDmConfig config;
    private final ChunkedDmCompressor compressor;

    public ChunkedDmCodec(ChunkedDmConfig config) {
        this.config = Objects.requireNonNull(config, "config is required");
        this.compressor = new ChunkedDmCompressor(config.compression());
    }

    public EncodedChunks encodeTokenTransfer(String transferId, byte[] originalPayloadBytes) {
        Objects.requireNonNull(transferId, "transferId is required");
        Objects.requireNonNull(originalPayloadBytes, "originalPayloadBytes is required");
        // The check uses the uncompressed size, the same bound the receiver applies to
        // content_length in validateChunk, so a payload the receiver would reject is never split.
        if (originalPayloadBytes.length > config.maxReassembledBytes()) {
            throw new OversizeDirectMessageException(
                null,
                originalPayloadBytes.length,
                "max_reassembled_bytes_exceeded",
                "Chunked DM payload exceeds maxReassembledBytes"
            );
        }

        // The digest covers the original bytes before compression, so the receiver checks what it
        // gets after restoring, whichever encoding was chosen.
        String contentSha256 = compressor.sha256Hex(originalPayloadBytes);
        ChunkedDmCompressor.PreparedPayload preparedPayload = compressor.prepare(originalPayloadBytes);
        String base64Payload = Base64.getEncoder().encodeToString(preparedPayload.payloadBytes());
        List<String> fragments = splitPayload(base64Payload);
        // The fragment count is known only after compression and splitting; going over maxChunks
        // here means the receiver would reject the chunk_total.
        if (fragments.size() > config.maxChunks()) {
            throw new OversizeDirectMessageException(
                null,
                originalPayloadBytes.length,
                "max_chunks_exceeded",
                "Chunked DM payload exceeds maxChunks"
            );
        }

        List<ChunkedDmMessage> chunks = new ArrayList<>(fragments.size());
        for (int index = 0; index < fragments.size(); index++) {
            ChunkedDmMessage chunk = ChunkedDmMessage.tokenTransferChunk(
                transferId,
                index,
                fragments.size(),
                preparedPayload.contentEncoding(),
                originalPayloadBytes.length,
                contentSha256,
                fragments.get(index)
            );
            // Each serialized chunk is measured in full, metadata included. A fragment within
            // chunkPayloadChars can still fail if the JSON fields push it past
            // directSendLimitBytes, and one oversize chunk aborts the whole encode.
            verifyEnvelopeBudget(chunk);
            chunks.add(chunk);
        }

        return new EncodedChunks(
            chunks,
            contentSha256,
            originalPayloadBytes.length,
            preparedPayload.contentEncoding()
        );
    }

    public DecodedPayload decodeTokenTransfer(PendingChunkAssembly assembly) {
        Objects.requireNonNull(assembly, "assembly is required");
        byte[] compressedOrIdentity = decodeBase64(assembly.reassembledPayload());
        byte[] originalPayload = compressor.restore(
            assembly.contentEncoding(),
            compressedOrIdentity,
            config.maxReassembledBytes()
        );
        // Length is compared before the hash as a cheap first check; both failures report
        // hash_mismatch.
        if (originalPayload.length != assembly.contentLength()) {
            throw new ChunkedDmProcessingException("hash_mismatch", "Chunked payload length verification failed");
        }

        String actualSha256 = compressor.sha256Hex(originalPayload);
        // Compared with ConstantTime.hexEquals against the content_sha256 that the chunks carried.
        if (!ConstantTime.hexEquals(actualSha256, assembly.contentSha256())) {
            throw new ChunkedDmProcessingException("hash_mismatch", "Chunked payload checksum verification failed");
        }

        String payloadJson = new String(originalPayload, StandardCharsets.UTF_8);
        try {
            TokenTransferMessage message = TokenTransferMessage.fromJson(payloadJson);
            return new DecodedPayload(message, payloadJson, originalPayload);
        } catch (TokenTransferMessage.TokenTransferSerializationException exception) {
            // Parse failures are rethrown as ChunkedDmProcessingException, the type ChunkAssembler
            // catches in order to drop the assembly before rethrowing.
            throw new ChunkedDmProcessingException(
                "invalid_metadata",
                "Reassembled chunk payload is not a TokenTransferMessage",
                exception
            );
        }
    }

    private List<String> splitPayload(String base64Payload) {
        // Fragments are sized evenly rather than filled to the cap. With the default 24576 chars
        // and a 50000-character payload, targetChunks is ceil(50000/24576)=3 and chunkSize is
        // ceil(50000/3)=16667, giving fragments of 16667, 16667 and 16666 characters.
        int minChunks = base64Payload.length() > config.chunkPayloadChars() ? 2 : 1;
        int targetChunks = Math.max(minChunks, (int) Math.ceil((double) base64Payload.length() / config.chunkPayloadChars()));
        int chunkSize = Math.max(1, (int) Math.ceil((double) base64Payload.length() / targetChunks));
        List<String> fragments = new ArrayList<>(targetChunks);
        for (int start = 0; start < base64Payload.length(); start += chunkSize) {
            int end = Math.min(base64Payload.length(), start + chunkSize);
            fragments.add(base64Payload.substring(start, end));
        }
        // A payload that fits in one fragment is split in half, because ChunkAssembler rejects a
        // chunk_total below 2. A 10-character payload becomes 5 and 5; an empty payload produces
        // no fragments at all.
        if (fragments.size() == 1 && !fragments.isEmpty()) {
            String onlyFragment = fragments.remove(0);
            int midpoint = Math.max(1, onlyFragment.length() / 2);
            fragments.add(onlyFragment.substring(0, midpoint));
            fragments.add(onlyFragment.substring(midpoint));
        }
        return fragments;
    }

    private byte[] decodeBase64(String payload) {
        try {
            return Base64.getDecoder().decode(payload);
        } catch (IllegalArgumentException exception) {
            throw new ChunkedDmProcessingException(
                "invalid_metadata",
                "Chunked payload is not valid base64",
                exception
            );
        }
    }

    private void verifyEnvelopeBudget(ChunkedDmMessage chunk) {
        int envelopeBytes = chunk.toJson().getBytes(StandardCharsets.UTF_8).length;
        if (envelopeBytes > config.directSendLimitBytes()) {
            throw new OversizeDirectMessageException(
                null,
                envelopeBytes,
                "chunk_envelope_too_large",
                "Chunked DM envelope exceeds the configured directSendLimitBytes safety budget"
            );
        }
    }

    public record EncodedChunks(
        List<ChunkedDmMessage> chunks,
        String contentSha256,
        int contentLength,
        String contentEncoding
    ) {
    }

    public record DecodedPayload(
        TokenTransferMessage message,
        String payloadJson,
        byte[] payloadBytes
    ) {
    }
}
