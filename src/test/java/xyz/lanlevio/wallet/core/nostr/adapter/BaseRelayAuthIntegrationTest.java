package xyz.lanlevio.wallet.core.nostr.adapter;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.logging.Logger;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.condition.DisabledIfSystemProperty;
import org.testcontainers.DockerClientFactory;
import org.testcontainers.containers.ComposeContainer;
import org.testcontainers.containers.ContainerLaunchException;
import org.testcontainers.containers.ContainerState;
import org.testcontainers.containers.wait.strategy.Wait;

/**
 * Base class for AUTH relay integration tests.
 * 
 * <p>This test infrastructure uses Testcontainers with Docker Compose to spin up
 * an AUTH-enabled relay stack fronted by the {@code nostr-auth-proxy} service.</p>
 * 
 * <p>The compose stack is started via {@link #ensureDockerAvailable()} unless it is
 * already running. The relay WebSocket URI is exposed via
 * {@link #getRelayUri()} for test classes to connect.</p>
 * 
 * <p><b>Prerequisites:</b></p>
 * <ul>
 *   <li>Docker must be installed and running</li>
 *   <li>The {@code nostr-auth-proxy} image must be built locally:
 *       <pre>mvn -pl nostr-auth-proxy spring-boot:build-image</pre>
 *   </li>
 * </ul>
 */
@DisabledIfSystemProperty(named = "noDocker", matches = "true")
public abstract class BaseRelayAuthIntegrationTest {

    private static final Logger log = Logger.getLogger(BaseRelayAuthIntegrationTest.class.getName());

    private static final String COMPOSE_FILE = "docker-compose-auth-relay.yml";
    private static final String AUTH_PROXY_SERVICE = "nostr-auth-proxy";
    private static final int AUTH_PROXY_PORT = 8080;
    private static final Duration STARTUP_TIMEOUT = Duration.ofMinutes(2);

    private static ComposeContainer compose;
    protected static String relayUri;

    /**
     * Shared by all subclasses, so the stack is configured at most once per JVM and only started
     * when the proxy container is absent or stopped.
     */
    @BeforeAll
    static void ensureDockerAvailable() {
        boolean dockerAvailable = DockerClientFactory.instance().isDockerAvailable();
        if (!dockerAvailable) {
            log.warning("Docker is not available - auth relay integration tests will be skipped");
        }
        // Aborts rather than fails, so machines without Docker report these tests as skipped.
        Assumptions.assumeTrue(dockerAvailable, "Docker is required for auth relay tests");

        ensureComposeContainerConfigured();

        try {
            // The service container is looked up twice; a missing container or a stopped one both
            // lead to a start.
            if (!compose.getContainerByServiceName(AUTH_PROXY_SERVICE).isPresent()
                    || !((ContainerState) compose.getContainerByServiceName(AUTH_PROXY_SERVICE).get()).isRunning()) {
                compose.start();
            }
        } catch (ContainerLaunchException e) {
            log.warning("Failed to start auth relay containers: " + e.getMessage());
            log.warning("Ensure nostr-auth-proxy image is built: mvn -pl nostr-auth-proxy spring-boot:build-image");
            // A launch failure, for example when the proxy image has not been built, skips the
            // tests instead of failing them.
            Assumptions.assumeTrue(false, "Auth relay containers failed to start. Build nostr-auth-proxy image first.");
        }

        // Host and port come from the compose mapping, so the published port is random and not
        // 8080.
        String host = compose.getServiceHost(AUTH_PROXY_SERVICE, AUTH_PROXY_PORT);
        Integer mappedPort = compose.getServicePort(AUTH_PROXY_SERVICE, AUTH_PROXY_PORT);
        relayUri = String.format("ws://%s:%d", host, mappedPort);

        log.info("AUTH relay WebSocket URI: " + relayUri);
    }

    private static void ensureComposeContainerConfigured() {
        if (compose != null) {
            return;
        }

        File composeFile = findComposeFile();
        log.info("Configuring AUTH relay compose container from: " + composeFile.getAbsolutePath());

        // The health wait makes compose.start return only once the proxy answers 200 on its
        // actuator endpoint, or fail after two minutes.
        compose = new ComposeContainer(composeFile)
                .withExposedService(AUTH_PROXY_SERVICE, AUTH_PROXY_PORT,
                        Wait.forHttp("/actuator/health")
                                .forStatusCode(200)
                                .withStartupTimeout(STARTUP_TIMEOUT))
                .withLocalCompose(true);
        
        log.info("AUTH relay compose container configured");
    }

    private static File findComposeFile() {
        // Prefer the classpath copy, then fall back to well-known relative paths
        URL resource = BaseRelayAuthIntegrationTest.class.getClassLoader().getResource(COMPOSE_FILE);
        if (resource != null) {
            // Works only while the resource sits as a plain file on disk; a copy packed inside a
            // jar falls through to a path that does not exist.
            return new File(resource.getFile());
        }

        // Relative paths resolve against the working directory, which covers running from the
        // module, the repository root, or a sibling module.
        String[] searchPaths = {
                "src/test/resources/" + COMPOSE_FILE,
                "wallet-plugin/wallet-core/wallet-core-nostr/src/test/resources/" + COMPOSE_FILE,
                "../wallet-core-nostr/src/test/resources/" + COMPOSE_FILE
        };

        for (String path : searchPaths) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }

        throw new IllegalStateException("Could not find " + COMPOSE_FILE + ". " +
                "Ensure the compose file exists in src/test/resources/");
    }

    /**
     * Returns the WebSocket URI for connecting to the AUTH-enabled relay.
     * 
     * @return relay URI in format {@code ws://host:port}
     */
    protected static String getRelayUri() {
        return relayUri;
    }

    /**
     * Returns the compose container instance for advanced operations.
     * 
     * @return the ComposeContainer instance
     */
    protected static ComposeContainer getComposeContainer() {
        return compose;
    }
}
