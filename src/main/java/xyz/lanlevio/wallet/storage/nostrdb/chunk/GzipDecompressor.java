package xyz.lanlevio.wallet.storage.nostrdb.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import xyz.lanlevio.wallet.core.nostr.ports.ChunkValidationException;

/**
 * Utility for decompressing gzip-compressed chunk content.
 *
 * <p>When chunks are compressed (indicated by the {@code ["compressed", "gzip"]} tag),
 * the entire reassembled content is a single gzip stream. This class handles
 * base64 decoding and gzip decompression.</p>
 */
public final class GzipDecompressor {

    private static final int BUFFER_SIZE = 8192;

    private GzipDecompressor() {
        // Utility class
    }

    /**
     * Decompresses base64-encoded gzip content.
     *
     * @param base64GzipContent base64-encoded gzip data
     * @return decompressed UTF-8 string content
     * @throws ChunkValidationException if decompression fails
     */
    public static String decompress(String base64GzipContent) {
        // Null or empty input decodes to "" instead of throwing, so a compressed group whose
        // chunks are all empty reassembles to an empty string.
        if (base64GzipContent == null || base64GzipContent.isEmpty()) {
            return "";
        }

        try {
            // Decode base64 to bytes
            byte[] compressedBytes = Base64.getDecoder().decode(base64GzipContent);
            return decompressBytes(compressedBytes);
        } catch (IllegalArgumentException e) {
            // Base64 errors are rethrown as ChunkValidationException, so callers only need to
            // catch one exception type for any bad payload.
            throw new ChunkValidationException("Invalid base64 content: " + e.getMessage(), e);
        }
    }

    /**
     * Decompresses raw gzip bytes.
     *
     * @param compressedBytes gzip-compressed byte array
     * @return decompressed UTF-8 string content
     * @throws ChunkValidationException if decompression fails
     */
    public static String decompressBytes(byte[] compressedBytes) {
        if (compressedBytes == null || compressedBytes.length == 0) {
            return "";
        }

        // The GZIPInputStream constructor reads the gzip header, so bytes that are not gzip fail
        // here with an IOException and become a ChunkValidationException.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
             GZIPInputStream gzis = new GZIPInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = gzis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            // The whole output is decoded as UTF-8 in one pass, so a multibyte character split
            // across two 8192-byte reads stays intact.
            return baos.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ChunkValidationException("Failed to decompress gzip content: " + e.getMessage(), e);
        }
    }

    /**
     * Checks if base64 content appears to be gzip-compressed.
     *
     * <p>Gzip files start with magic bytes 0x1f 0x8b.</p>
     *
     * @param content base64-encoded content to check
     * @return true if content appears to be gzip-compressed
     */
    public static boolean isGzipCompressed(String content) {
        // At least 4 base64 characters are needed to decode the 2 magic bytes; 4 characters decode
        // to 3 bytes.
        if (content == null || content.length() < 4) {
            return false;
        }

        // Only the first 100 characters are decoded. 100 is a multiple of 4, so a padded base64
        // prefix decodes cleanly to 75 bytes.
        try {
            // Decode just enough to check magic bytes
            byte[] decoded = Base64.getDecoder().decode(
                    content.substring(0, Math.min(content.length(), 100)));

            // Gzip magic bytes: 0x1f 0x8b
            return decoded.length >= 2 &&
                   (decoded[0] & 0xff) == 0x1f &&
                   (decoded[1] & 0xff) == 0x8b;
        } catch (IllegalArgumentException e) {
            // Content that is not valid base64 is reported as not compressed instead of throwing.
            return false;
        }
    }

    /**
     * Gets the decompressed size by fully decompressing the content.
     *
     * @param base64GzipContent base64-encoded gzip data
     * @return size in bytes of the decompressed content encoded as UTF-8
     */
    public static long getDecompressedSize(String base64GzipContent) {
        // This decompresses the whole payload, so the cost grows with the output size, not the
        // input size.
        String decompressed = decompress(base64GzipContent);
        // The result counts UTF-8 bytes, not characters; "é" counts as 2.
        return decompressed.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Gets the compressed size of base64 content.
     *
     * @param base64GzipContent base64-encoded gzip data
     * @return compressed size in bytes
     */
    public static long getCompressedSize(String base64GzipContent) {
        // Null or empty input returns 0 without decoding, matching the "" result of decompress.
        if (base64GzipContent == null || base64GzipContent.isEmpty()) {
            return 0;
        }

        try {
            byte[] decoded = Base64.getDecoder().decode(base64GzipContent);
            return decoded.length;
        } catch (IllegalArgumentException e) {
            throw new ChunkValidationException("Invalid base64 content: " + e.getMessage(), e);
        }
    }
}
