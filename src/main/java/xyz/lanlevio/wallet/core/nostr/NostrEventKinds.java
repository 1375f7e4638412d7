package xyz.lanlevio.wallet.core.nostr;

/**
 * Constants for custom Nostr event kinds used by the wallet.
 *
 * @deprecated since 1.1.0.
 */
@Deprecated(since = "1.1.0", forRemoval = true)
public final class NostrEventKinds {

    private NostrEventKinds() {
        // constants only
    }

    /**
     * Custom kind for Cashu token transport messages.
     */
    public static final int CASHU_TRANSFER = 9321;

    /**
     * Event kind for wallet history.
     */
    public static final int WALLET_HISTORY = 7376;
}
