/*
 * Immutable swap entry in the sealed wallet history, recording amounts sent and received in one
 * unit; kind() returns "swap".
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.Instant;

public record SwapHistoryEvent(
    @NotNull RelayMetadata relay,
    @NotNull Instant occurredAt,
    @Positive long sent,
    @Positive long received,
    @NotBlank String unit
) implements WalletHistoryEvent {
    @Override
    public String kind() {
        return "swap";
    }
}
