/*
 * Models a Cashu token sent as a direct-message payload as an immutable record that Jackson maps
 * to and from snake_case JSON. Every path that creates an instance, whether the builder, the
 * shorter constructor or Jackson deserialization, goes through the canonical constructor. That
 * constructor requires type, version and a non-blank token, and rejects any type but the fixed
 * one. The builder always supplies the type and version constants and stamps createdAt with the
 * current epoch second. toJson and fromJson share one static mapper and turn Jackson failures into
 * an unchecked exception, and isExpired compares expiresAt with the clock in seconds.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Objects;

/**
 * Cashu token transfer message sent as a DM payload.
 *
 * <p>The message is JSON with type field = "cashu_token_transfer".
 *
 * <p><b>Message Structure:</b></p>
 * <pre>{@code
 * {
 *   "type": "cashu_token_transfer",
 *   "version": "1.0",
 *   "token": "cashuAeyJ0b2tlbiI6IlV...",
 *   "memo": "Payment for coffee",
 *   "amount_hint": 21000,
 *   "unit": "sat",
 *   "created_at": 1698765432
 * }
 * }</pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TokenTransferMessage(
        @JsonProperty("type") String type,
        @JsonProperty("version") String version,
        @JsonProperty("token") String token,
        @JsonProperty("memo") String memo,
        @JsonProperty("amount_hint") Long amountHint,
        @JsonProperty("unit") String unit,
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals,
        @JsonProperty("token_amount") Long tokenAmount,
        @JsonProperty("backing_strategy") String backingStrategy,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("sender_pubkey") String senderPubkey,
        @JsonProperty("created_at") Long createdAt,
        @JsonProperty("expires_at") Long expiresAt,
        @JsonProperty("request_id") String requestId,
        @JsonProperty("bundle_id") String bundleId,
        @JsonProperty("bundle_total") Long bundleTotal,
        @JsonProperty("bundle_part_index") Integer bundlePartIndex,
        @JsonProperty("bundle_part_count") Integer bundlePartCount,
        @JsonProperty("bundle_part_id") String bundlePartId,
        @JsonProperty("bundle_attempt") Integer bundleAttempt
) {

    /** Required type field */
    public static final String TYPE_TOKEN_TRANSFER = "cashu_token_transfer";

    /** Default protocol version */
    public static final String VERSION_1_0 = "1.0";

    /**
     * Created once and shared by toJson and fromJson; nothing here configures it further, so JSON
     * names come only from the JsonProperty annotations and the two class-level annotations.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Canonical constructor with validation.
     */
    public TokenTransferMessage {
        // These checks also run when fromJson builds a record, so JSON lacking type, version or
        // token cannot produce an instance.
        Objects.requireNonNull(type, "type cannot be null");
        Objects.requireNonNull(version, "version cannot be null");
        Objects.requireNonNull(token, "token cannot be null");

        // The comparison is exact and case-sensitive, so "Cashu_Token_Transfer" is rejected.
        // Version is only checked for null, so a value such as "2.0" is accepted.
        if (!TYPE_TOKEN_TRANSFER.equals(type)) {
            throw new IllegalArgumentException("Invalid message type: " + type);
        }

        // Rejects both "" and whitespace-only text such as "   "; the token's encoding is not
        // checked here.
        if (token.isBlank()) {
            throw new IllegalArgumentException("Token cannot be blank");
        }
    }

    /**
     * Version 1.0 form without the voucher, sender and bundle fields, which are left null.
     */
    public TokenTransferMessage(String type, String version, String token, String memo, Long amountHint,
                                String unit, Long faceValue, String faceUnit, Long tokenAmount,
                                String backingStrategy, String issuerId, Long createdAt, Long expiresAt,
                                String requestId) {
        // Arguments are positional and must follow the record component order. voucherId,
        // faceDecimals, senderPubkey and the six bundle fields are passed as null. Type and
        // version come from the caller, so they are still validated by the canonical constructor.
        this(type, version, token, memo, amountHint, unit, null, faceValue, faceUnit, null, tokenAmount,
                backingStrategy, issuerId, null, createdAt, expiresAt, requestId, null, null, null, null, null, null);
    }

    /**
     * Creates a token transfer message with minimal fields.
     *
     * @param token Encoded Cashu token
     * @param amountHint Optional amount hint (for recipient UX)
     * @param unit Optional unit hint
     * @return TokenTransferMessage instance
     */
    public static TokenTransferMessage of(String token, Long amountHint, String unit) {
        // Built through the builder, so type, version and createdAt are filled in; a null
        // amountHint or unit stays null and is left out of the JSON.
        return builder(token)
                .amountHint(amountHint)
                .unit(unit)
                .build();
    }

    /**
     * Creates a token transfer message with memo.
     *
     * @param token Encoded Cashu token
     * @param memo Human-readable memo
     * @param amountHint Optional amount hint
     * @param unit Optional unit hint
     * @return TokenTransferMessage instance
     */
    public static TokenTransferMessage withMemo(String token, String memo, Long amountHint, String unit) {
        // Same as of, with a memo added; a null memo is simply omitted when serialized.
        return builder(token)
                .memo(memo)
                .amountHint(amountHint)
                .unit(unit)
                .build();
    }

    /**
     * Creates a builder for TokenTransferMessage.
     *
     * @param token Encoded Cashu token
     * @return Builder instance
     */
    public static Builder builder(String token) {
        // A null token fails at once in the Builder constructor, while a blank token is only
        // rejected when build() runs the canonical constructor.
        return new Builder(token);
    }

    /**
     * Serializes this message to JSON.
     *
     * @return JSON string
     */
    public String toJson() {
        try {
            // Null fields are dropped, so of("cashuA...", null, null) serializes only type,
            // version, token and created_at.
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Turns the checked Jackson exception into an unchecked one, keeping it as the cause,
            // so callers need not declare it.
            throw new TokenTransferSerializationException("Failed to serialize TokenTransferMessage", e);
        }
    }

    /**
     * Deserializes a TokenTransferMessage from JSON.
     *
     * @param json JSON string
     * @return TokenTransferMessage instance
     */
    public static TokenTransferMessage fromJson(String json) {
        // Null is rejected before Jackson is called; unknown properties in the input are ignored
        // rather than failing the parse.
        Objects.requireNonNull(json, "json cannot be null");
        try {
            return MAPPER.readValue(json, TokenTransferMessage.class);
        } catch (JsonProcessingException e) {
            throw new TokenTransferSerializationException("Failed to parse TokenTransferMessage", e);
        }
    }

    /**
     * Checks if the token has expired.
     *
     * <p>Tokens may include an expiration timestamp. This method checks if the token
     * is still valid based on the current system time.
     *
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        if (expiresAt == null) {
            return false; // No expiration set
        }
        // Uses a strict comparison in epoch seconds: with expiresAt = 1000 the message is not
        // expired during second 1000 and becomes expired at 1001.
        return Instant.now().getEpochSecond() > expiresAt;
    }

    /**
     * Builder for TokenTransferMessage.
     */
    public static final class Builder {
        /**
         * Only the token is fixed at construction; every other field can be set or reset through
         * the fluent setters before build().
         */
        private final String token;
        private String memo;
        private Long amountHint;
        private String unit;
        private String voucherId;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private String backingStrategy;
        private String issuerId;
        private String senderPubkey;
        private Long createdAt;
        private Long expiresAt;
        private String requestId;
        private String bundleId;
        private Long bundleTotal;
        private Integer bundlePartIndex;
        private Integer bundlePartCount;
        private String bundlePartId;
        private Integer bundleAttempt;

        private Builder(String token) {
            this.token = Objects.requireNonNull(token, "token cannot be null");
            // Defaults to the second the builder was created, not the second build() is called.
            // Calling createdAt(null) clears it, and created_at is then left out of the JSON.
            this.createdAt = Instant.now().getEpochSecond();
        }

        public Builder memo(String memo) { this.memo = memo; return this; }
        public Builder amountHint(Long amountHint) { this.amountHint = amountHint; return this; }
        public Builder unit(String unit) { this.unit = unit; return this; }
        public Builder voucherId(String voucherId) { this.voucherId = voucherId; return this; }
        public Builder faceValue(Long faceValue) { this.faceValue = faceValue; return this; }
        public Builder faceUnit(String faceUnit) { this.faceUnit = faceUnit; return this; }
        public Builder faceDecimals(Integer faceDecimals) { this.faceDecimals = faceDecimals; return this; }
        public Builder tokenAmount(Long tokenAmount) { this.tokenAmount = tokenAmount; return this; }
        public Builder backingStrategy(String backingStrategy) { this.backingStrategy = backingStrategy; return this; }
        public Builder issuerId(String issuerId) { this.issuerId = issuerId; return this; }
        public Builder senderPubkey(String senderPubkey) { this.senderPubkey = senderPubkey; return this; }
        public Builder createdAt(Long createdAt) { this.createdAt = createdAt; return this; }
        public Builder expiresAt(Long expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder requestId(String requestId) { this.requestId = requestId; return this; }
        public Builder bundleId(String bundleId) { this.bundleId = bundleId; return this; }
        public Builder bundleTotal(Long bundleTotal) { this.bundleTotal = bundleTotal; return this; }
        public Builder bundlePartIndex(Integer bundlePartIndex) { this.bundlePartIndex = bundlePartIndex; return this; }
        public Builder bundlePartCount(Integer bundlePartCount) { this.bundlePartCount = bundlePartCount; return this; }
        public Builder bundlePartId(String bundlePartId) { this.bundlePartId = bundlePartId; return this; }
        public Builder bundleAttempt(Integer bundleAttempt) { this.bundleAttempt = bundleAttempt; return this; }

        /**
         * Each call makes a new record from the current field values, so one builder can yield
         * several messages, for example by changing bundlePartIndex between calls. They all share
         * the same createdAt unless it is set again.
         */
        public TokenTransferMessage build() {
            return new TokenTransferMessage(
                    TYPE_TOKEN_TRANSFER,
                    VERSION_1_0,
                    token,
                    memo,
                    amountHint,
                    unit,
                    voucherId,
                    faceValue,
                    faceUnit,
                    faceDecimals,
                    tokenAmount,
                    backingStrategy,
                    issuerId,
                    senderPubkey,
                    createdAt,
                    expiresAt,
                    requestId,
                    bundleId,
                    bundleTotal,
                    bundlePartIndex,
                    bundlePartCount,
                    bundlePartId,
                    bundleAttempt
            );
        }
    }

    /**
     * The unchecked exception thrown by both toJson and fromJson, carrying the original Jackson
     * exception as its cause.
     */
    public static class TokenTransferSerializationException extends RuntimeException {
        public TokenTransferSerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
