/*
 * Snapshot of a schema negotiation: the chosen version, the remote peer's advertised, minimum and
 * supported versions, and the local ones.
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record WalletSchemaMetadata(
    @NotNull SchemaVersion negotiated,
    @NotNull SchemaVersion remoteAdvertised,
    @NotNull SchemaVersion remoteMinimum,
    @NotEmpty List<@NotNull @Valid SchemaVersion> remoteSupported,
    @NotEmpty List<@NotNull @Valid SchemaVersion> localSupported
) {
    public WalletSchemaMetadata {
        // List.copyOf makes unmodifiable copies and throws NullPointerException on a null list or
        // element, before any validation runs.
        remoteSupported = List.copyOf(remoteSupported);
        localSupported = List.copyOf(localSupported);
    }
}
