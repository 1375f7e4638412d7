/*
 * Drives ChunkAssembler through its lifecycle with chunks produced by the real ChunkedDmCodec.
 * chunkedMessages encodes one token-transfer payload and wraps each chunk in a DmMessage, pairing
 * the two. The tests then feed those pairs to process in chosen orders. Duplicates, conflicting
 * bodies, a tampered final chunk and elapsed time each change the outcome. pendingAssemblyCount
 * shows whether a failed or expired transfer left any state behind.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;

/**
 * Unit tests for {@link ChunkAssembler}.
 *
 * <p>These tests focus on the assembly lifecycle rather than the low-level payload
 * packing details already covered by {@link ChunkedDmCodecTest}.</p>
 */
class ChunkAssemblerTest {

    private static final String SENDER = "a".repeat(64);
    private static final String RECIPIENT = "b".repeat(64);

    /**
     * Verifies that identical duplicate chunk deliveries are treated as idempotent.
     */
    @Test
    void shouldIgnoreIdenticalDuplicateChunks() {
        // Arrange
        var assembler = new ChunkAssembler(testConfig(Duration.ofMinutes(15)));
        // The 245-character token, inside its JSON wrapper, exceeds the 256-character chunk size,
        // so the loops below see more than one chunk.
        var envelopes = chunkedMessages("cashu" + "C".repeat(240), "transfer-duplicate");

        // Act
        var firstDelivery = assembler.process(envelopes.get(0).dmMessage(), envelopes.get(0).chunkMessage());
        // An identical re-delivery of chunk 0 must neither complete the transfer nor throw.
        var duplicateDelivery = assembler.process(envelopes.get(0).dmMessage(), envelopes.get(0).chunkMessage());
        ChunkAssembler.CompletedChunkedDm completed = null;
        // completed is overwritten on every pass, so it ends as the result of the last chunk,
        // which is the one expected to finish the assembly.
        for (int index = 1; index < envelopes.size(); index++) {
            var result = assembler.process(envelopes.get(index).dmMessage(), envelopes.get(index).chunkMessage());
            completed = result.orElse(null);
        }

        // Assert
        assertThat(firstDelivery).isEmpty();
        assertThat(duplicateDelivery).isEmpty();
        assertThat(completed).isNotNull();
        assertThat(completed.message().token()).isEqualTo("cashu" + "C".repeat(240));
    }

    /**
     * Verifies that conflicting duplicate chunk bodies are rejected and cleared.
     */
    @Test
    void shouldRejectConflictingDuplicateChunks() {
        // Arrange
        var assembler = new ChunkAssembler(testConfig(Duration.ofMinutes(15)));
        var envelopes = chunkedMessages("cashu" + "D".repeat(240), "transfer-conflict");
        assembler.process(envelopes.get(0).dmMessage(), envelopes.get(0).chunkMessage());
        // Every field is copied from chunk 0 except the payload, which gains one extra character;
        // this gives the same index with a different body.
        var conflictingChunk = new ChunkedDmMessage(
                envelopes.get(0).chunkMessage().type(),
                envelopes.get(0).chunkMessage().version(),
                envelopes.get(0).chunkMessage().payloadType(),
                envelopes.get(0).chunkMessage().payloadVersion(),
                envelopes.get(0).chunkMessage().transferId(),
                envelopes.get(0).chunkMessage().chunkIndex(),
                envelopes.get(0).chunkMessage().chunkTotal(),
                envelopes.get(0).chunkMessage().contentEncoding(),
                envelopes.get(0).chunkMessage().contentLength(),
                envelopes.get(0).chunkMessage().contentSha256(),
                envelopes.get(0).chunkMessage().payload() + "x"
        );

        // Act / Assert
        assertThatThrownBy(() -> assembler.process(envelopes.get(0).dmMessage(), conflictingChunk))
                .isInstanceOf(ChunkedDmProcessingException.class)
                .hasMessageContaining("conflicting payload");
        // The conflict discards the whole transfer, not just the offending chunk.
        assertThat(assembler.pendingAssemblyCount()).isZero();
    }

    /**
     * Verifies that checksum mismatches clear the assembly state.
     */
    @Test
    void shouldRejectChecksumMismatch() {
        // Arrange
        var assembler = new ChunkAssembler(testConfig(Duration.ofMinutes(15)));
        var envelopes = chunkedMessages("cashu" + "E".repeat(240), "transfer-hash");
        // Only the last chunk is tampered with, so the earlier chunks are accepted and the failure
        // can only appear once the assembly is complete.
        var originalPayload = envelopes.get(envelopes.size() - 1).chunkMessage().payload();
        // Swaps the first character between A and B, so the new payload always differs from the
        // original while keeping its length. The declared contentSha256 is left unchanged.
        var replacement = (originalPayload.charAt(0) == 'A') ? 'B' : 'A';
        var tamperedLastChunk = new ChunkedDmMessage(
                envelopes.get(envelopes.size() - 1).chunkMessage().type(),
                envelopes.get(envelopes.size() - 1).chunkMessage().version(),
                envelopes.get(envelopes.size() - 1).chunkMessage().payloadType(),
                envelopes.get(envelopes.size() - 1).chunkMessage().payloadVersion(),
                envelopes.get(envelopes.size() - 1).chunkMessage().transferId(),
                envelopes.get(envelopes.size() - 1).chunkMessage().chunkIndex(),
                envelopes.get(envelopes.size() - 1).chunkMessage().chunkTotal(),
                envelopes.get(envelopes.size() - 1).chunkMessage().contentEncoding(),
                envelopes.get(envelopes.size() - 1).chunkMessage().contentLength(),
                envelopes.get(envelopes.size() - 1).chunkMessage().contentSha256(),
                replacement + originalPayload.substring(1)
        );

        // Act
        for (int index = 0; index < envelopes.size() - 1; index++) {
            // Every chunk but the last is delivered; the tampered last chunk is a new index, so
            // the duplicate check cannot catch it.
            assembler.process(envelopes.get(index).dmMessage(), envelopes.get(index).chunkMessage());
        }

        // Assert
        assertThatThrownBy(() -> assembler.process(envelopes.get(envelopes.size() - 1).dmMessage(), tamperedLastChunk))
                .isInstanceOf(ChunkedDmProcessingException.class)
                .hasMessageContaining("checksum");
        // The checksum failure also removes the assembly.
        assertThat(assembler.pendingAssemblyCount()).isZero();
    }

    /**
     * Verifies that incomplete assemblies expire after the configured TTL.
     */
    @Test
    void shouldExpireIncompleteAssemblies() throws InterruptedException {
        // Arrange
        var assembler = new ChunkAssembler(testConfig(Duration.ofMillis(20)));
        // A 20 ms TTL against a 60 ms sleep leaves a threefold margin, so slow scheduling does not
        // make the test flaky.
        var envelopes = chunkedMessages("cashu" + "F".repeat(240), "transfer-expire");

        // Act
        assembler.process(envelopes.get(0).dmMessage(), envelopes.get(0).chunkMessage());
        // One chunk of a multi-chunk transfer leaves exactly one pending assembly.
        assertThat(assembler.pendingAssemblyCount()).isEqualTo(1L);
        Thread.sleep(60);
        // Expiry only happens when this method is called, so the sleep alone changes nothing.
        assembler.expireStaleAssemblies();

        // Assert
        assertThat(assembler.pendingAssemblyCount()).isZero();
    }

    /**
     * In order, the numbers are the direct-send limit 4096, chunk size 256, maximum chunks 16 and
     * maximum bytes 8192; compression is off.
     */
    private ChunkedDmConfig testConfig(final Duration assemblyTtl) {
        return new ChunkedDmConfig(
                true,
                false,
                Set.of(),
                4096,
                256,
                16,
                8192,
                assemblyTtl,
                Duration.ofHours(24),
                500,
                new ChunkedDmConfig.Compression(false, 1024, 0.9)
        );
    }

    private List<ChunkEnvelope> chunkedMessages(final String token, final String transferId) {
        // The codec has its own 15-minute config, so the TTL passed to the assembler in a test
        // only affects the assembler.
        var codec = new ChunkedDmCodec(testConfig(Duration.ofMinutes(15)));
        var payloadJson = TokenTransferMessage.builder(token)
                .memo("Assembly test payload")
                .amountHint(2000L)
                .unit("sat")
                .voucherId("voucher-assembly")
                .createdAt(null)
                .build()
                .toJson();

        var encoded = codec.encodeTokenTransfer(transferId, payloadJson.getBytes());
        var envelopes = new ArrayList<ChunkEnvelope>();
        for (int index = 0; index < encoded.chunks().size(); index++) {
            // Each chunk's timestamp is one second later than the previous one.
            var createdAt = Instant.now().plusSeconds(index);
            // The DM content is the chunk's JSON, and the p tag names the recipient, as on a
            // received direct message.
            var dmMessage = new DmMessage(
                    "event-" + index,
                    SENDER,
                    RECIPIENT,
                    encoded.chunks().get(index).toJson(),
                    createdAt,
                    List.of(List.of("p", RECIPIENT))
            );
            // The parsed chunk is stored next to its DM, so tests can pass both to process without
            // re-parsing.
            envelopes.add(new ChunkEnvelope(dmMessage, encoded.chunks().get(index)));
        }
        return envelopes;
    }

    private record ChunkEnvelope(DmMessage dmMessage, ChunkedDmMessage chunkMessage) {
    }
}
