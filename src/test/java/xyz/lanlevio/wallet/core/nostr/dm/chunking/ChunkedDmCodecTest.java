/*
 * Tests ChunkedDmCodec on its own: encoding a token-transfer JSON into chunks, optional gzip
 * compression, and the chunk-count limit. The round-trip test builds a PendingChunkAssembly by
 * hand from the encoded chunks and hands it to decodeTokenTransfer, bypassing ChunkAssembler.
 * testConfig fixes every ChunkedDmConfig field except compression on or off, direct limit, chunk
 * size, maximum chunks and maximum bytes.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;

/**
 * Unit tests for {@link ChunkedDmCodec}.
 */
class ChunkedDmCodecTest {

    /**
     * Verifies that chunked payloads can be encoded and decoded losslessly.
     */
    @Test
    void shouldRoundTripTokenTransferPayload() {
        // Arrange
        var config = testConfig(false, 2048, 128, 16, 4096);
        // Chunks of 128 characters split the 245-character token and its JSON wrapper into several
        // chunks.
        var codec = new ChunkedDmCodec(config);
        var payloadJson = tokenTransferJson("cashu" + "A".repeat(240));

        // Act
        var encoded = codec.encodeTokenTransfer("transfer-1", payloadJson.getBytes());
        // The assembly is seeded with chunk 0, and the loop adds the remaining chunks in order.
        var assembly = new PendingChunkAssembly(
                encoded.chunks().get(0),
                "event-0",
                Instant.now(),
                Instant.now()
        );
        for (int index = 1; index < encoded.chunks().size(); index++) {
            assembly.addChunk(encoded.chunks().get(index), "event-" + index, Instant.now(), Instant.now());
        }
        // Decoding must restore the exact JSON string, not just an equivalent token.
        var decoded = codec.decodeTokenTransfer(assembly);

        // Assert
        assertThat(decoded.payloadJson()).isEqualTo(payloadJson);
        assertThat(decoded.message().token()).isEqualTo("cashu" + "A".repeat(240));
    }

    /**
     * Verifies that eligible payloads can be compressed before chunking.
     */
    @Test
    void shouldCompressLargeRepetitivePayloads() {
        // Arrange
        var config = new ChunkedDmConfig(
                true,
                false,
                Set.of(),
                2048,
                256,
                16,
                8192,
                Duration.ofMinutes(15),
                Duration.ofHours(24),
                500,
                new ChunkedDmConfig.Compression(true, 32, 0.99)
        );
        // The compression block is enabled with a minimum of 32 and a ratio bound of 0.99, unlike
        // the helper's disabled block with a minimum of 1024.
        var codec = new ChunkedDmCodec(config);
        // A run of 4096 copies of one letter gzips to far fewer bytes than the input, so the codec
        // chooses gzip.
        var tokenText = "cashu" + "Z".repeat(4096);
        var payloadJson = tokenTransferJson(tokenText);

        // Act
        var encoded = codec.encodeTokenTransfer("transfer-2", payloadJson.getBytes());

        // Assert
        assertThat(encoded.contentEncoding()).isEqualTo("gzip");
    }

    /**
     * Verifies that the codec refuses payloads that would need too many chunks.
     */
    @Test
    void shouldRejectPayloadsThatNeedTooManyChunks() {
        // Arrange
        var config = testConfig(false, 2048, 8, 2, 4096);
        // At 8 characters per chunk, the 517-character token alone, carried as is, would already
        // need 65 chunks, far over the limit of 2.
        var codec = new ChunkedDmCodec(config);
        var payloadJson = tokenTransferJson("cashu" + "B".repeat(512));

        // Act / Assert
        assertThatThrownBy(() -> codec.encodeTokenTransfer("transfer-3", payloadJson.getBytes()))
                .isInstanceOf(OversizeDirectMessageException.class)
                .hasMessageContaining("maxChunks");
    }

    /**
     * Arguments are placed positionally into ChunkedDmConfig. TTLs and the trailing 500 are the
     * same for all tests here, and when compression is enabled the helper uses a minimum of 1024
     * and a ratio of 0.9.
     */
    private ChunkedDmConfig testConfig(
            final boolean compressionEnabled,
            final int directLimit,
            final int chunkChars,
            final int maxChunks,
            final int maxBytes
    ) {
        return new ChunkedDmConfig(
                true,
                false,
                Set.of(),
                directLimit,
                chunkChars,
                maxChunks,
                maxBytes,
                Duration.ofMinutes(15),
                Duration.ofHours(24),
                500,
                new ChunkedDmConfig.Compression(compressionEnabled, 1024, 0.9)
        );
    }

    /**
     * createdAt is null, so the JSON holds no run-dependent timestamp.
     */
    private String tokenTransferJson(final String token) {
        return TokenTransferMessage.builder(token)
                .memo("Chunked test payload")
                .amountHint(1000L)
                .unit("sat")
                .voucherId("voucher-1")
                .requestId("request-1")
                .createdAt(null)
                .build()
                .toJson();
    }
}
