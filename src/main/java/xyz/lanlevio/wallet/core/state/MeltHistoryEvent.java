/*
 * Immutable melt entry in the sealed wallet history, holding relay origin, time, an amount
 * constrained positive, a unit and an invoice; kind() always reports "melt".
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.Instant;

public record MeltHistoryEvent(
    @NotNull RelayMetadata relay,
    @NotNull Instant occurredAt,
    @Positive long amount,
    @NotBlank String unit,
    @NotBlank String invoice
) implements WalletHistoryEvent {
    @Override
    public String kind() {
        return "melt";
    }
}
