package xyz.lanlevio.wallet.core.nostr;

import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Factory for instantiating relay clients based on configuration.
 */
public interface NostrRelayClientFactory {

    /**
     * Callers may pass keys for relays that need no auth; implementations decide whether to use
     * them.
     */
    NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey);
}
