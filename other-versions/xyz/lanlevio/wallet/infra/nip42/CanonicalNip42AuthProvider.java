package xyz.lanlevio.wallet.infra.nip42;

import java.util.ArrayList;
import java.util.List;

import nostr.base.ElementAttribute;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.wallet.core.nostr.dm.Nip42AuthProvider;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Builds the unsigned NIP-42 authentication event that answers a relay's challenge; the signing
 * keys are accepted but not used here.
 */
public class CanonicalNip42AuthProvider implements Nip42AuthProvider {

    @Override
    public GenericEvent buildAuthEvent(String relayUrl, String challenge, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        GenericEvent authEvent = new GenericEvent();
        // NIP-42 client authentication event kind
        authEvent.setKind(22242);
        // NIP-42 auth events carry empty content; all data goes in the tags.
        authEvent.setContent("");
        List<BaseTag> tags = new ArrayList<>();
        
        // Combine "challenge" and the challenge value in one tag
        List<ElementAttribute> chalAttrs = new ArrayList<>();
        // The GenericTag code is the tag name, so the serialised tag reads ["challenge", value].
        chalAttrs.add(new ElementAttribute(null, challenge));
        tags.add(new GenericTag("challenge", chalAttrs));
        
        // Combine "relay" and the relay URL in one tag
        List<ElementAttribute> relayAttrs = new ArrayList<>();
        // Likewise serialises as ["relay", url], the relay this event authenticates to.
        relayAttrs.add(new ElementAttribute(null, relayUrl));
        tags.add(new GenericTag("relay", relayAttrs));

        authEvent.setTags(tags);
        return authEvent;
    }
}
