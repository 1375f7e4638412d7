package xyz.lanlevio.wallet.core.nostr.adapter;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.impl.GenericEvent;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;

/**
 * IT: Create a real generic event with a valid Schnorr signature compatible with
 * nostr.crypto.schnorr.Schnorr and GenericEvent.validate(), publish it, and
 * subscribe with a server-side filter that matches the author.
 */
class ServerSideFilterSignedIT extends BaseRelayIntegrationTest {

    @Test
    void subscribeWithServerFilter_receivesSignedEvent() throws Exception {
        // Unlike the tests above, this one builds a really signed event, since an unsigned one may
        // not match the server-side author filter in the same way.
        String relayUrl = getRelayUri();

        // Generate a key pair using nostr primitives
        byte[] secKey = Schnorr.generatePrivateKey();
        // The Schnorr public key in hex becomes both the event author and the filter's author
        // value.
        byte[] pubKey = Schnorr.genPubKey(secKey);
        String pubKeyHex = HexFormat.of().formatHex(pubKey);

        // Build a generic text note event and sign its id (Schnorr)
        String content = "it-signed-" + UUID.randomUUID();
        GenericEvent ge = new GenericEvent();
        ge.setPubKey(new PublicKey(pubKeyHex));
        ge.setKind(1); // NIP-01 text note
        ge.setContent(content);
        // update() fills in the event id, and the id must exist before signing because the
        // signature covers the parsed id bytes.
        ge.update(); // computes id

        // Sign the event id with BIP340 Schnorr
        byte[] msg = HexFormat.of().parseHex(ge.getId());
        // 32 random aux bytes go in as the BIP340 signing auxiliary randomness.
        byte[] aux = new SecureRandom().generateSeed(32);
        byte[] sig = Schnorr.sign(msg, secKey, aux);
        ge.setSignature(Signature.fromString(HexFormat.of().formatHex(sig)));

        // Validate the event locally
        ge.validate();

        // The signed GenericEvent is converted to the wallet event type before publishing.
        NostrEvent we = NostrEventAdapter.toWalletEvent(ge);

        try (NostrJavaRelayClient client = new NostrJavaRelayClient(relayUrl)) {
            client.connect();

            // Server-side filter first
            NostrServerSideFilter serverFilter = NostrFilterBuilder.newBuilder()
                .authors(new String[]{pubKeyHex})
                .kinds(new int[]{1})
                .limit(10)
                .build();

            // With limit 10 the relay may also replay stored matches, so the consumer only takes
            // the event with this run's content and pubkey.
            CountDownLatch latch = new CountDownLatch(1);
            StringBuilder received = new StringBuilder();

            try (AutoCloseable sub = client.subscribe(new NostrSubscription("it-filter", serverFilter), evt -> {
                if (content.equals(evt.content()) && pubKeyHex.equals(evt.pubkey())) {
                    // The buffer is reset before appending, so a repeated delivery still leaves
                    // exactly one copy of the content.
                    received.setLength(0);
                    received.append(evt.content());
                    latch.countDown();
                }
            })) {
                // Publish happens inside the subscription block, after the filter is registered.
                client.publish(we);
                boolean ok = latch.await(5, TimeUnit.SECONDS);
                Assertions.assertTrue(ok, "Did not receive signed event in time");
                Assertions.assertEquals(content, received.toString());
            }
        }
    }
}
