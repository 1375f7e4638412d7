package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import java.util.Objects;

/**
 * Represents a contribution from a parent voucher to a merged child voucher.
 * <p>
 * This record tracks which parent contributed and how much.
 * </p>
 *
 * @param parentVoucherId    Identifier of the parent voucher that contributed
 * @param contributedSats    Satoshi amount that this parent contributed to the merge
 * @param contributedFaceValue Face value (in voucher's accounting units) that was transferred
 * @see StoredVoucher#parentContributions()
 */
public record ParentContribution(

        @NotBlank
        @JsonProperty("parent_voucher_id")
        String parentVoucherId,

        @Positive
        @JsonProperty("contributed_sats")
        long contributedSats,

        @JsonProperty("contributed_face_value")
        Long contributedFaceValue
) {
    public ParentContribution {
        // Only null is rejected here; a blank identifier is caught only where @NotBlank is
        // validated.
        Objects.requireNonNull(parentVoucherId, "parentVoucherId");
        // Zero or negative amounts are rejected at construction, not just by @Positive validation,
        // so every instance contributes at least one sat.
        if (contributedSats <= 0) {
            throw new IllegalArgumentException(
                    "contributedSats must be positive: " + contributedSats);
        }
    }

    /**
     * Creates a ParentContribution without face value.
     *
     * @param parentVoucherId   Parent voucher identifier
     * @param contributedSats   Satoshi amount contributed
     * @return New ParentContribution
     */
    public static ParentContribution ofSats(String parentVoucherId, long contributedSats) {
        // A null face value means only sats were contributed.
        return new ParentContribution(parentVoucherId, contributedSats, null);
    }

    /**
     * Creates a ParentContribution with both sats and face value.
     *
     * @param parentVoucherId      Parent voucher identifier
     * @param contributedSats      Satoshi amount contributed
     * @param contributedFaceValue Face value contributed
     * @return New ParentContribution
     */
    public static ParentContribution of(String parentVoucherId, long contributedSats, long contributedFaceValue) {
        // The face value is boxed, so this factory never yields a null face value; it may still be
        // zero or negative.
        return new ParentContribution(parentVoucherId, contributedSats, contributedFaceValue);
    }
}
