package xyz.lanlevio.wallet.core.nostr.cashu;

import java.util.List;

/**
 * Wallet spending history published as a NIP-60 history event (kind 7376).
 *
 * @param authorPubkeyHex x-only public key of the wallet owner (hex)
 * @param identifier      history identifier carried in the {@code d} tag, or {@code null}
 * @param version         schema version of the content
 * @param entries         history entries
 */
public record WalletHistory(
        String authorPubkeyHex,
        String identifier,
        String version,
        List<WalletHistoryEntry> entries)
{
    public WalletHistory
    {
        // List.copyOf rejects null elements, a null list becomes empty, and the stored list cannot
        // be changed through the caller's list.
        entries = entries != null ? List.copyOf(entries) : List.of();
    }
}
