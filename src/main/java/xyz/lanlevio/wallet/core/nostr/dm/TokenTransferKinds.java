/*
 * Holds the Nostr event kinds, tag names and encryption labels that token transfer flows share, so
 * every sender and reader uses the same values.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

/**
 * Centralized Nostr kind constants for token transfer flows.
 */
public final class TokenTransferKinds {
    public static final int NIP_04_DM = 4;
    /**
     * The gift wrap kind (1059) and the seal kind (13) match the kinds DmProtocol names for
     * NIP-17.
     */
    public static final int NIP_44_GIFT_WRAP = 1059;
    public static final int NIP_44_SEAL = 13;
    public static final int RELAY_LIST_METADATA = 10002;

    public static final String TAG_PUBKEY = "p";
    public static final String TAG_EVENT = "e";
    public static final String TAG_EXPIRATION = "expiration";
    public static final String TAG_SUBJECT = "subject";

    public static final String ENCRYPTION_NIP_04 = "nip04";
    public static final String ENCRYPTION_NIP_44 = "nip44";

    private TokenTransferKinds() {
    }
}
