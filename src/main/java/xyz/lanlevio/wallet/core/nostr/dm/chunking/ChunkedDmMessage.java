/*
 * Holds one fragment of a larger payload that is split across several direct messages, and maps it
 * to and from snake_case JSON with Jackson. Construction checks every instance: all text fields
 * must be non-null and non-blank, chunkIndex and contentLength must not be negative, and
 * chunkTotal must be positive. The encoding and digest are then lowercased. Senders build chunks
 * with tokenTransferChunk and send them as toJson. Receivers parse them with fromJson and can
 * filter them with isTokenTransferPayload and isSupportedEncoding.
 */
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Objects;

/**
 * Parsed shape for one chunk of a chunked Cashu token-transfer direct message.
 *
 * <p>Canonical JSON example:
 * {@code {"type":"cashu_dm_chunk","version":"1.0","payload_type":"cashu_token_transfer","payload_version":"1.0","transfer_id":"tx-123","chunk_index":0,"chunk_total":3,"content_encoding":"gzip","content_length":1842,"content_sha256":"...","payload":"..."}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChunkedDmMessage(
        @JsonProperty("type") String type,
        @JsonProperty("version") String version,
        @JsonProperty("payload_type") String payloadType,
        @JsonProperty("payload_version") String payloadVersion,
        @JsonProperty("transfer_id") String transferId,
        @JsonProperty("chunk_index") int chunkIndex,
        @JsonProperty("chunk_total") int chunkTotal,
        @JsonProperty("content_encoding") String contentEncoding,
        @JsonProperty("content_length") int contentLength,
        @JsonProperty("content_sha256") String contentSha256,
        @JsonProperty("payload") String payload) {

    /**
     * These are the fixed protocol values. tokenTransferChunk fills in the first four, and the two
     * encoding names are the only ones isSupportedEncoding accepts.
     */
    public static final String TYPE_CASHU_DM_CHUNK = "cashu_dm_chunk";
    public static final String VERSION_1_0 = "1.0";
    public static final String PAYLOAD_TYPE_TOKEN_TRANSFER = "cashu_token_transfer";
    public static final String PAYLOAD_VERSION_1_0 = "1.0";
    public static final String CONTENT_ENCODING_IDENTITY = "identity";
    public static final String CONTENT_ENCODING_GZIP = "gzip";

    /**
     * One mapper is shared by toJson and fromJson; a Jackson mapper may be shared across threads
     * once it is configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * This also runs for records built by fromJson. Under the default mapper settings an absent
     * int key arrives as 0, so a JSON chunk without chunk_total is rejected here.
     */
    public ChunkedDmMessage {
        requireText(type, "type");
        requireText(version, "version");
        requireText(payloadType, "payloadType");
        requireText(payloadVersion, "payloadVersion");
        requireText(transferId, "transferId");
        requireText(contentEncoding, "contentEncoding");
        requireText(contentSha256, "contentSha256");
        requireText(payload, "payload");
        if (chunkIndex < 0) {
            throw new IllegalArgumentException("chunkIndex must be non-negative");
        }
        if (chunkTotal <= 0) {
            throw new IllegalArgumentException("chunkTotal must be positive");
        }
        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength must be non-negative");
        }
        // Reassigning the parameters stores the lowercased forms. "GZIP" becomes "gzip" and passes
        // isSupportedEncoding, and digests that differ only in letter case compare equal when
        // chunks are matched.
        contentEncoding = contentEncoding.toLowerCase(Locale.ROOT);
        contentSha256 = contentSha256.toLowerCase(Locale.ROOT);
    }

    public boolean isTokenTransferPayload() {
        return PAYLOAD_TYPE_TOKEN_TRANSFER.equals(payloadType);
    }

    public boolean isSupportedEncoding() {
        return CONTENT_ENCODING_IDENTITY.equals(contentEncoding)
                || CONTENT_ENCODING_GZIP.equals(contentEncoding);
    }

    /**
     * The record has already passed validation, so a failure here is reported as
     * IllegalStateException rather than as bad input.
     */
    public String toJson() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize ChunkedDmMessage", e);
        }
    }

    /**
     * Unknown JSON keys are skipped because of the class annotation, and malformed JSON is
     * reported as IllegalArgumentException.
     */
    public static ChunkedDmMessage fromJson(String json) {
        try {
            return OBJECT_MAPPER.readValue(json, ChunkedDmMessage.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to parse ChunkedDmMessage", e);
        }
    }

    /**
     * Builds an outgoing chunk with type, version, payload type and payload version fixed to the
     * constants above. The constructor still validates and lowercases the values the caller
     * supplies.
     */
    public static ChunkedDmMessage tokenTransferChunk(String transferId,
                                                      int chunkIndex,
                                                      int chunkTotal,
                                                      String contentEncoding,
                                                      int contentLength,
                                                      String contentSha256,
                                                      String payload) {
        return new ChunkedDmMessage(
                TYPE_CASHU_DM_CHUNK,
                VERSION_1_0,
                PAYLOAD_TYPE_TOKEN_TRANSFER,
                PAYLOAD_VERSION_1_0,
                transferId,
                chunkIndex,
                chunkTotal,
                contentEncoding,
                contentLength,
                contentSha256,
                payload
        );
    }

    /**
     * Null raises NullPointerException naming the field, and whitespace-only text such as "  "
     * raises IllegalArgumentException.
     */
    private static void requireText(String value, String fieldName) {
        Objects.requireNonNull(value, fieldName + " is required");
        if (value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
    }
}
