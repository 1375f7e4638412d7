/*
 * Immutable record of one stored token; the annotations take effect only when a validator runs,
 * while the compact constructor itself checks only that proofs is non-null.
 */
package xyz.lanlevio.wallet.core.state;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record WalletToken(
    @NotBlank
    String mintUrl,
    @NotBlank
    String tokenId,
    @Positive
    long amount,
    @NotBlank
    String unit,
    @NotNull
    Instant issuedAt,
    @NotEmpty
    List<@NotBlank String> proofs,
    @Valid
    RelayMetadata relay
) {

    public WalletToken {
        // List.copyOf detaches the record from the caller's list and throws on any null element.
        proofs = List.copyOf(Objects.requireNonNull(proofs, "proofs"));
        // Replacing a null relay lets serializers dereference it without a check.
        relay = relay == null ? RelayMetadata.UNKNOWN : relay;
    }
}
