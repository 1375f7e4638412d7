package xyz.lanlevio.wallet.core.api.adapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Factory for creating properly configured RestTemplate instances for Cashu mint communication.
 *
 * <p>Provides centralized RestTemplate configuration with:</p>
 * <ul>
 *   <li>Appropriate timeouts for HTTP operations</li>
 *   <li>Custom error handling via {@link MintApiErrorHandler}</li>
 *   <li>Request logging via {@link MintApiLoggingInterceptor}</li>
 * </ul>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * // Default configuration:
 * RestTemplate restTemplate = RestTemplateFactory.create();
 *
 * // Custom configuration:
 * RestTemplateConfig config = RestTemplateConfig.builder()
 *     .connectTimeout(Duration.ofSeconds(5))
 *     .readTimeout(Duration.ofSeconds(60))  // Long operations
 *     .enableLogging(true)
 *     .logRequestBody(true)
 *     .build();
 * RestTemplate restTemplate = RestTemplateFactory.create(config);
 *
 * // System properties:
 * // -Dmint.api.connect-timeout=5000
 * // -Dmint.api.read-timeout=60000
 * RestTemplate restTemplate = RestTemplateFactory.createFromSystemProperties();
 * }</pre>
 *
 * <p><b>Configuration Sources:</b></p>
 * <p>1. System properties:</p>
 * <ul>
 *   <li>{@code mint.api.connect-timeout} - Connection timeout in milliseconds</li>
 *   <li>{@code mint.api.read-timeout} - Read timeout in milliseconds</li>
 *   <li>{@code mint.api.logging.enabled} - Enable/disable logging (true/false)</li>
 *   <li>{@code mint.api.logging.log-request-body} - Log request bodies (true/false)</li>
 *   <li>{@code mint.api.logging.log-response-body} - Log response bodies (true/false)</li>
 * </ul>
 *
 * <p>2. Environment variables:</p>
 * <ul>
 *   <li>{@code MINT_API_CONNECT_TIMEOUT} - Connection timeout in milliseconds</li>
 *   <li>{@code MINT_API_READ_TIMEOUT} - Read timeout in milliseconds</li>
 *   <li>{@code MINT_API_LOGGING_ENABLED} - Enable/disable logging</li>
 *   <li>{@code MINT_API_LOGGING_LOG_REQUEST_BODY} - Log request bodies</li>
 *   <li>{@code MINT_API_LOGGING_LOG_RESPONSE_BODY} - Log response bodies</li>
 * </ul>
 *
 * <p><b>Connection Pooling:</b></p>
 * <p>Connection pooling is not implemented yet; {@link #createWithConnectionPooling}
 * logs a warning and returns a RestTemplate built by {@link #create(RestTemplateConfig)}.</p>
 *
 * <p><b>Thread Safety:</b></p>
 * <p>All factory methods are thread-safe. RestTemplate instances are thread-safe
 * and can be shared across multiple threads.</p>
 *
 * @see RestTemplateConfig
 * @see MintApiErrorHandler
 * @see MintApiLoggingInterceptor
 */
@Slf4j
public final class RestTemplateFactory {

    /**
     * The constructor throws, so even reflective instantiation fails; only the static methods are
     * usable.
     */
    private RestTemplateFactory() {
        // Utility class - prevent instantiation
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Creates a RestTemplate with default configuration.
     *
     * @return configured RestTemplate instance
     * @see RestTemplateConfig#defaultConfig()
     */
    public static RestTemplate create() {
        return create(RestTemplateConfig.defaultConfig());
    }

    /**
     * Creates a RestTemplate with configuration from system properties and environment variables.
     *
     * <p>Checks system properties first, then falls back to environment variables,
     * then to defaults if neither are set.</p>
     *
     * @return configured RestTemplate instance
     */
    public static RestTemplate createFromSystemProperties() {
        RestTemplateConfig config = loadConfigFromSystemProperties();
        return create(config);
    }

    /**
     * Loads RestTemplate configuration from system properties and environment variables.
     *
     * <p>Priority order:</p>
     * <ol>
     *   <li>System property (e.g., {@code -Dmint.api.connect-timeout=5000})</li>
     *   <li>Environment variable (e.g., {@code MINT_API_CONNECT_TIMEOUT=5000})</li>
     *   <li>Default value</li>
     * </ol>
     *
     * @return RestTemplateConfig loaded from system properties
     */
    private static RestTemplateConfig loadConfigFromSystemProperties() {
        // The cast to int is safe only while the default timeout stays under about 24.8 days in
        // milliseconds.
        int connectTimeout = getIntProperty(
                "mint.api.connect-timeout",
                "MINT_API_CONNECT_TIMEOUT",
                (int) RestTemplateConfig.DEFAULT_CONNECT_TIMEOUT.toMillis()
        );

        int readTimeout = getIntProperty(
                "mint.api.read-timeout",
                "MINT_API_READ_TIMEOUT",
                (int) RestTemplateConfig.DEFAULT_READ_TIMEOUT.toMillis()
        );

        // Logging is on by default, but body logging below is off unless it is set explicitly.
        boolean loggingEnabled = getBooleanProperty(
                "mint.api.logging.enabled",
                "MINT_API_LOGGING_ENABLED",
                true
        );

        boolean logRequestBody = getBooleanProperty(
                "mint.api.logging.log-request-body",
                "MINT_API_LOGGING_LOG_REQUEST_BODY",
                false
        );

        boolean logResponseBody = getBooleanProperty(
                "mint.api.logging.log-response-body",
                "MINT_API_LOGGING_LOG_RESPONSE_BODY",
                false
        );

        return RestTemplateConfig.builder()
                .connectTimeout(Duration.ofMillis(connectTimeout))
                .readTimeout(Duration.ofMillis(readTimeout))
                .enableLogging(loggingEnabled)
                .logRequestBody(logRequestBody)
                .logResponseBody(logResponseBody)
                .build();
    }

    /**
     * Reads an integer property from system properties or environment variables.
     *
     * @param sysProp system property name
     * @param envVar environment variable name
     * @param defaultValue default value if neither is set
     * @return integer value
     */
    private static int getIntProperty(String sysProp, String envVar, int defaultValue) {
        String sysPropValue = System.getProperty(sysProp);
        // An unparseable system property falls through to the environment variable, not straight
        // to the default, despite the using_default wording in the warning.
        if (sysPropValue != null) {
            try {
                // Negative or zero values parse fine here; range checks are left to
                // config.validate() in create.
                return Integer.parseInt(sysPropValue);
            } catch (NumberFormatException e) {
                log.warn("rest_template_factory invalid_int_property property={} value='{}' using_default={}",
                        sysProp, sysPropValue, defaultValue);
            }
        }

        String envValue = System.getenv(envVar);
        if (envValue != null) {
            try {
                return Integer.parseInt(envValue);
            } catch (NumberFormatException e) {
                log.warn("rest_template_factory invalid_int_env env={} value='{}' using_default={}",
                        envVar, envValue, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Reads a boolean property from system properties or environment variables.
     *
     * @param sysProp system property name
     * @param envVar environment variable name
     * @param defaultValue default value if neither is set
     * @return boolean value
     */
    private static boolean getBooleanProperty(String sysProp, String envVar, boolean defaultValue) {
        String sysPropValue = System.getProperty(sysProp);
        if (sysPropValue != null) {
            // Boolean.parseBoolean is true only for "true" in any case; any other value, such as
            // "yes" or "1", yields false, not the default.
            return Boolean.parseBoolean(sysPropValue);
        }

        String envValue = System.getenv(envVar);
        if (envValue != null) {
            return Boolean.parseBoolean(envValue);
        }

        return defaultValue;
    }

    /**
     * Creates a RestTemplate with custom configuration.
     *
     * <p>The returned RestTemplate is configured with:</p>
     * <ul>
     *   <li>SimpleClientHttpRequestFactory with specified timeouts</li>
     *   <li>MintApiErrorHandler for enhanced error logging</li>
     *   <li>MintApiLoggingInterceptor if logging enabled in config</li>
     * </ul>
     *
     * @param config configuration parameters
     * @return configured RestTemplate instance
     * @throws NullPointerException if config is null
     * @throws IllegalArgumentException if configuration is invalid (via config.validate())
     */
    public static RestTemplate create(@NonNull RestTemplateConfig config) {
        // This check is kept alongside Lombok's @NonNull to give the same message.
        if (config == null) {
            throw new NullPointerException("config is marked non-null but is null");
        }
        // Validation runs before any objects are built, so invalid settings fail before a
        // RestTemplate exists.
        config.validate();

        log.debug("rest_template_factory creating_rest_template connect_timeout_ms={} read_timeout_ms={} logging_enabled={}",
                config.getConnectTimeout().toMillis(),
                config.getReadTimeout().toMillis(),
                config.isEnableLogging());

        // Configure request factory with timeouts
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // toMillis is cast to int; a Duration over Integer.MAX_VALUE ms would wrap to a negative
        // value.
        requestFactory.setConnectTimeout((int) config.getConnectTimeout().toMillis());
        requestFactory.setReadTimeout((int) config.getReadTimeout().toMillis());

        // Create RestTemplate with custom factory
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // Set custom error handler
        restTemplate.setErrorHandler(new MintApiErrorHandler());

        // Add logging interceptor if enabled
        if (config.isEnableLogging()) {
            // With a single interceptor its position is trivial; if more are added, the logger
            // should stay able to wrap the response that later handlers read.
            List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
            interceptors.add(new MintApiLoggingInterceptor(
                    config.isLogRequestBody(),
                    config.isLogResponseBody()
            ));
            // When logging is disabled no interceptor is set, so the response stream is never
            // buffered.
            restTemplate.setInterceptors(interceptors);
        }

        // The interceptor count is 0 when logging is disabled and 1 otherwise.
        log.debug("rest_template_factory created_rest_template error_handler={} interceptors={}",
                restTemplate.getErrorHandler().getClass().getSimpleName(),
                restTemplate.getInterceptors().size());

        return restTemplate;
    }

    /**
     * Creates a RestTemplate optimized for testing.
     *
     * @return RestTemplate configured for test scenarios
     * @see RestTemplateConfig#testConfig()
     */
    public static RestTemplate createForTest() {
        return create(RestTemplateConfig.testConfig());
    }

    /**
     * Creates a RestTemplate with debug logging enabled.
     *
     * @return RestTemplate configured for debugging
     * @see RestTemplateConfig#debugConfig()
     */
    public static RestTemplate createForDebug() {
        return create(RestTemplateConfig.debugConfig());
    }

    /**
     * Intended to create a RestTemplate with connection pooling.
     *
     * <p>Pooling is not implemented: this method logs a warning and returns a RestTemplate
     * built by {@link #create(RestTemplateConfig)} with the simple request factory.</p>
     *
     * @param config configuration parameters
     * @return configured RestTemplate (without connection pooling)
     * @throws NullPointerException if config is null
     * @throws IllegalArgumentException if configuration is invalid
     */
    public static RestTemplate createWithConnectionPooling(@NonNull RestTemplateConfig config) {
        // The null check comes before the warning, so a null config never logs the pooling
        // message.
        if (config == null) {
            throw new NullPointerException("config is marked non-null but is null");
        }
        log.warn("rest_template_factory connection_pooling_not_implemented " +
                "action='Add Apache HttpClient dependency to enable pooling'");

        // The result is identical to create(config); the config carries no pooling settings to
        // apply.
        return create(config);
    }
}
