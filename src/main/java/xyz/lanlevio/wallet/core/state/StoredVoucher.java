package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;

/**
 * Immutable representation of a voucher persisted in the wallet state store.
 *
 * @param voucherId           Voucher identifier
 * @param issuerId            Issuer descriptor
 * @param unit                Accounting unit (e.g. USD)
 * @param faceValue           Face value expressed in the accounting unit
 * @param faceDecimals        Decimal precision associated with the face value
 * @param expiresAt           Expiration timestamp in UNIX seconds
 * @param memo                Optional memo payload issued with the voucher
 * @param backingStrategy     Strategy applied when redeeming the voucher (defaults to PROPORTIONAL)
 * @param issuanceRatio       Issuance ratio (defaults to 1.0 when not positive)
 * @param merchantMetadata    Optional merchant provided metadata
 * @param issuerSignature     Issuer signature over the voucher envelope
 * @param issuerPublicKey     Encoded issuer public key backing the signature
 * @param issuedAt            Instant representing wallet receipt/issuance time
 * @param status              Local status tracking issuance state
 * @param token               Optional serialized Cashu token
 * @param tokenAmount         Cached amount of the stored token in sats
 * @param parentContributions List of parent voucher contributions (for merged vouchers)
 * @param originalFaceValue   Original face value before any spends
 * @param originalTokenAmount Original token amount before any spends
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StoredVoucher(
        @NotBlank
        @JsonProperty("voucher_id")
        String voucherId,

        @NotBlank
        @JsonProperty("issuer_id")
        String issuerId,

        @NotBlank
        String unit,

        @PositiveOrZero
        @JsonProperty("face_value")
        long faceValue,

        @PositiveOrZero
        @JsonProperty("face_decimals")
        int faceDecimals,

        @JsonProperty("expires_at")
        Long expiresAt,

        String memo,

        @NotNull
        @JsonProperty("backing_strategy")
        BackingStrategy backingStrategy,

        @Positive
        @JsonProperty("issuance_ratio")
        double issuanceRatio,

        @JsonProperty("merchant_metadata")
        Map<String, Object> merchantMetadata,

        @NotBlank
        @JsonProperty("issuer_signature")
        String issuerSignature,

        @NotBlank
        @JsonProperty("issuer_public_key")
        String issuerPublicKey,

        @NotNull
        @JsonProperty("issued_at")
        Instant issuedAt,

        @NotBlank
        String status,

        @JsonProperty("token")
        String token,

        @JsonProperty("token_amount")
        Long tokenAmount,

        /** Contributions from parent vouchers (empty when none are given). */
        @JsonProperty("parent_contributions")
        List<ParentContribution> parentContributions,

        /** Original face value before any spends (defaults to the face value). */
        @JsonProperty("original_face_value")
        Long originalFaceValue,

        /** Original token amount before any spends (defaults to the token amount). */
        @JsonProperty("original_token_amount")
        Long originalTokenAmount
) {
    public StoredVoucher {
        // Only these five fields are required; other nulls get defaults below instead of failing.
        Objects.requireNonNull(voucherId, "voucherId");
        Objects.requireNonNull(issuerId, "issuerId");
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(issuerSignature, "issuerSignature");
        Objects.requireNonNull(issuerPublicKey, "issuerPublicKey");
        backingStrategy = (backingStrategy == null) ? BackingStrategy.PROPORTIONAL : backingStrategy;
        // A zero or negative ratio becomes 1.0, so the stored ratio is always positive; for
        // example 0.0 gives 1.0.
        issuanceRatio = (issuanceRatio <= 0.0) ? 1.0 : issuanceRatio;
        // Metadata is wrapped read-only but not copied, so changes to the caller's map still show
        // through.
        merchantMetadata = (merchantMetadata != null)
                ? Collections.unmodifiableMap(merchantMetadata)
                : Collections.emptyMap();
        // A missing time is filled with the construction time, so rebuilding the same data later
        // gives a different issuedAt.
        issuedAt = (issuedAt == null) ? Instant.now() : issuedAt;
        status = (status == null) ? "issued" : status;
        // The list is copied and made read-only, so later changes by the caller do not affect this
        // voucher, and it is never null.
        parentContributions = (parentContributions != null)
                ? List.copyOf(parentContributions)
                : List.of();
        // Defaults to the current values, so a new voucher reports nothing spent; for example
        // faceValue 500 gives originalFaceValue 500.
        originalFaceValue = (originalFaceValue != null) ? originalFaceValue : faceValue;
        // This stays null when tokenAmount is null.
        originalTokenAmount = (originalTokenAmount != null) ? originalTokenAmount : tokenAmount;
    }

    /**
     * Checks if this voucher has parent contributions.
     *
     * @return true if the voucher has parent contributions
     */
    public boolean hasParentContributions() {
        return parentContributions != null && !parentContributions.isEmpty();
    }

    /**
     * Checks if the voucher has expired.
     *
     * @return true if voucher is past expiration
     */
    public boolean isExpired() {
        // Expiry is in UNIX seconds and strictly after, so a voucher is still unexpired in the
        // exact second it expires.
        return expiresAt != null && Instant.now().getEpochSecond() > expiresAt;
    }

    /**
     * Checks if this voucher is available for spending.
     *
     * @return true if status is "issued" and not expired
     */
    public boolean isActive() {
        // Only the literal status "issued" counts as active.
        return "issued".equals(status) && !isExpired();
    }

    /**
     * Checks if this voucher has reduced value due to partial spends.
     *
     * @return true if the current face value is less than the original
     */
    public boolean hasReducedValue() {
        return originalFaceValue != null && faceValue < originalFaceValue;
    }

    /**
     * Gets the total face value spent from this voucher.
     *
     * @return Amount spent in accounting units
     */
    public long spentFaceValue() {
        if (originalFaceValue == null) {
            return 0;
        }
        // Clamped at zero, so a face value that grew above the original reports nothing spent; for
        // example original 500 and current 320 gives 180.
        return Math.max(0, originalFaceValue - faceValue);
    }

    /**
     * Gets the total token amount spent from this voucher.
     *
     * @return Amount spent in sats
     */
    public long spentTokenAmount() {
        // With no token amount, spending cannot be measured and reports zero.
        if (originalTokenAmount == null || tokenAmount == null) {
            return 0;
        }
        return Math.max(0, originalTokenAmount - tokenAmount);
    }

}
