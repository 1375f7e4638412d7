/*
 * Runs an authenticated connect, subscribe, publish and close sequence against the relay named by
 * the wallet.nostr.auth.externalUrl system property, and is skipped unless that property has a
 * non-empty value. enableAuth gets a fresh EC key pair and fixed dummy signing material before
 * connect, so auth is configured before any connection exists. The only checks are that the client
 * reports itself connected and that publish does not throw.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Optional external-relay auth integration smoke.
 * Enabled only when -Dwallet.nostr.auth.externalUrl is provided.
 */
@EnabledIfSystemProperty(named = "wallet.nostr.auth.externalUrl", matches = ".+")
class NostrJavaRelayClientAuthExternalIntegrationTest {

    @Test
    void clientAuthenticatesAndOperatesAgainstExternalRelay() throws Exception {
        String relayUrl = System.getProperty("wallet.nostr.auth.externalUrl");
        assertNotNull(relayUrl);

        NostrJavaRelayClient client = new NostrJavaRelayClient(relayUrl);

        IdentityKey identityKey = generateIdentity();
        WalletSigningKey signingKey = dummyWalletSigningKey();
        client.enableAuth(identityKey, signingKey);

        client.connect();
        assertTrue(client.isConnected());

        NostrSubscription subscription = new NostrSubscription(
                "external-auth-sub",
                event -> true
        );
        // The handler ignores every event; only setting up and closing the subscription is
        // exercised.
        AutoCloseable handle = client.subscribe(subscription, event -> {
        });

        NostrEvent event = NostrEvent.unsigned(
                "pk",
                1,
                "hello external auth relay",
                Instant.now(),
                List.of()
        );

        assertDoesNotThrow(() -> client.publish(event));

        handle.close();
        client.close();
    }

    private static IdentityKey generateIdentity() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key pair from the default provider, generated anew on each run.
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
        for (int i = 0; i < 32; i++) {
            priv[i] = (byte) i;
            pub[i] = (byte) (100 + i);
        }
        for (int i = 0; i < 16; i++) {
            // The cast wraps values above 127, so salt holds 200..215 as the signed bytes
            // -56..-41.
            salt[i] = (byte) (200 + i);
        }
        return new WalletSigningKey(priv, pub, salt, 1000);
    }
}
