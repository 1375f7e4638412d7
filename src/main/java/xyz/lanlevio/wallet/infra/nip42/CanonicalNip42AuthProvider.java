package xyz.lanlevio.wallet.infra.nip42;

import java.util.ArrayList;
import java.util.List;

import nostr.base.ElementAttribute;
import nostr.base.PrivateKey;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;
import nostr.id.Identity;

import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Canonical NIP-42 authentication provider.
 *
 * <p>It builds the canonical NIP-42 AUTH event structure and signs it with the identity key:
 * <pre>
 * {
 *   "kind": 22242,
 *   "content": "",
 *   "tags": [
 *     ["challenge", "&lt;challenge&gt;"],
 *     ["relay", "&lt;relay-url&gt;"]
 *   ]
 * }
 * </pre>
 */
public class CanonicalNip42AuthProvider implements Nip42AuthProvider {

    /**
     * The wallet signing key is accepted to satisfy the interface but never read; only the
     * identity key signs.
     */
    @Override
    public GenericEvent buildAuthEvent(String relayUrl, String challenge, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        // Build AUTH event with canonical structure; the wallet signing key is not used
        GenericEvent authEvent = new GenericEvent();
        authEvent.setKind(22242);  // NIP-42 AUTH event
        // NIP-42 AUTH events carry no content, so it is set to an empty string.
        authEvent.setContent("");

        // Build tags: challenge and relay
        List<BaseTag> tags = new ArrayList<>();

        // Challenge tag
        List<ElementAttribute> chalAttrs = new ArrayList<>();
        // The GenericTag code is the tag name; its attributes are only the values after it.
        chalAttrs.add(new ElementAttribute(null, challenge));
        tags.add(new GenericTag("challenge", chalAttrs));

        // Relay tag
        List<ElementAttribute> relayAttrs = new ArrayList<>();
        relayAttrs.add(new ElementAttribute(null, relayUrl));
        tags.add(new GenericTag("relay", relayAttrs));

        // Tag order is challenge then relay, matching the structure shown in the class comment.
        authEvent.setTags(tags);

        // Sign with the identity key
        PrivateKey privateKey = identityKey.getNostrPrivateKey();
        // A missing private key fails fast rather than sending an unsigned AUTH event to the
        // relay.
        if (privateKey == null) {
            throw new IllegalStateException("Identity key has no private key - cannot sign AUTH event");
        }

        // The event is signed with the key derived here, and the public key is set first so it is
        // part of what gets signed.
        Identity identity = Identity.create(privateKey);
        authEvent.setPubKey(identity.getPublicKey());
        identity.sign(authEvent);

        return authEvent;
    }
}
