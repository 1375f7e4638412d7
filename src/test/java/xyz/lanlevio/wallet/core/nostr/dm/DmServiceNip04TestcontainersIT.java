/*
 * Sends one direct message through DmServiceNip04 to the relay that BaseRelayIntegrationTest
 * provides, and checks that the result carries an event id. The identity service and the key store
 * share one new temporary directory. The cipher is a Base64 encoder with an appended marker. A
 * local gateway class opens a relay client when it is built and passes publish and subscribe
 * straight to it, and try-with-resources closes that client after the send and a short wait.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.adapter.BaseRelayIntegrationTest;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClient;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

class DmServiceNip04TestcontainersIT extends BaseRelayIntegrationTest {

    @Test
    void dmSend_overRelayContainer_succeeds() throws Exception {
        String relayUrl = getRelayUri();
        // The directory is created fresh and empty for each run, so no files from earlier runs can
        // reach either key service.
        Path tmp = Files.createTempDirectory("dm-it-relay");
    IdentityKeyService id = new IdentityKeyService(tmp);
    WalletKeyManager wm = new WalletKeyManager(SecureKeyStore.create(tmp));
    // Both methods ignore the key arguments, so the result depends only on the text: "hi" encrypts
    // to "aGk=?iv=AA==".
    DmCrypto crypto = new DmCrypto() {
            @Override
            public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
                // simple base64 + fake iv
                String ct = Base64.getEncoder().encodeToString(plaintext.getBytes());
                return ct + "?iv=AA==";
            }

            @Override
            public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
                // The check is q > 0, not q >= 0, so a payload that starts with the marker is
                // decoded whole. For "aGk=?iv=AA==", q is 4, ct is "aGk=", and the result is "hi".
                // Both directions use the platform default charset, so the round trip matches.
                int q = payload.indexOf("?iv=");
                String ct = q > 0 ? payload.substring(0, q) : payload;
                return new String(Base64.getDecoder().decode(ct));
            }
        };

        // Adapter: use NostrJavaRelayClient as the gateway
        class RelayDmGateway implements NostrDmGateway, AutoCloseable {
            final NostrJavaRelayClient client = new NostrJavaRelayClient(relayUrl);
            RelayDmGateway() { client.connect(); }
            @Override public void publish(NostrEvent event) { client.publish(event); }
            @Override public AutoCloseable subscribe(NostrSubscription subscription, java.util.function.Consumer<NostrEvent> consumer) {
                return client.subscribe(subscription, consumer);
            }
            @Override public void close() { client.close(); }
        }

        try (RelayDmGateway gateway = new RelayDmGateway()) {
            DmServiceNip04 svc = new DmServiceNip04(id, wm, gateway, crypto);
            // Recipient is arbitrary for publish-only test
            DmSendResult res = svc.send(DmSendRequest.now("00".repeat(32), "hello over relay"));
            // Only a non-null event id is asserted; nothing subscribes, so delivery back from the
            // relay is not checked.
            Assertions.assertNotNull(res.eventId());

            // Short pause before the relay connection is closed
            CountDownLatch latch = new CountDownLatch(1);
            // Nothing counts the latch down, so await always waits the full 200 ms, and its false
            // result is ignored.
            latch.await(200, TimeUnit.MILLISECONDS);
        }
    }
}
