/*
 * Holds a history event that was set aside, with the reason and the raw event text.
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record QuarantinedHistoryEvent(
    @Valid @NotNull RelayMetadata relay,
    @NotBlank String reason,
    @NotBlank String rawEvent
) {
    public QuarantinedHistoryEvent {
        relay = relay == null ? RelayMetadata.UNKNOWN : relay;
    }
}
