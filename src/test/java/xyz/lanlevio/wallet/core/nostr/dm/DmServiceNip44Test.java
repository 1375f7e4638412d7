/*
 * Runs the same loopback check for DmServiceNip44 with a DmCrypto44 stub. The fake gateway
 * captures the published event and the consumer. The test replays that event into the consumer,
 * and the listed message must carry the original text.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

class DmServiceNip44Test {
    @Test
    void sendAndReceive_loopback_withStubCrypto() throws Exception {
        Path tmp = Files.createTempDirectory("dm44test");
        IdentityKeyService id = new IdentityKeyService(tmp);
        WalletKeyManager wm = new WalletKeyManager(SecureKeyStore.create(tmp));
        // Holds only the latest event and consumer, so a second publish would overwrite the first.
        // Closing the subscription sets the consumer to null.
        class FakeGateway implements NostrDmGateway {
            Consumer<NostrEvent> consumer; NostrEvent lastPublished;
            @Override public void publish(NostrEvent event) { this.lastPublished = event; }
            @Override public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
                this.consumer = consumer; return () -> { this.consumer = null; };
            }
        }
        FakeGateway gateway = new FakeGateway();
        // Base64 with a ?v=44 suffix replaces real encryption, and both key arguments are ignored.
        // Decrypt removes every ?v=44 occurrence, which can only be the suffix because Base64
        // output never contains a question mark.
        DmCrypto44 crypto = new DmCrypto44() {
            @Override public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) { return Base64.getEncoder().encodeToString(plaintext.getBytes()) + "?v=44"; }
            @Override public String decrypt(String selfPrivHex, String otherPubHex, String payload) { String ct = payload.replace("?v=44",""); return new String(Base64.getDecoder().decode(ct)); }
        };
        DmServiceNip44 svc = new DmServiceNip44(id, wm, gateway, crypto);
        DmSendResult res = svc.send(DmSendRequest.now("00".repeat(32), "hello nip44"));
        assertNotNull(res.eventId());
        svc.list(DmService.DmQuery.recent(10));
        assertNotNull(gateway.consumer);
        // Replays the published event through the captured consumer so that the following list
        // call can return the message.
        gateway.consumer.accept(gateway.lastPublished);
        List<DmMessage> messages = svc.list(DmService.DmQuery.recent(10));
        assertFalse(messages.isEmpty());
        assertEquals("hello nip44", messages.get(0).content());
    }
}
