package xyz.lanlevio.wallet.core.nostr.adapter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import xyz.lanlevio.stubs.relay.RelayStandIn;

/**
 * Base class for relay integration tests.
 *
 * <p>Each test class gets its own relay, started in-process on a free loopback port before its
 * first test and stopped after its last. The relay WebSocket URI is exposed via
 * {@link #getRelayUri()}.</p>
 */
public abstract class BaseRelayIntegrationTest {

    private static RelayStandIn relay;

    @BeforeAll
    static void startRelay() {
        // Port 0 asks for a free port instead of a fixed one, so the port in use is only known
        // afterwards through url().
        relay = RelayStandIn.start(0);
    }

    @AfterAll
    static void stopRelay() {
        if (relay != null) {
            relay.close();
            // Cleared after closing so a later call cannot reach a closed relay; the null check
            // lets stopRelay run even if startRelay threw before assigning.
            relay = null;
        }
    }

    /**
     * @return the WebSocket URI of the running relay, e.g. {@code ws://127.0.0.1:40123}
     */
    protected static String getRelayUri() {
        // Only valid between startRelay and stopRelay; outside that window relay is null and this
        // throws NullPointerException.
        return relay.url();
    }
}
