package xyz.lanlevio.wallet.core.nostr.cashu;

import java.time.Instant;
import java.util.List;

/**
 * Wallet balance snapshot published as a NIP-60 wallet event (kind 17375).
 *
 * @param authorPubkeyHex x-only public key of the wallet owner (hex)
 * @param identifier      snapshot identifier carried in the {@code d} tag, or {@code null}
 * @param version         schema version of the content
 * @param createdAt       time the snapshot was taken
 * @param balances        one entry per unit
 */
public record WalletSnapshot(
        String authorPubkeyHex,
        String identifier,
        String version,
        Instant createdAt,
        List<WalletSnapshotEntry> balances)
{
    public WalletSnapshot
    {
        // List.copyOf rejects null balances, a null list becomes empty, and the stored list stays
        // fixed even if the caller's list changes later.
        balances = balances != null ? List.copyOf(balances) : List.of();
    }
}
