package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/**
 * Replay and reassembly isolation key for chunked direct messages.
 *
 * @param senderPubkey sender pubkey from routing metadata
 * @param recipientPubkey recipient pubkey from routing metadata
 * @param transferId logical transfer identifier
 * @param payloadType supported payload type name
 */
public record ChunkAssemblyKey(
    String senderPubkey,
    String recipientPubkey,
    String transferId,
    String payloadType
) {
}
