/*
 * Sealed common view of history entries: only the mint, melt and swap records may implement it.
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public sealed interface WalletHistoryEvent permits MintHistoryEvent, MeltHistoryEvent, SwapHistoryEvent {
    @NotBlank
    String kind();

    @NotNull
    RelayMetadata relay();

    @NotNull
    Instant occurredAt();
}
