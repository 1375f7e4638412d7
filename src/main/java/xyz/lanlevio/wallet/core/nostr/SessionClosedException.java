/*
 * Being an IOException, it is checked, so callers must catch or declare it. The two constructors
 * differ only in whether a cause is chained, and all four context fields are final and set once.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.io.IOException;

/**
 * Thrown when a relay session has been closed. The exception carries the session ID,
 * relay URL, close reason and in-flight count at close time, all of which are included
 * in {@link #toString()}.
 */
public final class SessionClosedException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * The thrower picks the reason; nothing here derives it from the message or the cause.
     */
    public enum CloseReason {
        CLIENT_INITIATED,
        SERVER_INITIATED,
        NETWORK_FAILURE,
        LOCK_INTERRUPTED
    }

    private final String sessionId;
    private final String relayUrl;
    private final CloseReason closeReason;
    /**
     * Taken as given by the thrower and never checked, so any int value, including a negative one,
     * is stored as is.
     */
    private final int inFlightAtClose;

    public SessionClosedException(
            final String message,
            final String sessionId,
            final String relayUrl,
            final CloseReason closeReason,
            final int inFlightAtClose) {
        super(message);
        this.sessionId = sessionId;
        this.relayUrl = relayUrl;
        this.closeReason = closeReason;
        this.inFlightAtClose = inFlightAtClose;
    }

    public SessionClosedException(
            final String message,
            final String sessionId,
            final String relayUrl,
            final CloseReason closeReason,
            final int inFlightAtClose,
            final Throwable cause) {
        super(message, cause);
        this.sessionId = sessionId;
        this.relayUrl = relayUrl;
        this.closeReason = closeReason;
        this.inFlightAtClose = inFlightAtClose;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRelayUrl() {
        return relayUrl;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public int getInFlightAtClose() {
        return inFlightAtClose;
    }

    /**
     * Replaces Throwable's default text, so log lines and the first line of printStackTrace show
     * the session context; a null field prints as "null".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[session=" + sessionId
                + " relay=" + relayUrl
                + " reason=" + closeReason
                + " inFlightAtClose=" + inFlightAtClose
                + " message=" + getMessage() + "]";
    }
}
