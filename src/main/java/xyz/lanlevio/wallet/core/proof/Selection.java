package xyz.lanlevio.wallet.core.proof;

import java.util.List;

/**
 * Result of a selection over ProofRecord rows.
 */
public record Selection(List<ProofRecord> rows, long sum) { }
