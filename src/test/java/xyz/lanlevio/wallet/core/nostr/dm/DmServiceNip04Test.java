/*
 * Exercises DmServiceNip04 end to end without a relay. A FakeGateway records the published event
 * and the subscription callback, and a stub DmCrypto replaces encryption with reversible Base64 so
 * the content can be checked. The test sends a message and calls list so a subscription exists. It
 * then pushes the recorded event back through the captured consumer and lists again, expecting the
 * same content, event id and creation second.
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

class DmServiceNip04Test {

    @Test
    void sendAndReceive_loopback_withStubCrypto() throws Exception {
        Path tmp = Files.createTempDirectory("dmtest");
        IdentityKeyService id = new IdentityKeyService(tmp);
        WalletKeyManager wm = new WalletKeyManager(SecureKeyStore.create(tmp));

        // Captures the last published event and the registered consumer. Closing the returned
        // handle sets the consumer back to null, so a null consumer means no live subscription.
        class FakeGateway implements NostrDmGateway {
            Consumer<NostrEvent> consumer;
            NostrEvent lastPublished;
            @Override public void publish(NostrEvent event) { this.lastPublished = event; }
            @Override public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
                this.consumer = consumer;
                return () -> { this.consumer = null; };
            }
        }
        FakeGateway gateway = new FakeGateway();
        // Both methods ignore the key arguments. For example, "hello dm" encrypts to aGVsbG8gZG0=
        // followed by the ?iv=AA== suffix, and decrypt cuts at index 12, where ?iv= begins, before
        // decoding. A payload that lacks ?iv=, or starts with it, is decoded whole.
        DmCrypto crypto = new DmCrypto() {
            @Override public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
                String ct = Base64.getEncoder().encodeToString(plaintext.getBytes());
                return ct + "?iv=AA==";
            }
            @Override public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
                int q = payload.indexOf("?iv=");
                String ct = q > 0 ? payload.substring(0, q) : payload;
                return new String(Base64.getDecoder().decode(ct));
            }
        };

        DmServiceNip04 svc = new DmServiceNip04(id, wm, gateway, crypto);
        String recipientHex = "00".repeat(32);
        DmSendResult result = svc.send(DmSendRequest.now(recipientHex, "hello dm"));
        assertNotNull(result.eventId());

        svc.list(DmService.DmQuery.recent(10));
        assertNotNull(gateway.consumer, "subscription should be active");
        assertNotNull(gateway.lastPublished, "publish should have been called");
        // Delivers the service's own outgoing event back as if a relay had returned it, so the
        // second list call can find the message.
        gateway.consumer.accept(gateway.lastPublished);
        List<DmMessage> messages = svc.list(DmService.DmQuery.recent(10));
        assertFalse(messages.isEmpty());
        DmMessage msg = messages.get(0);
        assertEquals("hello dm", msg.content());
        // Event id and timestamp must come from the received event, with the timestamp compared at
        // whole-second precision.
        assertEquals(gateway.lastPublished.id(), msg.eventId());
        assertEquals(gateway.lastPublished.createdAt().getEpochSecond(), msg.createdAt().getEpochSecond());
    }
}
