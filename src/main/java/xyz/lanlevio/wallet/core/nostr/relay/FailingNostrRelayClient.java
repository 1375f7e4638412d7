/*
 * Stands in for a relay connection in tests, with a fixed FailureMode that decides whether
 * connect, publish and subscribe throw a RuntimeException. All three consult shouldFail. In
 * INTERMITTENT mode that check advances the same counter that successful publish and subscribe
 * calls also advance, so whether a call fails depends on every call made before it. SLOW mode
 * never fails; it only makes publish sleep half a second. connect and close toggle a connected
 * flag, and enableAuth only records that auth was requested.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Test double for NostrRelayClient that can simulate various failure modes.
 * Used for testing relay selection, health checks, and failover behavior.
 */
public class FailingNostrRelayClient implements NostrRelayClient {

    public enum FailureMode {
        NEVER,          // Always succeeds
        ALWAYS,         // Always fails
        INTERMITTENT,   // Fails whenever the incremented operation count is even
        SLOW            // Succeeds but with artificial latency
    }

    private final String url;
    private final FailureMode failureMode;
    /**
     * Counts successful publish and subscribe calls plus every INTERMITTENT check. It is atomic,
     * so concurrent callers each see a distinct value.
     */
    private final AtomicInteger operationCount = new AtomicInteger(0);
    private boolean connected = false;
    private boolean authEnabled = false;

    public FailingNostrRelayClient(String url, FailureMode failureMode) {
        this.url = url;
        this.failureMode = failureMode;
    }

    @Override
    public void connect() {
        if (shouldFail()) {
            throw new RuntimeException("Simulated connection failure");
        }
        connected = true;
    }

    @Override
    public void publish(NostrEvent event) {
        // The sleep comes before the failure check, so the delay is added whether or not the call
        // goes on to fail.
        if (failureMode == FailureMode.SLOW) {
            simulateLatency(500);
        }

        if (shouldFail()) {
            throw new RuntimeException("Simulated publish failure");
        }

        // In INTERMITTENT mode this is the second increment for the call. Trace from 0: connect
        // checks 0→1 and succeeds; publish checks 1→2 and throws; the next publish checks 2→3,
        // succeeds, and this line takes the count to 4.
        operationCount.incrementAndGet();
    }

    @Override
    public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> listener) {
        if (shouldFail()) {
            throw new RuntimeException("Simulated subscribe failure");
        }

        operationCount.incrementAndGet();
        // The returned handle does nothing when closed, so closing a subscription has no effect on
        // this client.
        return () -> {}; // No-op close
    }

    @Override
    public void enableAuth(IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        this.authEnabled = true;
    }

    @Override
    public boolean isAuthEnabled() {
        return authEnabled;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public void close() {
        connected = false;
    }

    // Test helpers
    public int getOperationCount() {
        return operationCount.get();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Not a pure query: the INTERMITTENT branch increments operationCount each time it is asked.
     * Calling it an extra time changes the outcome of every later call.
     */
    private boolean shouldFail() {
        return switch (failureMode) {
            case NEVER, SLOW -> false;
            case ALWAYS -> true;
            case INTERMITTENT -> operationCount.incrementAndGet() % 2 == 0;
        };
    }

    private void simulateLatency(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is restored so the calling thread can
            // still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
