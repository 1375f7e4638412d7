package xyz.lanlevio.wallet.core.nostr.cashu;

import java.time.Instant;

/**
 * One wallet transaction in a {@link WalletHistory}.
 *
 * @param timestamp time of the transaction (whole seconds on the wire)
 * @param type      kind of transaction
 * @param unit      Cashu unit
 * @param amount    amount in that unit
 * @param memo      optional memo, or {@code null}
 * @param mintUrl   optional mint URL, or {@code null}
 */
public record WalletHistoryEntry(
        Instant timestamp,
        WalletHistoryType type,
        String unit,
        long amount,
        String memo,
        String mintUrl)
{
}
