package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.Objects;

/**
 * Abstraction for a Nostr relay connection used by selection policies.
 *
 * @param url The relay WebSocket URL (must not be null or blank)
 * @param status The current connection status (must not be null)
 */
public record RelayConnection(String url, RelayStatus status) {

    /**
     * Creates a new relay connection with validation.
     *
     * @param url The relay URL
     * @param status The connection status
     * @throws NullPointerException if url or status is null
     * @throws IllegalArgumentException if url is blank
     */
    public RelayConnection {
        Objects.requireNonNull(url, "url");
        Objects.requireNonNull(status, "status");
        // Checked after the null test, since isBlank would throw on a null url.
        if (url.isBlank()) {
            throw new IllegalArgumentException("Relay URL cannot be blank");
        }
    }

    /**
     * Creates a healthy relay connection with {@link RelayStatus#CONNECTED} status.
     *
     * @param url The relay URL
     * @return A new RelayConnection with CONNECTED status
     */
    public static RelayConnection connected(String url) {
        return new RelayConnection(url, RelayStatus.CONNECTED);
    }

    /**
     * Creates a degraded relay connection with {@link RelayStatus#DEGRADED} status.
     *
     * @param url The relay URL
     * @return A new RelayConnection with DEGRADED status
     */
    public static RelayConnection degraded(String url) {
        return new RelayConnection(url, RelayStatus.DEGRADED);
    }

    /**
     * Creates a disconnected relay connection with {@link RelayStatus#DISCONNECTED} status.
     *
     * @param url The relay URL
     * @return A new RelayConnection with DISCONNECTED status
     */
    public static RelayConnection disconnected(String url) {
        return new RelayConnection(url, RelayStatus.DISCONNECTED);
    }

    /**
     * Checks if this relay is currently available for use.
     *
     * @return true if status is CONNECTED or DEGRADED
     */
    public boolean isAvailable() {
        // Degraded relays still count as usable; only DISCONNECTED and any other status are
        // excluded from selection.
        return status == RelayStatus.CONNECTED || status == RelayStatus.DEGRADED;
    }

    /**
     * Checks if this relay is in optimal health.
     *
     * @return true if status is CONNECTED
     */
    public boolean isHealthy() {
        // Healthy is stricter than available: a DEGRADED relay is available but not healthy.
        return status == RelayStatus.CONNECTED;
    }
}
