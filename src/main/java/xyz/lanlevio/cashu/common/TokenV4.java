package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lombok.Data;

/**
 * NUT-00 V4 token: {@code "cashuB" + base64url(CBOR)} of
 * <pre>
 * { "m": mint url, "u": unit, "d": memo?,
 *   "t": [ { "i": keyset id bytes,
 *            "p": [ { "a": amount, "s": secret, "c": C bytes,
 *                     "d": { "e": bytes, "s": bytes, "r": bytes }?, "w": witness? } ] } ] }
 * </pre>
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenV4 {

    public static final String PREFIX = "cashuB";
    private static final String URI_SCHEME = "cashu:";

    /**
     * Shared by serialize, writeDefinite and deserialize.
     */
    private static final ObjectMapper CBOR = new CBORMapper();

    @JsonProperty("m")
    private String mintUrl;

    @JsonProperty("u")
    private String unit;

    @JsonProperty("t")
    private List<TokenData> tokenDataList = new ArrayList<>();

    /**
     * Encodes the token.
     *
     * @param padding whether to keep base64 '=' padding; Cashu wallets write tokens without it
     * @return {@code cashuB...}
     * @throws IllegalArgumentException when the token cannot be encoded
     */
    public String serialize(boolean padding) {
        try {
            Base64.Encoder encoder = padding ? Base64.getUrlEncoder() : Base64.getUrlEncoder().withoutPadding();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The generator closes before toByteArray, so every buffered byte is in the output.
            try (CBORGenerator generator = (CBORGenerator) CBOR.createGenerator(out)) {
                // Converting to a tree first means the size of every map and array is known before
                // its header is written.
                writeDefinite(generator, CBOR.valueToTree(this));
            }
            return PREFIX + encoder.encodeToString(out.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("token could not be encoded: " + e.getMessage(), e);
        }
    }

    /**
     * Writes maps and arrays with definite lengths: Jackson would otherwise write them with
     * indefinite lengths, which other Cashu wallets do not decode.
     */
    private static void writeDefinite(CBORGenerator generator, JsonNode node) throws IOException {
        if (node.isObject()) {
            // Passing the size writes a definite-length map header.
            generator.writeStartObject(node, node.size());
            for (var field : node.properties()) {
                generator.writeFieldName(field.getKey());
                writeDefinite(generator, field.getValue());
            }
            generator.writeEndObject();
        } else if (node.isArray()) {
            generator.writeStartArray(node, node.size());
            for (JsonNode element : node) {
                writeDefinite(generator, element);
            }
            generator.writeEndArray();
        } else {
            // Scalars are written as they are. byte[] fields stay binary nodes in the tree, so
            // they go out as CBOR byte strings.
            CBOR.writeTree(generator, node);
        }
    }

    /**
     * Decodes a {@code cashuB} token, with or without a {@code cashu:} URI scheme, padding, or the
     * standard base64 alphabet.
     *
     * @throws IllegalArgumentException when the text is not a V4 token
     */
    public static TokenV4 deserialize(String serialized) {
        if (serialized == null) {
            throw new IllegalArgumentException("token is null");
        }
        String token = serialized.trim();
        // The scheme is matched without regard to case; the cashuB prefix below is case-sensitive.
        if (token.regionMatches(true, 0, URI_SCHEME, 0, URI_SCHEME.length())) {
            token = token.substring(URI_SCHEME.length());
        }
        if (!token.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a V4 token: it does not start with " + PREFIX);
        }
        // Maps the standard base64 alphabet onto the URL-safe one, so tokens in either alphabet
        // decode with the URL decoder.
        String body = token.substring(PREFIX.length()).replace('+', '-').replace('/', '_');
        // Padding is removed; the URL decoder accepts input without it.
        while (body.endsWith("=")) {
            body = body.substring(0, body.length() - 1);
        }
        try {
            // Invalid base64 makes the decoder throw IllegalArgumentException, which propagates
            // unwrapped.
            return CBOR.readValue(Base64.getUrlDecoder().decode(body), TokenV4.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("token CBOR is malformed: " + e.getMessage(), e);
        }
    }

    /** The proofs of one keyset. */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenData {

        /**
         * Raw id bytes: hex "00ab" is carried as the two bytes 0x00 and 0xab.
         */
        @JsonProperty("i")
        private byte[] keySetId;

        @JsonProperty("p")
        private List<TokenProof> proofs = new ArrayList<>();

        /**
         * List.of throws NullPointerException if any element of toAdd is null.
         */
        public void addProofs(TokenProof... toAdd) {
            proofs.addAll(List.of(toAdd));
        }

        /** A proof in V4 form. */
        @Data
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class TokenProof {

            /**
             * Boxed so an unset amount is left out under NON_NULL.
             */
            @JsonProperty("a")
            private Long amount;

            @JsonProperty("s")
            private String secret;

            @JsonProperty("c")
            private byte[] signature;

            @JsonProperty("d")
            private DLEQProof dleqProof;

            /**
             * Takes a primitive, so this setter can set the amount but never clear it to null.
             */
            public void setAmount(long amount) {
                this.amount = amount;
            }

            /** The DLEQ proof with its scalars as raw bytes. */
            @Data
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class DLEQProof {

                /**
                 * Raw scalar bytes, whereas the nut12 proof carries them as hex.
                 */
                @JsonProperty("e")
                private byte[] e;

                @JsonProperty("s")
                private byte[] s;

                @JsonProperty("r")
                private byte[] r;
            }
        }
    }
}
