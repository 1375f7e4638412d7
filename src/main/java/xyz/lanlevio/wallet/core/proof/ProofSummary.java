/*
 * Immutable summary of one proof: amount, keyset, C hex, spent flag and creation time.
 */
package xyz.lanlevio.wallet.core.proof;

import java.time.Instant;

public record ProofSummary(int amount, String keysetId, String cHex, boolean spent, Instant createdAt) {
}
