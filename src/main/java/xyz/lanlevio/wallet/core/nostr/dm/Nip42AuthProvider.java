/*
 * Builds the NIP-42 authentication event for a relay from its URL and challenge string, using the
 * wallet's identity key and signing key, and returns it as a generic Nostr event.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import nostr.event.impl.GenericEvent;

import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * NIP-42 authentication event builder.
 */
public interface Nip42AuthProvider {
    GenericEvent buildAuthEvent(String relayUrl,
                                String challenge,
                                IdentityKey identityKey,
                                WalletSigningKey signingKey);
}
