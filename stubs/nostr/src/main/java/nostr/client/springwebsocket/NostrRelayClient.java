// Stand-in for the nostr-java library type nostr.client.springwebsocket.NostrRelayClient: the relay
// client under its newer name; it is a SpringWebSocketClient, so it stands wherever one is expected.
package nostr.client.springwebsocket;

public class NostrRelayClient extends SpringWebSocketClient {

    public NostrRelayClient(WebSocketClientIF webSocketClientIF, String relayUrl) {
        super(webSocketClientIF, relayUrl);
    }
}
