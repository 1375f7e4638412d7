// Stand-in for the nostr-java library type nostr.client.springwebsocket.RelayTimeoutException: a
// relay did not answer a frame within the configured wait.
package nostr.client.springwebsocket;

import java.io.IOException;

public class RelayTimeoutException extends IOException {

    public RelayTimeoutException(String message) {
        super(message);
    }
}
