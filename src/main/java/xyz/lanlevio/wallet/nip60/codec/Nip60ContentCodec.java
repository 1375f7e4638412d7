package xyz.lanlevio.wallet.nip60.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for encoding/decoding NIP-60 event content with optional compression.
 *
 * <p>Content can be stored in three formats:</p>
 *
 * <ul>
 *   <li><strong>Compressed</strong>: {@code v1:gzip:<base64-encoded-gzipped-json>}</li>
 *   <li><strong>Explicit Uncompressed</strong>: {@code v1:none:<json>}</li>
 *   <li><strong>Legacy Uncompressed</strong>: {@code <json>} (JSON directly)</li>
 * </ul>
 *
 * <p><strong>Compression Threshold</strong>: Content smaller than the threshold (512 bytes by
 * default) is stored uncompressed.</p>
 *
 * <p><strong>Thread Safety</strong>: Instances are immutable and thread-safe.</p>
 */
public class Nip60ContentCodec {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60ContentCodec.class);

    /**
     * Version prefix for gzip-compressed content.
     */
    public static final String VERSION_PREFIX_GZIP = "v1:gzip:";

    /**
     * Version prefix for explicitly uncompressed content.
     */
    public static final String VERSION_PREFIX_NONE = "v1:none:";

    /**
     * @deprecated Use {@link #VERSION_PREFIX_GZIP} instead.
     */
    @Deprecated
    public static final String VERSION_PREFIX = VERSION_PREFIX_GZIP;

    /**
     * Default compression threshold in bytes.
     * Content smaller than this will be stored uncompressed.
     */
    public static final int DEFAULT_COMPRESSION_THRESHOLD = 512;

    /**
     * Configured compression threshold for this codec instance.
     */
    private final int compressionThreshold;

    /**
     * Creates a codec with the default compression threshold (512 bytes).
     */
    public Nip60ContentCodec() {
        this(DEFAULT_COMPRESSION_THRESHOLD);
    }

    /**
     * Creates a codec with a custom compression threshold.
     *
     * @param compressionThreshold Content smaller than this (in bytes) will not be compressed
     */
    public Nip60ContentCodec(int compressionThreshold) {
        // The threshold is not range-checked. A value of zero or below attempts compression on
        // every non-empty input.
        this.compressionThreshold = compressionThreshold;
        LOGGER.debug("Nip60ContentCodec initialized with compression_threshold={}", compressionThreshold);
    }

    /**
     * Encodes content for storage in a NIP-60 event.
     *
     * <p>If the content size is at or above {@link #compressionThreshold}, it is compressed
     * using gzip and encoded as: {@code v1:gzip:<base64-encoded-gzipped-json>}</p>
     *
     * <p>If the content is smaller than the threshold (or compression doesn't reduce size),
     * it is returned as-is (uncompressed JSON).</p>
     *
     * @param content The JSON content to encode
     * @return The encoded content (compressed or uncompressed)
     */
    public String encode(String content) {
        // Null and empty input pass through unchanged, matching decode.
        if (content == null || content.isEmpty()) {
            return content;
        }

        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        int originalSize = contentBytes.length;

        // Skip compression for small content
        if (originalSize < compressionThreshold) {
            LOGGER.trace("content_below_threshold size={} threshold={}", originalSize, compressionThreshold);
            return content;
        }

        try {
            // Compress with gzip
            byte[] compressed = gzipCompress(contentBytes);
            String base64Compressed = Base64.getEncoder().encodeToString(compressed);
            String encoded = VERSION_PREFIX_GZIP + base64Compressed;

            // Only use compression if it actually reduces size
            if (encoded.length() < content.length()) {
                // Example: 1000 chars encoded to 300 gives 70.0%.
                double ratio = (1.0 - (double) encoded.length() / content.length()) * 100;
                LOGGER.debug("content_compressed original_size={} compressed_size={} ratio={}%",
                    originalSize, encoded.length(), String.format("%.1f", ratio));
                // Output that is not compressed is stored without any prefix, so decode reads it
                // as legacy JSON. encode never emits the v1:none: prefix.
                return encoded;
            } else {
                LOGGER.trace("compression_not_beneficial original={} compressed={}",
                    content.length(), encoded.length());
                return content;
            }

        } catch (IOException e) {
            // A compression failure falls back to the raw content, so encode does not throw for
            // it.
            LOGGER.warn("compression_failed, using original content", e);
            return content;
        }
    }

    /**
     * Decodes content from a NIP-60 event.
     *
     * <p>Supported formats:</p>
     * <ul>
     *   <li>{@code v1:gzip:<base64>} - gzip compressed</li>
     *   <li>{@code v1:none:<json>} - explicitly uncompressed</li>
     *   <li>{@code <json>} - legacy uncompressed</li>
     * </ul>
     *
     * @param content The encoded content
     * @return The decoded JSON content
     * @throws Nip60CodecException if decompression fails or format is invalid
     */
    public String decode(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // Check for gzip compressed format: v1:gzip:<base64-data>
        if (content.startsWith(VERSION_PREFIX_GZIP)) {
            // A bare "v1:gzip:" yields an empty array. GZIPInputStream then fails reading the
            // header, and that surfaces as Nip60CodecException.
            String base64Data = content.substring(VERSION_PREFIX_GZIP.length());

            try {
                // The basic decoder rejects characters outside the alphabet, including line
                // breaks, with IllegalArgumentException.
                byte[] compressed = Base64.getDecoder().decode(base64Data);
                byte[] decompressed = gzipDecompress(compressed);
                String result = new String(decompressed, StandardCharsets.UTF_8);
                // The compressed size includes the prefix. The decompressed size is in chars.
                LOGGER.debug("content_decompressed compressed_size={} decompressed_size={}",
                    content.length(), result.length());
                return result;

            } catch (IOException e) {
                throw new Nip60CodecException("Failed to decompress NIP-60 content", e);
            } catch (IllegalArgumentException e) {
                throw new Nip60CodecException("Invalid base64 in compressed NIP-60 content", e);
            }
        }

        // Check for explicitly uncompressed format: v1:none:<json>
        if (content.startsWith(VERSION_PREFIX_NONE)) {
            String plainData = content.substring(VERSION_PREFIX_NONE.length());
            LOGGER.trace("content_explicit_uncompressed size={}", plainData.length());
            return plainData;
        }

        // Check for unknown version prefixes (v2:, v3:, etc.)
        if (content.startsWith("v") && content.length() > 3) {
            int firstColon = content.indexOf(':');
            int secondColon = firstColon > 0 ? content.indexOf(':', firstColon + 1) : -1;
            if (firstColon > 0 && secondColon > firstColon) {
                String version = content.substring(0, firstColon);
                String algorithm = content.substring(firstColon + 1, secondColon);
                // If it looks like a version prefix pattern but isn't recognized, reject it
                if (version.matches("v\\d+")) {
                    throw new Nip60CodecException(
                        "Unsupported NIP-60 content format: " + version + ":" + algorithm);
                }
            }
        }

        // Legacy format: raw JSON without version prefix
        return content;
    }

    /**
     * Checks if the given content is compressed (starts with gzip version prefix).
     *
     * @param content The content to check
     * @return true if content uses gzip compression, false otherwise
     */
    public boolean isCompressed(String content) {
        // Null yields false rather than throwing.
        return content != null && content.startsWith(VERSION_PREFIX_GZIP);
    }

    /**
     * Checks if the given content has any compression version prefix.
     *
     * @param content The content to check
     * @return true if content has a version prefix (gzip or none), false for legacy raw JSON
     */
    public boolean hasVersionPrefix(String content) {
        return content != null && (
            content.startsWith(VERSION_PREFIX_GZIP) ||
            content.startsWith(VERSION_PREFIX_NONE));
    }

    /**
     * Gets the configured compression threshold.
     *
     * @return The threshold in bytes
     */
    public int getCompressionThreshold() {
        return compressionThreshold;
    }

    /**
     * Compresses data using gzip.
     */
    private byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray() so the gzip trailer is written. Reading
        // baos inside the try would give a truncated stream.
        try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
            gzos.write(data);
        }
        return baos.toByteArray();
    }

    /**
     * Decompresses gzip data.
     */
    private byte[] gzipDecompress(byte[] compressed) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPInputStream gzis = new GZIPInputStream(bais)) {
            byte[] buffer = new byte[8192];
            int len;
            // Reads until end of stream, so the whole decompressed payload is held in memory.
            while ((len = gzis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        }
        return baos.toByteArray();
    }
}
