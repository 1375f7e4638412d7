/*
 * Chooses between sending a payload as is or gzip-compressed, and reverses that choice on receipt
 * without letting the output grow past a limit the caller gives. It also hashes payloads as
 * lower-case hex SHA-256. The codec calls prepare and sha256Hex when encoding, and restore and
 * sha256Hex when decoding. The encoding name that prepare returns is the value restore later
 * branches on.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Bounded compression helper for chunked direct-message payloads.
 */
public class ChunkedDmCompressor {

    private static final HexFormat HEX = HexFormat.of();

    private final ChunkedDmConfig.Compression compression;

    public ChunkedDmCompressor(ChunkedDmConfig.Compression compression) {
        this.compression = Objects.requireNonNull(compression, "compression is required");
    }

    public PreparedPayload prepare(byte[] originalPayload) {
        Objects.requireNonNull(originalPayload, "originalPayload is required");
        // Small payloads skip gzip entirely; with the default 1024-byte threshold, a 900-byte
        // payload stays identity.
        if (!compression.enabled() || originalPayload.length < compression.thresholdBytes()) {
            return new PreparedPayload("identity", originalPayload);
        }

        byte[] compressedPayload = gzip(originalPayload);
        double ratio = (double) compressedPayload.length / originalPayload.length;
        // Compression is kept only when it saves enough. With minRatio 0.90, 2000 bytes shrinking
        // to 1900 gives 0.95 and is sent as identity, while shrinking to 1000 gives 0.5 and is
        // sent as gzip.
        if (ratio >= compression.minRatio()) {
            return new PreparedPayload("identity", originalPayload);
        }
        return new PreparedPayload("gzip", compressedPayload);
    }

    public byte[] restore(String contentEncoding, byte[] encodedPayload, int maxReassembledBytes) {
        Objects.requireNonNull(contentEncoding, "contentEncoding is required");
        Objects.requireNonNull(encodedPayload, "encodedPayload is required");
        if ("identity".equals(contentEncoding)) {
            // Identity data gets the same size bound as gzip output, and the input array itself is
            // returned.
            if (encodedPayload.length > maxReassembledBytes) {
                throw new ChunkedDmProcessingException("size_limit_exceeded", "Decoded payload exceeds maxReassembledBytes");
            }
            return encodedPayload;
        }
        if (!"gzip".equals(contentEncoding)) {
            throw new ChunkedDmProcessingException("invalid_metadata", "Unknown content encoding: " + contentEncoding);
        }

        try (
            ByteArrayInputStream input = new ByteArrayInputStream(encodedPayload);
            GZIPInputStream gzipInput = new GZIPInputStream(input);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // The running total is checked before each write. A small gzip body that inflates
            // hugely is stopped after at most one 8192-byte read past the limit, rather than being
            // buffered in full.
            while ((read = gzipInput.read(buffer)) >= 0) {
                total += read;
                if (total > maxReassembledBytes) {
                    throw new ChunkedDmProcessingException("size_limit_exceeded", "Decompressed payload exceeds maxReassembledBytes");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (ChunkedDmProcessingException exception) {
            // Rethrown unchanged so its size_limit_exceeded code is not replaced by
            // decompression_error.
            throw exception;
        } catch (IOException exception) {
            // Corrupt or truncated gzip data surfaces here as an IOException.
            throw new ChunkedDmProcessingException("decompression_error", "Failed to decompress chunked payload", exception);
        }
    }

    public String sha256Hex(byte[] payload) {
        Objects.requireNonNull(payload, "payload is required");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HEX.formatHex(digest.digest(payload));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private byte[] gzip(byte[] payload) {
        try (
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutput = new GZIPOutputStream(output)
        ) {
            gzipOutput.write(payload);
            // finish writes the gzip trailer before the buffer is read. The try-with-resources
            // close runs only after toByteArray, which is too late to include the trailer.
            gzipOutput.finish();
            return output.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to gzip chunked payload", exception);
        }
    }

    public record PreparedPayload(String contentEncoding, byte[] payloadBytes) {
        public PreparedPayload {
            Objects.requireNonNull(contentEncoding, "contentEncoding is required");
            Objects.requireNonNull(payloadBytes, "payloadBytes is required");
        }
    }
}
