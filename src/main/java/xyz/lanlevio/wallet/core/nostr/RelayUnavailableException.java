/*
 * Unchecked exception for an unreachable relay; both constructors build the message from the URL
 * and also keep the URL for callers through relayUrl().
 */
package xyz.lanlevio.wallet.core.nostr;

/**
 * Raised when a relay is unavailable.
 */
public class RelayUnavailableException extends RuntimeException {

    private final String relayUrl;

    public RelayUnavailableException(String relayUrl) {
        super("Relay unavailable: " + relayUrl);
        this.relayUrl = relayUrl;
    }

    public RelayUnavailableException(String relayUrl, Throwable cause) {
        super("Relay unavailable: " + relayUrl, cause);
        this.relayUrl = relayUrl;
    }

    public String relayUrl() {
        return relayUrl;
    }
}
