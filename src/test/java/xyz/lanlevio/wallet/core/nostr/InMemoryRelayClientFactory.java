package xyz.lanlevio.wallet.core.nostr;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Factory for creating relay clients based on configuration.
 * <p>
 * This factory supports multiple relay client implementations:
 * <ul>
 *   <li>{@code nostr-java} - Production implementation using nostr-java library (default)</li>
 *   <li>{@code in-memory} - Testing implementation with no network dependencies</li>
 * </ul>
 * <p>
 * Client selection is controlled via system property or environment variable:
 * <ul>
 *   <li>System property: {@code -Dwallet.nostr.client.type=in-memory}</li>
 *   <li>Environment variable: {@code WALLET_NOSTR_CLIENT_TYPE=in-memory}</li>
 * </ul>
 * Defaults to {@code nostr-java} if not specified.
 * <p>
 * The factory delegates to specialized sub-factories based on the configured client type.
 * <p>
 * Example usage:
 * <pre>{@code
 * // Use default (nostr-java)
 * NostrRelayClientFactory factory = new InMemoryRelayClientFactory();
 *
 * // Use in-memory for testing
 * System.setProperty("wallet.nostr.client.type", "in-memory");
 * NostrRelayClientFactory testFactory = new InMemoryRelayClientFactory();
 * }</pre>
 *
 * @see NostrRelayClientFactory
 * @see NostrRelayClient
 * @see xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory
 * @see InMemoryNostrRelayClient
 */
@Slf4j
public class InMemoryRelayClientFactory implements NostrRelayClientFactory {

    /**
     * System property key for specifying the client type.
     */
    private static final String CLIENT_TYPE_PROPERTY = "wallet.nostr.client.type";

    /**
     * Environment variable key for specifying the client type.
     */
    private static final String CLIENT_TYPE_ENV_VAR = "WALLET_NOSTR_CLIENT_TYPE";

    /**
     * Client type: nostr-java implementation (production).
     */
    private static final String NOSTR_JAVA_TYPE = "nostr-java";

    /**
     * Client type: in-memory implementation (testing).
     */
    private static final String IN_MEMORY_TYPE = "in-memory";

    /**
     * Default client type when no configuration is provided.
     */
    private static final String DEFAULT_CLIENT_TYPE = NOSTR_JAVA_TYPE;

    /**
     * The nostr-java relay client factory for production use.
     */
    private final NostrJavaRelayClientFactory nostrJavaFactory;

    /**
     * Creates a factory with auto-configuration from system properties or environment.
     */
    public InMemoryRelayClientFactory() {
        // The default constructor always builds the nostr-java sub-factory, even when only
        // in-memory clients will be requested, so its construction cost is paid up front.
        this.nostrJavaFactory = new NostrJavaRelayClientFactory();
    }

    @Override
    public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        // Configuration is read on every call, so changing the system property between calls
        // switches the implementation for later clients without rebuilding the factory.
        String clientType = getClientType();
        log.debug("Creating relay client for " + option.url() + " with type: " + clientType);

        // Matching is case-insensitive, so "In-Memory" selects the in-memory client; the value was
        // already trimmed by getClientType.
        return switch (clientType.toLowerCase()) {
            case NOSTR_JAVA_TYPE -> {
                log.debug("Using nostr-java implementation");
                yield nostrJavaFactory.create(option, identityKey, walletSigningKey);
            }
            case IN_MEMORY_TYPE -> {
                log.debug("Using in-memory implementation (testing mode)");
                // The in-memory client receives only the URL and auth flag; the identity and
                // signing keys are not passed to it.
                yield new InMemoryNostrRelayClient(option.url(), option.requiresAuth());
            }
            // An unknown value is rejected at creation time rather than falling back to the
            // default, so a typo fails loudly.
            default -> throw new IllegalArgumentException(
                "Invalid client type: " + clientType + ". Supported values: " +
                NOSTR_JAVA_TYPE + ", " + IN_MEMORY_TYPE);
        };
    }

    /**
     * Determines the configured client type from system property or environment variable.
     * Priority: System property > Environment variable > Default.
     *
     * @return the trimmed client type string (e.g., "nostr-java", "in-memory")
     */
    private String getClientType() {
        // Check system property first (highest priority)
        String type = System.getProperty(CLIENT_TYPE_PROPERTY);
        // A blank property is treated as unset and falls through to the environment variable
        // rather than selecting an empty type.
        if (type != null && !type.isBlank()) {
            return type.trim();
        }

        // Check environment variable
        type = System.getenv(CLIENT_TYPE_ENV_VAR);
        if (type != null && !type.isBlank()) {
            return type.trim();
        }

        // Return default
        return DEFAULT_CLIENT_TYPE;
    }

    /**
     * Returns the default client type.
     *
     * @return the default client type
     */
    public static String getDefaultClientType() {
        return DEFAULT_CLIENT_TYPE;
    }

    /**
     * Checks if nostr-java implementation is configured.
     *
     * @return {@code true} if using nostr-java, {@code false} otherwise
     */
    public boolean isUsingNostrJava() {
        // Uses the same lookup and case-insensitive comparison as create, so it agrees with the
        // branch create would take.
        return getClientType().equalsIgnoreCase(NOSTR_JAVA_TYPE);
    }

    /**
     * Checks if in-memory implementation is configured.
     *
     * @return {@code true} if using in-memory, {@code false} otherwise
     */
    public boolean isUsingInMemory() {
        return getClientType().equalsIgnoreCase(IN_MEMORY_TYPE);
    }
}
