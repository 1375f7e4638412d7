/*
 * Sends one direct message through DmServiceNip44 to the relay that BaseRelayIntegrationTest
 * provides, and asserts that an event id is returned. Keys live in a new temporary directory, the
 * cipher is Base64 with a "?v=44" suffix, and a local gateway connects a relay client when it is
 * built. The try block closes that client right after the assertion, with no pause.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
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

class DmServiceNip44TestcontainersIT extends BaseRelayIntegrationTest {

    @Test
    void nip44_send_over_container() throws Exception {
        String relayUrl = getRelayUri();
        Path tmp = Files.createTempDirectory("dm44-cont");
        IdentityKeyService id = new IdentityKeyService(tmp);
        WalletKeyManager wm = new WalletKeyManager(SecureKeyStore.create(tmp));
        // The keys are ignored: "hi" encrypts to "aGk=?v=44". Decrypt strips every "?v=44", which
        // can only be the suffix because the Base64 alphabet has no '?'.
        DmCrypto44 crypto = new DmCrypto44() {
            @Override
            public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
                return Base64.getEncoder().encodeToString(plaintext.getBytes()) + "?v=44";
            }
            @Override
            public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
                String ct = payload.replace("?v=44", "");
                return new String(Base64.getDecoder().decode(ct));
            }
        };
        // Built inside the method so it can capture relayUrl; the constructor connects the client
        // before the service ever sees the gateway.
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
            DmServiceNip44 svc = new DmServiceNip44(id, wm, gateway, crypto);
            DmSendResult res = svc.send(DmSendRequest.now("00".repeat(32), "hello nip44 over relay"));
            // Publishing is the only thing tested here; no subscription reads the message back.
            Assertions.assertNotNull(res.eventId());
        }
    }
}
