// Stand-in for the nostr-java library type nostr.client.springwebsocket.WebSocketClientIF: the
// transport under SpringWebSocketClient, one websocket session to one relay carrying JSON frames.
package nostr.client.springwebsocket;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public interface WebSocketClientIF extends AutoCloseable {

    /**
     * Writes a frame and waits for the relay's answer to it (the OK of an EVENT, the stored events
     * up to EOSE of a REQ); frames that need no answer (CLOSE) return an empty list at once.
     *
     * @throws RelayTimeoutException when no answer arrives in time
     * @throws IOException           when the session is closed or the write fails
     */
    List<String> send(String json) throws IOException;

    /**
     * Registers listeners for every frame the relay sends on this session from now on, then writes
     * the frame. Closing the returned handle removes the listeners; it writes nothing.
     */
    AutoCloseable subscribe(String requestJson,
                            Consumer<String> messageListener,
                            Consumer<Throwable> errorListener,
                            Runnable closeListener) throws IOException;

    @Override
    void close() throws IOException;
}
