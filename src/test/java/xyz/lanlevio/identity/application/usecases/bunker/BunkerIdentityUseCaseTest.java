/*
 * Runs the bunker-backed identity use cases against an in-process bunker, with a connection
 * manager talking to that bunker and a repository adapter reading identities through the
 * connection. The single test takes one key name through creation, a rejected duplicate, import of
 * a known secret key, counting and deletion. After each step it checks both the use case result
 * and what the repository or connection then reports.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

class BunkerIdentityUseCaseTest {

    private final InProcessBunker bunker = InProcessBunker.start();
    private final BunkerConnectionManager connection =
        new BunkerConnectionManager(bunker.getPubkey(), "11".repeat(32), List.of("ws://127.0.0.1:7777"));
    private final BunkerIdentityRepositoryAdapter repository = new BunkerIdentityRepositoryAdapter(connection);

    @AfterEach
    void tearDown() {
        repository.close();
        connection.close();
        bunker.stop();
    }

    @Test
    void createsImportsAndDeletesBunkerIdentities() {
        BunkerIdentity created = new CreateBunkerIdentityUseCase(connection, repository)
            .execute("main", "pw", "wallet key", null).join();
        assertThat(created.getDescription()).contains("wallet key");
        assertThat(repository.findByKeyName("main").join()).contains(created);

        // Reusing the name "main" fails; join wraps the IdentityException in a
        // CompletionException, so the assertion checks the wrapper and its cause.
        assertThatThrownBy(() -> new CreateBunkerIdentityUseCase(connection, repository).execute("main").join())
            .isInstanceOf(CompletionException.class).hasCauseInstanceOf(IdentityException.class);

        // BIP-340 test vector 1: secret key 3 has this x-only public key.
        BunkerIdentity imported = new ImportIdentityToBunkerUseCase(connection, repository)
            .execute("imported", "00".repeat(31) + "03", "pw").join();
        assertThat(imported.getPublicKey().toHex())
            .isEqualTo("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9");
        // Two identities exist now: the created "main" and the imported one.
        assertThat(repository.count().join()).isEqualTo(2L);

        DeleteBunkerIdentityUseCase.DeleteResult deleted =
            new DeleteBunkerIdentityUseCase(connection, repository).execute("main").join();
        assertThat(deleted.isComplete()).isTrue();
        // The deleted key is read back from the bunker through the connection, not the repository,
        // so this checks the bunker itself no longer holds it.
        assertThat(connection.getKey("main").join()).isEmpty();
    }
}
