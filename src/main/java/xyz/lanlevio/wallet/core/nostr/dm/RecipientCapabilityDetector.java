package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * Decides whether recipients are sent DMs via NIP-17/59 or NIP-4.
 *
 * <p>This interface enables the wallet to choose the appropriate DM protocol
 * (NIP-4 or NIP-17) based on recipient capabilities.
 *
 * @see DmProtocol for protocol enum
 * @see DmService for DM send/receive operations
 */
public interface RecipientCapabilityDetector {

    /**
     * Determines which DM protocol to use for a recipient.
     *
     * @param recipientPubkeyHex recipient's public key in hex format
     * @return the DM protocol to use for this recipient
     */
    DmProtocol detectProtocol(String recipientPubkeyHex);

    /**
     * Records that a NIP-17 send succeeded for this recipient.
     * Used to build capability hints for future sends.
     *
     * @param recipientPubkeyHex recipient's public key in hex format
     */
    default void recordNip17Success(String recipientPubkeyHex) {
        // Default no-op implementation
    }

    /**
     * Detector that always uses NIP-4 (legacy protocol).
     */
    RecipientCapabilityDetector ALWAYS_LEGACY = pubkey -> DmProtocol.LEGACY_NIP04;

    /**
     * Detector that always uses NIP-17 (modern protocol).
     */
    RecipientCapabilityDetector ALWAYS_NIP17 = pubkey -> DmProtocol.NIP17;
}
