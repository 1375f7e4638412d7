package xyz.lanlevio.cashu.ledger.trace.core;

/**
 * Kind of a traced Cashu operation, or of the Lightning quote behind it.
 */
public enum OperationKind {

    /** Ecash minted against a paid mint quote. */
    MINT,

    /** Proofs swapped for new proofs at the mint. */
    SWAP,

    /** Proofs melted to pay a Lightning invoice. */
    MELT,

    /** Change returned by the mint after a melt. */
    MELT_REFUND,

    /** A mint quote (Lightning invoice to pay) was requested. */
    MINT_QUOTE_REQUESTED,

    /** A melt quote (Lightning invoice to be paid) was requested. */
    MELT_QUOTE_REQUESTED
}
