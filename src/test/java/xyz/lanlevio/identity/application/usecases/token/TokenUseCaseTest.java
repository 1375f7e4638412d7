/*
 * Drives the access-token use cases end to end against an in-process bunker. First a key named
 * main is created through the connection manager. Then a token is issued for it, validated,
 * inspected, revoked and looked up again. The token and policy adapters reach the bunker through
 * the connection's admin client, which the supplier lambda fetches on every call. tearDown closes
 * the connection and stops the bunker after each test.
 */
package xyz.lanlevio.identity.application.usecases.token;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerPolicyAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerTokenAdapter;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

class TokenUseCaseTest {

    private final InProcessBunker bunker = InProcessBunker.start();
    /**
     * Connects to the bunker's own public key with a fixed hex key and one relay URL, and the
     * connection string checked below must end with this same relay.
     */
    private final BunkerConnectionManager connection =
        new BunkerConnectionManager(bunker.getPubkey(), "11".repeat(32), List.of("ws://127.0.0.1:7777"));
    /**
     * orElse(null) hands the adapter null whenever the connection has no admin client at the
     * moment of the call.
     */
    private final BunkerTokenAdapter tokens = new BunkerTokenAdapter(() -> connection.getAdminClient().orElse(null));
    private final BunkerPolicyAdapter policies = new BunkerPolicyAdapter(() -> connection.getAdminClient().orElse(null));

    @AfterEach
    void tearDown() {
        // The connection is closed before the bunker it talks to is stopped.
        connection.close();
        bunker.stop();
    }

    @Test
    void createsValidatesAndRevokesAccessToken() {
        // Tokens are issued for a key by its name, so the key main has to exist before any create
        // request below.
        connection.createKey("main", null).join();
        CreateAccessTokenUseCase create = new CreateAccessTokenUseCase(tokens, connection, policies);

        AccessToken token = create.execute(
            new CreateAccessTokenUseCase.CreateTokenRequest("main", "wallet-plugin", Duration.ofHours(1))).join();
        assertThat(token.getConnectionString().orElseThrow())
            .startsWith("bunker://npub1").endsWith("?relay=ws://127.0.0.1:7777&secret=" + token.getToken());
        // A 32-byte key encoded as a bech32 npub is 63 characters long.
        assertThat(token.getKeyNpub().orElseThrow()).hasSize(63);
        assertThat(new ListAccessTokensUseCase(tokens).validate(token.getToken()).join()).isTrue();
        // Some time passes between creation and this call, so the remaining time falls just under
        // the one hour requested.
        assertThat(new GetTokenStatsUseCase(tokens).execute(token.getId()).join().orElseThrow().timeUntilExpiry())
            .isBetween(Duration.ofMinutes(59), Duration.ofHours(1));

        RevokeAccessTokenUseCase revoke = new RevokeAccessTokenUseCase(tokens);
        // Revoking a second time reports alreadyRevoked instead of success, and an unknown id
        // reports not found rather than throwing.
        assertThat(revoke.execute(token.getId()).join().success()).isTrue();
        assertThat(revoke.execute(token.getId()).join().alreadyRevoked()).isTrue();
        assertThat(revoke.execute("unknown").join().isNotFound()).isTrue();
        // After revocation the adapter itself no longer validates the token string.
        assertThat(tokens.validateToken(token.getToken()).join()).isFalse();

        // This request names a policy, no-policy, that the bunker does not hold, so the returned
        // future completes exceptionally with Policy not found within five seconds.
        assertThat(create.execute(new CreateAccessTokenUseCase.CreateTokenRequest("main", "x", "no-policy", null)))
            .failsWithin(Duration.ofSeconds(5)).withThrowableThat().withMessageContaining("Policy not found");
    }
}
