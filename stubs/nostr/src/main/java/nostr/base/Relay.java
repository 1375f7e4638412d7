// Stand-in for the nostr-java library type nostr.base.Relay: a relay websocket URL.
package nostr.base;

public class Relay {

    private final String uri;

    public Relay(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
