package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Factory for creating nostr-java based relay clients.
 * <p>
 * This factory bridges the wallet's transport abstraction with nostr-java's
 * {@link NostrJavaRelayClient} implementation.
 * </p>
 *
 * @see NostrJavaRelayClient
 * @see NostrRelayClientFactory
 */
@Slf4j
public class NostrJavaRelayClientFactory implements NostrRelayClientFactory {

    private final Nip42AuthProvider authProvider;

    /**
     * Creates a factory with the default auth provider.
     */
    public NostrJavaRelayClientFactory() {
        // A null provider makes create use the client constructor without an explicit provider.
        this(null);
    }

    /**
     * Creates a factory with a custom auth provider.
     *
     * @param authProvider the auth provider for NIP-42, or null for default
     */
    public NostrJavaRelayClientFactory(Nip42AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    @Override
    public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        // All three arguments are required here because auth is always enabled on the created
        // client, regardless of option.requiresAuth().
        Objects.requireNonNull(option, "option cannot be null");
        Objects.requireNonNull(identityKey, "identityKey cannot be null");
        Objects.requireNonNull(walletSigningKey, "walletSigningKey cannot be null");

        log.debug("Creating NostrJavaRelayClient for relay: " + option.url());

        NostrJavaRelayClient client;
        if (authProvider != null) {
            client = new NostrJavaRelayClient(option.url(), authProvider);
        } else {
            client = new NostrJavaRelayClient(option.url());
        }
        // Auth is enabled before the client is returned, so callers never see a client without
        // signing.
        client.enableAuth(identityKey, walletSigningKey);

        log.debug("Created NostrJavaRelayClient for relay: " + option.url() +
                " (auth: " + option.requiresAuth() + ", read: " + option.canRead() +
                ", write: " + option.canWrite() + ", signing: enabled)");

        return client;
    }
}
