package xyz.lanlevio.cashu.ledger.trace.core;

/**
 * How identifying data is carried in a trace event.
 */
public enum PrivacyMode {

    /** Identifiers are replaced by keyed hashes (e.g. HMAC-SHA256 pseudonyms). */
    HASHED
}
