/*
 * Immutable mint entry in the sealed wallet history; unlike melt it carries an unconstrained memo
 * instead of an invoice, and kind() returns "mint".
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.Instant;

public record MintHistoryEvent(
    @NotNull RelayMetadata relay,
    @NotNull Instant occurredAt,
    @Positive long amount,
    @NotBlank String unit,
    String memo
) implements WalletHistoryEvent {
    @Override
    public String kind() {
        return "mint";
    }
}
