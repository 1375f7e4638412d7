package xyz.lanlevio.wallet.core.nostr.adapter;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kept apart from unit runs because it needs Docker and a running compose stack.
 */
@Tag("integration")
class AuthRelayWithLogsTest extends BaseRelayAuthIntegrationTest {

    private static final Logger LOG = LoggerFactory.getLogger(AuthRelayWithLogsTest.class);

    @Test
    void relayUriAvailable() {
        String uri = getRelayUri();
        Assertions.assertNotNull(uri, "Relay URI should be initialized");
        // The base class always builds the URI with the plain ws scheme and no TLS.
        Assertions.assertTrue(uri.startsWith("ws://"), "Relay URI should be a WebSocket URL");
        LOG.info("auth_relay_test relay_uri={}", uri);
    }
}
