package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.Objects;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Factory for creating {@link NostrJavaRelayClient} instances.
 *
 * <p>Can optionally supply a {@link Nip42AuthProvider} to the created clients
 * via {@link #NostrJavaRelayClientFactory(Nip42AuthProvider)}.</p>
 */
public class NostrJavaRelayClientFactory implements NostrRelayClientFactory {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(NostrJavaRelayClientFactory.class);

    private final Nip42AuthProvider authProvider;

    /**
     * Creates a new {@code NostrJavaRelayClientFactory} with no custom authentication provider.
     */
    public NostrJavaRelayClientFactory() {
        this(null);
    }

    /**
     * Creates a new {@code NostrJavaRelayClientFactory} with a custom NIP-42 authentication provider.
     *
     * @param authProvider The authentication provider for handling challenges (nullable).
     */
    public NostrJavaRelayClientFactory(Nip42AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Creates a {@link NostrJavaRelayClient} with NIP-42 authentication enabled if
     * the relay option requires it.</p>
     *
     * @param option The relay configuration indicating if authentication is required.
     * @param identityKey The Nostr identity used for authentication.
     * @param walletSigningKey The wallet's signing key.
     * @return A new {@link NostrJavaRelayClient}.
     * @throws NullPointerException if option, identityKey or walletSigningKey is null.
     */
    @Override
    public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        Objects.requireNonNull(option, "option cannot be null");
        Objects.requireNonNull(identityKey, "identityKey cannot be null");
        Objects.requireNonNull(walletSigningKey, "walletSigningKey cannot be null");

        log.debug("Creating NostrJavaRelayClient for relay: {}", option.url());

        NostrJavaRelayClient client = (authProvider != null)
            ? new NostrJavaRelayClient(option.url(), authProvider)
            : new NostrJavaRelayClient(option.url());

        // Enable NIP-42 authentication if required
        if (option.requiresAuth()) {
            log.debug("Enabling NIP-42 authentication for relay: {}", option.url());
            client.enableAuth(identityKey, walletSigningKey);
        }

        log.debug("Created NostrJavaRelayClient for relay: {} (auth: {}, read: {}, write: {})",
            option.url(), option.requiresAuth(), option.canRead(), option.canWrite());

        return client;
    }
}
