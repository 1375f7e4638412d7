package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * Enum to indicate which DM protocol to use.
 */
public enum DmProtocol {
    /**
     * NIP-17/59 (kinds 1059/13): Modern DM protocol using NIP-44 encryption with gift wrap.
     */
    NIP17,

    /**
     * NIP-4 (kind 4): Legacy DM protocol using NIP-04 encryption.
     */
    LEGACY_NIP04
}
