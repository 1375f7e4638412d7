/*
 * Checks that a sign-event request sent over the in-process message bus reaches SignEventHandler.
 * The handler authenticates the caller's access token, finds the bunker key the token was issued
 * for and signs with it. The test subscribes the handler and signs once asynchronously. It then
 * expects refusals for an unknown token, for a revoked token and, after unsubscribing, for a send
 * with no handler left. Each test builds its own bunker, connection, repository, signer and bus,
 * and tearDown closes them from the bus down to the bunker, which is stopped last.
 */
package xyz.lanlevio.identity.infrastructure.messaging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.infrastructure.auth.TokenAuthenticationAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerSigningAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerTokenAdapter;
import xyz.lanlevio.identity.infrastructure.messaging.handlers.SignEventHandler;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

class InProcessMessageBusTest {

    private final InProcessBunker bunker = InProcessBunker.start();
    private final BunkerConnectionManager connection =
        new BunkerConnectionManager(bunker.getPubkey(), "11".repeat(32), List.of("ws://127.0.0.1:7777"));
    private final BunkerIdentityRepositoryAdapter repository = new BunkerIdentityRepositoryAdapter(connection);
    private final BunkerSigningAdapter signing = new BunkerSigningAdapter("22".repeat(32));
    private final InProcessMessageBus bus = new InProcessMessageBus();

    @AfterEach
    void tearDown() {
        bus.shutdownNow();
        signing.close();
        repository.close();
        connection.close();
        bunker.stop();
    }

    @Test
    void signEventRequestIsSignedWithTheTokensKey() {
        // The created key's id is the public key the signed response must report.
        BunkerIdentity key = connection.createKey("main", null).join();
        BunkerTokenAdapter tokens = new BunkerTokenAdapter(() -> connection.getAdminClient().orElse(null));
        AccessToken token = tokens.createToken("main", "wallet-plugin", null, null).join();
        SignEventHandler handler = new SignEventHandler(new TokenAuthenticationAdapter(tokens), tokens, repository, signing);
        bus.subscribe(handler);
        // Subscribing the same handler a second time is rejected with
        // HandlerAlreadyRegisteredException.
        assertThatThrownBy(() -> bus.subscribe(handler)).isInstanceOf(HandlerAlreadyRegisteredException.class);

        // Kind 22242 with empty content and one challenge tag, sent with sendAsync, whose returned
        // future join waits on.
        SignEventResponse ok = bus.sendAsync(new SignEventRequest("r1", token.getToken(), 22242, "",
            List.of(List.of("challenge", "abc")), 1700000000L), SignEventResponse.class).join();
        assertThat(ok.success()).isTrue();
        assertThat(ok.pubkey()).isEqualTo(key.getId());
        HexFormat hex = HexFormat.of();
        // Verifies the Schnorr signature over the event id with the returned public key, all three
        // decoded from hex first.
        assertThat(Schnorr.verify(hex.parseHex(ok.eventId()), hex.parseHex(ok.pubkey()), hex.parseHex(ok.signature()))).isTrue();

        // An unknown token comes back as a failed response carrying an error message, not as an
        // exception.
        SignEventResponse denied = bus.sendSync(
            new SignEventRequest("r2", "bad-token", 1, "x", List.of(), 1700000000L), SignEventResponse.class);
        assertThat(denied.success()).isFalse();
        assertThat(denied.errorMessage()).isEqualTo("Invalid authentication token");

        // Once revoked, the same token that signed above is refused.
        tokens.revokeToken(token.getId()).join();
        assertThat(bus.sendSync(new SignEventRequest("r3", token.getToken(), 1, "x", List.of(), 1700000000L),
            SignEventResponse.class).success()).isFalse();

        bus.unsubscribe(handler);
        // With the only handler unsubscribed, sending the request throws MessageSendException
        // instead of returning a response.
        assertThatThrownBy(() -> bus.sendSync(new SignEventRequest("r4", token.getToken(), 1, "x", List.of(), 1L),
            SignEventResponse.class)).isInstanceOf(MessageSendException.class);
    }
}
