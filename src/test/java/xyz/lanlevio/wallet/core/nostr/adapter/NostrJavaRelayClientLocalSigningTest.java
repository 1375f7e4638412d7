package xyz.lanlevio.wallet.core.nostr.adapter;

import java.time.Instant;
import java.util.List;

import nostr.client.springwebsocket.NostrRelayClient;
import nostr.id.Identity;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrEventVerifier;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Pins local signing of NIP-60 events: the signed event keeps its {@code created_at}, and its
 * id is computed over that same {@code created_at}.
 */
class NostrJavaRelayClientLocalSigningTest {

    private static final String RELAY_URL = "ws://test.invalid:7777";
    /**
     * Kind 7375 is the NIP-60 token event kind used for the signed event.
     */
    private static final int NIP60_TOKEN_KIND = 7375;

    /** A recent wall-clock instant, so a zero timestamp is visibly different. */
    private static final Instant ONE_MINUTE_AGO = Instant.now().minusSeconds(60);

    private final Identity signer = Identity.generateRandomIdentity();
    private final NostrJavaRelayClient client = clientSigningAs(signer);

    @Test
    void signedEventIdMatchesItsOwnCreatedAt() {
        // An unsigned event: null id and signature, real wall-clock second.
        NostrEvent signed = client.signEventLocally(unsignedTokenEventCreatedAt(ONE_MINUTE_AGO));

        Assertions.assertThat(signed.createdAt()).isEqualTo(ONE_MINUTE_AGO);
        // The id is recomputed from the signed event's own fields, so an id computed over a
        // different created_at than the one returned fails here.
        Assertions.assertThat(signed.id()).isEqualTo(canonicalIdOf(signed));

        // And it is genuinely verifiable.
        Assertions.assertThat(new NostrEventVerifier().verify(signed, signed.sig()).isValid()).isTrue();
    }

    private NostrEvent unsignedTokenEventCreatedAt(Instant createdAt) {
        // The null id and the trailing null signature make the event unsigned, so signEventLocally
        // must fill both.
        return new NostrEvent(null, signer.getPublicKey().toString(), NIP60_TOKEN_KIND,
                "encrypted-proofs", createdAt, List.of(List.of("a", "17375:pk:gateway-float")), null);
    }

    private static String canonicalIdOf(NostrEvent event) {
        return NostrEvent.generateDeterministicId(event.pubkey(), event.kind(), event.content(),
                event.tags(), event.createdAt());
    }

    private static NostrJavaRelayClient clientSigningAs(Identity identity) {
        SpringContextFactory.ManagedSpringContext context =
                Mockito.mock(SpringContextFactory.ManagedSpringContext.class);
        // getClient is stubbed with a mock so the constructor gets a non-null relay client; this
        // test never sends anything.
        Mockito.when(context.getClient()).thenReturn(Mockito.mock(NostrRelayClient.class));
        NostrJavaRelayClient relayClient =
                new NostrJavaRelayClient(RELAY_URL, context);
        // The wallet signing key is a zero-filled placeholder; events are signed with the identity key.
        relayClient.enableAuth(
                IdentityKey.fromNostrJava(identity.getPrivateKey(), identity.getPublicKey()),
                new WalletSigningKey(new byte[32], new byte[32], new byte[16], 1));
        return relayClient;
    }
}
