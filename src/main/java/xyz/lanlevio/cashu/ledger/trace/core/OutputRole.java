package xyz.lanlevio.cashu.ledger.trace.core;

/**
 * Role of an output proof in a traced operation.
 */
public enum OutputRole {

    /** Change returned to the wallet. */
    CHANGE
}
