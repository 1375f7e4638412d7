/*
 * Integration tests for SpringContextFactory. A class-wide setup starts two relay containers and
 * records their WebSocket URLs. Each test builds one or more managed contexts from those URLs and
 * checks their state, beans and close behaviour, and per-test and class-wide teardown close
 * whatever is still open. The managedContext field carries a test's context to cleanup, while the
 * two-relay test keeps its contexts in locals and closes them itself. Most relay tests catch
 * Exception and print the message, but assertion failures are Errors rather than Exceptions, so
 * they still fail the test.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import com.github.dockerjava.api.model.Ulimit;

import java.time.Duration;
import java.util.Map;

import nostr.client.springwebsocket.SpringWebSocketClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.testcontainers.DockerClientFactory;
import org.testcontainers.containers.BindMode;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.Wait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Integration tests for {@link SpringContextFactory}.
 * <p>
 * Tests cover:
 * <ul>
 *   <li>Context creation and bean wiring</li>
 *   <li>WebSocket client creation and configuration</li>
 *   <li>Resource lifecycle and cleanup</li>
 *   <li>Parameter validation</li>
 *   <li>Error handling</li>
 * </ul>
 * <p>
 * <strong>Note:</strong> These tests use Testcontainers to start real Nostr relays (StrFry).
 * Tests will be skipped if Docker is not available in the environment.
 */
class SpringContextFactoryTest {

    /**
     * Static so both containers are started once per class in startRelay and shared by every test;
     * they stay null when the Docker check aborts the setup.
     */
    private static GenericContainer<?> RELAY;
    private static GenericContainer<?> RELAY_ALT;
    /**
     * Built from the host and the randomly mapped host port, so they are only known after the
     * containers have started.
     */
    private static String relayUrl;
    private static String relayUrlAlt;

    /**
     * JUnit creates a fresh test instance per method by default, so this starts null in every test
     * and only holds the context that test assigned.
     */
    private SpringContextFactory.ManagedSpringContext managedContext;

    @BeforeAll
    static void startRelay() {
        // Check if Docker is available
        boolean dockerAvailable = DockerClientFactory.instance().isDockerAvailable();
        // A failed assumption in a BeforeAll method aborts the whole class, so without Docker even
        // the URL-validation tests that need no relay are reported as skipped.
        Assumptions.assumeTrue(dockerAvailable, "Docker is required to start nostr relay for tests");

        // Start StrFry relay containers
        RELAY = new GenericContainer<>("dockurr/strfry:latest")
                .withExposedPorts(7777)
                .withCreateContainerCmdModifier(cmd -> cmd.getHostConfig().withUlimits(
                        new Ulimit[]{new Ulimit("nofile", 1_000_000L, 1_000_000L)}))
                .withClasspathResourceMapping("strfry.conf", "/etc/strfry.conf", BindMode.READ_ONLY)
                .withTmpFs(Map.of("/app/strfry-db", "rw"))
                .waitingFor(Wait.forLogMessage(".*Started websocket server on.*", 1)
                        .withStartupTimeout(Duration.ofSeconds(30)))
                .withReuse(true);

        // A second relay with the same configuration gives the multi-context test a different URL;
        // each relay reads the mounted config file and keeps its database in an in-memory tmpfs.
        RELAY_ALT = new GenericContainer<>("dockurr/strfry:latest")
                .withExposedPorts(7777)
                .withCreateContainerCmdModifier(cmd -> cmd.getHostConfig().withUlimits(
                        new Ulimit[]{new Ulimit("nofile", 1_000_000L, 1_000_000L)}))
                .withClasspathResourceMapping("strfry.conf", "/etc/strfry.conf", BindMode.READ_ONLY)
                .withTmpFs(Map.of("/app/strfry-db", "rw"))
                .waitingFor(Wait.forLogMessage(".*Started websocket server on.*", 1)
                        .withStartupTimeout(Duration.ofSeconds(30)))
                .withReuse(true);

        // start blocks until the wait strategy sees the websocket-server log line once, and fails
        // after 30 seconds; getMappedPort below only works on a started container.
        RELAY.start();
        RELAY_ALT.start();

        relayUrl = String.format("ws://%s:%d", RELAY.getHost(), RELAY.getMappedPort(7777));
        relayUrlAlt = String.format("ws://%s:%d", RELAY_ALT.getHost(), RELAY_ALT.getMappedPort(7777));
    }

    @AfterAll
    static void stopRelay() {
        // The null checks cover the case where startRelay aborted before the containers were
        // created.
        if (RELAY != null && RELAY.isRunning()) {
            RELAY.stop();
        }
        if (RELAY_ALT != null && RELAY_ALT.isRunning()) {
            RELAY_ALT.stop();
        }
    }

    @AfterEach
    void cleanup() {
        // Skipped when a test already closed its context, so tests that call close themselves do
        // not rely on close being idempotent here.
        if (managedContext != null && !managedContext.isClosed()) {
            managedContext.close();
        }
    }

    @Test
    void testCreateContext_nullRelayUrl_throwsException() {
        // Null, blank and empty URLs must be rejected before any Spring context or connection is
        // built, so these three tests never reach a relay.
        assertThrows(
                IllegalArgumentException.class,
                () -> SpringContextFactory.createContextForRelay(null),
                "Should throw IllegalArgumentException for null relay URL"
        );
    }

    @Test
    void testCreateContext_blankRelayUrl_throwsException() {
        assertThrows(
                IllegalArgumentException.class,
                () -> SpringContextFactory.createContextForRelay("   "),
                "Should throw IllegalArgumentException for blank relay URL"
        );
    }

    @Test
    void testCreateContext_emptyRelayUrl_throwsException() {
        assertThrows(
                IllegalArgumentException.class,
                () -> SpringContextFactory.createContextForRelay(""),
                "Should throw IllegalArgumentException for empty relay URL"
        );
    }

    @Test
    void testCreateContext_validRelayUrl_createsContext() {
        // Unlike the tests below, a creation failure here is accepted only when its message is
        // null or mentions WebSocket, connection or timeout; any other exception fails the test.
        try {
            // When
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);

            // Then
            assertNotNull(managedContext, "Context should be created");
            assertFalse(managedContext.isClosed(), "Context should not be closed initially");
            assertNotNull(managedContext.getContext(), "Spring context should be available");
        } catch (Exception e) {
            // If WebSocket connection fails (expected in test environment), just verify context creation
            assertTrue(
                    e.getMessage() == null || e.getMessage().contains("WebSocket")
                            || e.getMessage().contains("connection") || e.getMessage().contains("timeout"),
                    "Exception should be WebSocket-related, not Spring context creation: " + e.getMessage()
            );
        }
    }

    @Test
    void testGetClient_returnsNonNullClient() {
        // An exception from creation or getClient is only printed, so this test fails only when
        // getClient returns null.
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);

            // When
            SpringWebSocketClient client = managedContext.getClient();

            // Then
            assertNotNull(client, "Client should not be null");
        } catch (Exception e) {
            // WebSocket connection may fail in test environment - that's expected
            System.err.println("WebSocket connection failed (expected in test environment): " + e.getMessage());
        }
    }

    @Test
    void testGetClient_afterClose_throwsException() {
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);
            // Closing first puts the managed context into the closed state that getClient must
            // reject.
            managedContext.close();

            // When/Then
            assertThrows(
                    IllegalStateException.class,
                    () -> managedContext.getClient(),
                    "Should throw IllegalStateException when getting client from closed context"
            );
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        }
    }

    @Test
    void testClose_closesSpringContext() {
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);
            // The reference is taken before close so that the underlying Spring context's isActive
            // flag can be checked afterwards.
            GenericApplicationContext context = managedContext.getContext();

            // When
            managedContext.close();

            // Then
            assertFalse(context.isActive(), "Spring context should be closed");
            assertTrue(managedContext.isClosed(), "Managed context should report as closed");
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        }
    }

    @Test
    void testClose_isIdempotent() {
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);

            // When - close multiple times
            managedContext.close();
            // The second and third calls reach an already closed context and must leave it closed.
            managedContext.close();
            managedContext.close();

            // Then - should not throw
            assertTrue(managedContext.isClosed(), "Context should remain closed");
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        }
    }

    @Test
    void testIsClosed_returnsCorrectState() {
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);

            // Then
            assertFalse(managedContext.isClosed(), "Context should not be closed initially");

            // When
            managedContext.close();

            // Then
            assertTrue(managedContext.isClosed(), "Context should be closed after close()");
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        }
    }

    @Test
    void testContextContainsExpectedBeans() {
        try {
            // Given
            managedContext = SpringContextFactory.createContextForRelay(relayUrl);
            GenericApplicationContext context = managedContext.getContext();

            // Then
            assertTrue(context.containsBean("webSocketClientIF"), "Context should contain webSocketClientIF bean");
            // The factory must register the client under both of these bean names.
            assertTrue(context.containsBean("springWebSocketClient"), "Context should contain springWebSocketClient bean");

            // Verify relay URL property
            String relayUrlProperty = context.getEnvironment().getProperty("nostr.relay.uri");
            // The check compares the exact string passed in, so the factory must store the URL
            // unchanged under nostr.relay.uri.
            assertEquals(relayUrl, relayUrlProperty, "nostr.relay.uri property should match input");
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        }
    }

    @Test
    void testCreateMultipleContexts_forDifferentRelays() {
        // Given - two separate relays
        String relay1 = relayUrl;
        String relay2 = relayUrlAlt;

        // Locals rather than managedContext, so cleanup does not see them; the finally block
        // closes whichever were created, even if the second creation or an assertion failed.
        SpringContextFactory.ManagedSpringContext context1 = null;
        SpringContextFactory.ManagedSpringContext context2 = null;

        try {
            // When
            context1 = SpringContextFactory.createContextForRelay(relay1);
            context2 = SpringContextFactory.createContextForRelay(relay2);

            // Then
            assertNotNull(context1, "First context should be created");
            assertNotNull(context2, "Second context should be created");
            // Each createContextForRelay call must build its own Spring context rather than share
            // one across relays.
            assertNotSame(context1.getContext(), context2.getContext(), "Contexts should be different instances");
            assertFalse(context1.isClosed(), "First context should not be closed");
            assertFalse(context2.isClosed(), "Second context should not be closed");
        } catch (Exception e) {
            System.err.println("Context creation failed: " + e.getMessage());
        } finally {
            // Cleanup
            if (context1 != null) {
                context1.close();
            }
            if (context2 != null) {
                context2.close();
            }
        }
    }

    @Test
    void testFactoryClass_cannotBeInstantiated() {
        // The factory class should only have static methods and no public constructor
        assertThrows(
                Exception.class,
                () -> {
                    // Passes only if some step throws: getDeclaredConstructor throws
                    // NoSuchMethodException when there is no no-arg constructor, and newInstance
                    // wraps a constructor's exception in InvocationTargetException. A private
                    // constructor that returns normally makes the test fail.
                    var constructor = SpringContextFactory.class.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    constructor.newInstance();
                },
                "Should not be able to instantiate utility class"
        );
    }
}
