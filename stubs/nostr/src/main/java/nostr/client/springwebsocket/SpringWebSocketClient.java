// Stand-in for the nostr-java library type nostr.client.springwebsocket.SpringWebSocketClient: the
// relay client bean of a Spring context, encoding NIP-01 messages and carrying them over its
// WebSocketClientIF session.
package nostr.client.springwebsocket;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import nostr.event.message.BaseMessage;
import nostr.event.message.ReqMessage;

public class SpringWebSocketClient implements AutoCloseable {

    private final WebSocketClientIF webSocketClientIF;
    private final String relayUrl;

    public SpringWebSocketClient(WebSocketClientIF webSocketClientIF, String relayUrl) {
        this.webSocketClientIF = webSocketClientIF;
        this.relayUrl = relayUrl;
    }

    /** Sends a message and returns the relay's answer frames (see {@link WebSocketClientIF#send}). */
    public List<String> send(BaseMessage message) throws IOException {
        return send(message.encode());
    }

    /** Sends a raw JSON frame and returns the relay's answer frames. */
    public List<String> send(String json) throws IOException {
        return webSocketClientIF.send(json);
    }

    /** Opens a subscription: listeners get every frame of the session, then the REQ is written. */
    public AutoCloseable subscribe(ReqMessage requestMessage,
                                   Consumer<String> messageListener,
                                   Consumer<Throwable> errorListener,
                                   Runnable closeListener) throws IOException {
        return webSocketClientIF.subscribe(requestMessage.encode(), messageListener, errorListener, closeListener);
    }

    /** Writes a raw frame with listeners for the session's frames, without waiting for a reply. */
    public AutoCloseable subscribe(String requestJson,
                                   Consumer<String> messageListener,
                                   Consumer<Throwable> errorListener,
                                   Runnable closeListener) throws IOException {
        return webSocketClientIF.subscribe(requestJson, messageListener, errorListener, closeListener);
    }

    public String getRelayUrl() {
        return relayUrl;
    }

    @Override
    public void close() throws IOException {
        webSocketClientIF.close();
    }
}
