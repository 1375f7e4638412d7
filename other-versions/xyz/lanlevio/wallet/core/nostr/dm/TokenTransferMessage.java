package xyz.lanlevio.wallet.core.nostr.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable message model for Cashu token transfers via Nostr direct messages.
 * <p>
 * This record is serialized to JSON before being sent as the content of a Nostr event.
 * </p>
 *
 * <h3>Protocol Version 1.0:</h3>
 * <ul>
 *   <li>{@code type} - Always "cashu_token_transfer"</li>
 *   <li>{@code version} - "1.0" for messages built by this class</li>
 *   <li>{@code token} - Cashu token string</li>
 * </ul>
 *
 * <h3>Optional Fields:</h3>
 * <ul>
 *   <li>{@code memo} - Human-readable message</li>
 *   <li>{@code amountHint} - Expected amount</li>
 *   <li>{@code unit} - Amount unit (e.g., "USD", "EUR")</li>
 * </ul>
 *
 * <p>This class is thread-safe and immutable.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)  // Forward compatibility
@JsonInclude(JsonInclude.Include.NON_NULL)   // Only include non-null fields
public record TokenTransferMessage(
    @JsonProperty("type")
    String type,

    @JsonProperty("version")
    String version,

    @JsonProperty("token")
    String token,

    @JsonProperty("memo")
    String memo,

    @JsonProperty("amount_hint")
    Long amountHint,

    @JsonProperty("unit")
    String unit,

    // Optional extensions
    @JsonProperty("face_value")
    Long faceValue,

    @JsonProperty("face_unit")
    String faceUnit,

    @JsonProperty("token_amount")
    Long tokenAmount,

    @JsonProperty("backing_strategy")
    String backingStrategy,

    @JsonProperty("issuer_id")
    String issuerId,

    @JsonProperty("created_at")
    Long createdAt,

    @JsonProperty("expires_at")
    Long expiresAt,

    @JsonProperty("request_id")
    String requestId
) {

    /**
     * Message type constant for Cashu token transfers.
     */
    public static final String TYPE_TOKEN_TRANSFER = "cashu_token_transfer";

    /**
     * Current protocol version.
     */
    public static final String VERSION_1_0 = "1.0";

    /**
     * One shared mapper serves every instance; Jackson's ObjectMapper is safe to share for reads
     * and writes once it is no longer being configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Compact canonical constructor with validation.
     *
     * @param type     message type (must be TYPE_TOKEN_TRANSFER)
     * @param version  protocol version
     * @param token    Cashu token string (must not be blank)
     * @throws NullPointerException if type, version, or token is null
     * @throws IllegalArgumentException if validation fails
     */
    public TokenTransferMessage {
        // Every construction path runs these checks, including fromJson, so JSON missing type,
        // version or token fails to parse instead of producing a partial message.
        Objects.requireNonNull(type, "type cannot be null");
        Objects.requireNonNull(version, "version cannot be null");
        Objects.requireNonNull(token, "token cannot be null");

        // Only this one type string is accepted; any other type in incoming JSON is rejected, not
        // ignored.
        if (!TYPE_TOKEN_TRANSFER.equals(type)) {
            throw new IllegalArgumentException("Invalid message type: " + type);
        }

        // An empty or whitespace-only token is refused, but its format is not checked here.
        if (token.isBlank()) {
            throw new IllegalArgumentException("Token cannot be blank");
        }
    }

    /**
     * Factory method for creating a minimal token transfer message.
     *
     * @param token      Cashu token string
     * @param amountHint expected amount
     * @param unit       currency unit
     * @return new TokenTransferMessage
     */
    public static TokenTransferMessage of(String token, Long amountHint, String unit) {
        // The message is stamped with the current time in whole epoch seconds, so two calls in the
        // same second carry the same createdAt.
        return new TokenTransferMessage(
            TYPE_TOKEN_TRANSFER,
            VERSION_1_0,
            token,
            null,
            amountHint,
            unit,
            null,
            null,
            null,
            null,
            null,
            java.time.Instant.now().getEpochSecond(),
            null,
            null
        );
    }

    /**
     * Factory method for creating a token transfer message with memo.
     *
     * @param token      Cashu token string
     * @param memo       human-readable message
     * @param amountHint expected amount
     * @param unit       currency unit
     * @return new TokenTransferMessage
     */
    public static TokenTransferMessage withMemo(String token, String memo, Long amountHint, String unit) {
        // Same as of, plus memo; a null memo is left out of the JSON by the NON_NULL rule.
        return new TokenTransferMessage(
            TYPE_TOKEN_TRANSFER,
            VERSION_1_0,
            token,
            memo,
            amountHint,
            unit,
            null,
            null,
            null,
            null,
            null,
            java.time.Instant.now().getEpochSecond(),
            null,
            null
        );
    }

    /**
     * Builder for constructing TokenTransferMessage with optional extension fields.
     *
     * @param token the Cashu token string
     * @return new Builder
     */
    public static Builder builder(String token) {
        // Passing a null token throws at once here, before any setter is called.
        return new Builder(token);
    }

    /**
     * Serializes this message to JSON string.
     *
     * @return JSON representation
     * @throws TokenTransferSerializationException if serialization fails
     */
    public String toJson() {
        try {
            // With NON_NULL, absent optional fields are left out entirely, so the output carries
            // only the required fields plus whatever was set.
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new TokenTransferSerializationException(
                "Failed to serialize TokenTransferMessage", e);
        }
    }

    /**
     * Deserializes JSON string to TokenTransferMessage.
     *
     * @param json JSON string
     * @return TokenTransferMessage instance
     * @throws TokenTransferSerializationException if deserialization fails
     */
    public static TokenTransferMessage fromJson(String json) {
        // Null input throws NullPointerException, not the serialization exception; malformed JSON
        // and validation failures come back wrapped.
        Objects.requireNonNull(json, "json cannot be null");
        try {
            // Unknown fields are skipped, so a message carrying extra keys still parses. A
            // validation failure in the constructor surfaces through Jackson and is rewrapped
            // below.
            return MAPPER.readValue(json, TokenTransferMessage.class);
        } catch (JsonProcessingException e) {
            throw new TokenTransferSerializationException(
                "Failed to parse TokenTransferMessage", e);
        }
    }

    /**
     * Returns true if this message has expired based on expires_at timestamp.
     *
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        // A message with no expiry never expires.
        if (expiresAt == null) {
            return false;
        }
        // The comparison is strict, so a message is still valid during the exact second equal to
        // expiresAt. Both values are in epoch seconds.
        return java.time.Instant.now().getEpochSecond() > expiresAt;
    }

    // Explicit accessors
    @JsonProperty("type")
    public String type() {
        return type;
    }

    /**
     * Each accessor repeats its field's JSON name; if a name is changed here and not on the
     * component, the serialized key and the parsed key can drift apart.
     */
    @JsonProperty("version")
    public String version() {
        return version;
    }

    @JsonProperty("token")
    public String token() {
        return token;
    }

    @JsonProperty("memo")
    public String memo() {
        return memo;
    }

    @JsonProperty("amount_hint")
    public Long amountHint() {
        return amountHint;
    }

    @JsonProperty("unit")
    public String unit() {
        return unit;
    }

    @JsonProperty("face_value")
    public Long faceValue() {
        return faceValue;
    }

    @JsonProperty("face_unit")
    public String faceUnit() {
        return faceUnit;
    }

    @JsonProperty("token_amount")
    public Long tokenAmount() {
        return tokenAmount;
    }

    @JsonProperty("backing_strategy")
    public String backingStrategy() {
        return backingStrategy;
    }

    @JsonProperty("issuer_id")
    public String issuerId() {
        return issuerId;
    }

    @JsonProperty("created_at")
    public Long createdAt() {
        return createdAt;
    }

    @JsonProperty("expires_at")
    public Long expiresAt() {
        return expiresAt;
    }

    @JsonProperty("request_id")
    public String requestId() {
        return requestId;
    }

    /**
     * Builder for TokenTransferMessage with fluent API for optional extension fields.
     */
    public static final class Builder {
        private final String token;
        private String memo;
        private Long amountHint;
        private String unit;
        // Optional extensions
        private Long faceValue;
        private String faceUnit;
        private Long tokenAmount;
        private String backingStrategy;
        private String issuerId;
        private Long createdAt;
        private Long expiresAt;
        private String requestId;

        private Builder(String token) {
            this.token = Objects.requireNonNull(token, "token cannot be null");
            // createdAt defaults to the time the builder is made, not the time build() runs;
            // createdAt(null) removes it from the output.
            this.createdAt = java.time.Instant.now().getEpochSecond();
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder amountHint(Long amountHint) {
            this.amountHint = amountHint;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder createdAt(Long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder expiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public TokenTransferMessage build() {
            // Type and version are always fixed here, so the builder cannot produce a message with
            // any other version.
            return new TokenTransferMessage(
                TYPE_TOKEN_TRANSFER,
                VERSION_1_0,
                token,
                memo,
                amountHint,
                unit,
                faceValue,
                faceUnit,
                tokenAmount,
                backingStrategy,
                issuerId,
                createdAt,
                expiresAt,
                requestId
            );
        }
    }

    /**
     * Exception thrown when JSON serialization/deserialization fails.
     */
    public static class TokenTransferSerializationException extends RuntimeException {
        public TokenTransferSerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
