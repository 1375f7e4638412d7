/*
 * Runs the same authenticated connect, subscribe, publish and close sequence as the external-relay
 * test, but against the URL returned by getRelayUri from BaseRelayAuthIntegrationTest. It is
 * disabled whenever wallet.nostr.auth.externalUrl is set, the exact condition that enables the
 * external test, so the two never run together. The integration tag lets a build select or exclude
 * it by tag.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIfSystemProperty;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Local-relay auth-enabled smoke tests for NostrJavaRelayClient.
 */
@Tag("integration")
@DisabledIfSystemProperty(named = "wallet.nostr.auth.externalUrl", matches = ".+")
class NostrJavaRelayClientAuthRelayIntegrationTest extends BaseRelayAuthIntegrationTest {

    @Test
    void clientAuthenticatesAndOperates() throws Exception {
        String relayUrl = getRelayUri();
        NostrJavaRelayClient client = new NostrJavaRelayClient(relayUrl);

        // Setup auth with dummy key material
        IdentityKey identityKey = generateIdentity();
        WalletSigningKey signingKey = dummyWalletSigningKey();
        // enableAuth precedes connect so the keys are set before the connection is opened.
        client.enableAuth(identityKey, signingKey);

        client.connect();
        assertTrue(client.isConnected());

        // subscribe
        NostrSubscription subscription = new NostrSubscription(
                "auth-relay-sub",
                event -> true
        );
        AutoCloseable handle = client.subscribe(subscription, event -> { });

        // publish a valid unsigned dummy event
        String validDummyPubkey = "0".repeat(64);
        NostrEvent event = NostrEvent.unsigned(
                validDummyPubkey,
                1,
                "hello from auth relay",
                Instant.now(),
                List.of()
        );

        assertDoesNotThrow(() -> client.publish(event));

        // The subscription handle is closed before the client that created it.
        handle.close();
        client.close();
    }

    private static IdentityKey generateIdentity() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
        keyGen.initialize(256);
        KeyPair pair = keyGen.generateKeyPair();
        return new IdentityKey(
                pair.getPrivate(),
                pair.getPublic()
        );
    }

    private static WalletSigningKey dummyWalletSigningKey() {
        byte[] priv = new byte[32];
        byte[] pub = new byte[32];
        byte[] salt = new byte[16];
        // Fill with dummy bytes
        for (int i = 0; i < 32; i++) {
            priv[i] = (byte) i;
            pub[i] = (byte) (100 + i);
        }
        for (int i = 0; i < 16; i++) {
            // Same wraparound as above: (byte) (200 + i) stores 200..215 as -56..-41.
            salt[i] = (byte) (200 + i);
        }
        return new WalletSigningKey(priv, pub, salt, 1000);
    }
}
