package xyz.lanlevio.wallet.core.nostr.cashu;

/**
 * Balance of one unit in a {@link WalletSnapshot}.
 *
 * @param unit   Cashu unit (e.g. {@code sat})
 * @param amount balance in that unit
 */
public record WalletSnapshotEntry(String unit, long amount)
{
}
