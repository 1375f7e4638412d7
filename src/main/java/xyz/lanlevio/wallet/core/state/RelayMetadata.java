/*
 * Identifies the relay an event came from, with an optional identifier and an event id that
 * validation requires to be 64 hex characters.
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.Objects;

public record RelayMetadata(
    @NotBlank String url,
    String identifier,
    @Pattern(regexp = "^[A-Fa-f0-9]{64}$", message = "event id must be 64 hex characters")
    String eventId
) {
    public static final RelayMetadata UNKNOWN = new RelayMetadata("unknown", null, null);

    public RelayMetadata {
        // Only null is replaced; a blank url stays blank and fails @NotBlank.
        url = Objects.requireNonNullElse(url, "unknown");
    }
}
