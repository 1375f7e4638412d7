package xyz.lanlevio.wallet.core.nostr.relay;

/**
 * Simplified three-state relay status classification.
 */
public enum RelayStatus {
    /**
     * Relay is healthy and performing well.
     */
    CONNECTED,

    /**
     * Relay has reduced performance or reliability.
     */
    DEGRADED,

    /**
     * Relay is not responding or has failed health checks.
     */
    DISCONNECTED
}
