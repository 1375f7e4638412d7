package xyz.lanlevio.wallet.core.api.adapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Factory for creating configured RestTemplate instances for mint API clients.
 * 
 * <p>This factory centralizes RestTemplate configuration to ensure consistent
 * timeout values, logging, and error handling across all mint adapters.
 * 
 * <h2>Usage Examples:</h2>
 * 
 * <pre>{@code
 * // Default configuration
 * RestTemplate rest = RestTemplateFactory.create();
 * 
 * // Custom timeouts
 * RestTemplate rest = RestTemplateFactory.create(
 *     RestTemplateConfig.builder()
 *         .connectTimeout(Duration.ofSeconds(3))
 *         .readTimeout(Duration.ofSeconds(15))
 *         .build()
 * );
 * 
 * // Test configuration
 * RestTemplate rest = RestTemplateFactory.create(
 *     RestTemplateConfig.testConfig()
 * );
 * 
 * // Custom error handler
 * RestTemplate rest = RestTemplateFactory.create();
 * rest.setErrorHandler(customErrorHandler);
 * }</pre>
 */
@Slf4j
public final class RestTemplateFactory {

    /**
     * Throwing here also blocks reflective instantiation, not just normal construction.
     */
    private RestTemplateFactory() {
        // Utility class
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Creates a RestTemplate with the default configuration
     * ({@link RestTemplateConfig#defaultConfig()}).
     * 
     * @return configured RestTemplate
     */
    public static RestTemplate create() {
        return create(RestTemplateConfig.defaultConfig());
    }

    /**
     * Creates a RestTemplate with configuration from system properties.
     * 
     * <p>System properties (with defaults):
     * <pre>
     * mint.api.connect-timeout       (milliseconds, default RestTemplateConfig.DEFAULT_CONNECT_TIMEOUT)
     * mint.api.read-timeout          (milliseconds, default RestTemplateConfig.DEFAULT_READ_TIMEOUT)
     * mint.api.logging.enabled=true
     * mint.api.logging.log-request-body=false
     * mint.api.logging.log-response-body=false
     * </pre>
     * 
     * <p>Also supports environment variables:
     * <pre>
     * MINT_API_CONNECT_TIMEOUT
     * MINT_API_READ_TIMEOUT
     * MINT_API_LOGGING_ENABLED
     * MINT_API_LOGGING_LOG_REQUEST_BODY
     * MINT_API_LOGGING_LOG_RESPONSE_BODY
     * </pre>
     * 
     * @return configured RestTemplate
     */
    public static RestTemplate createFromSystemProperties() {
        return create(loadConfigFromSystemProperties());
    }

    /**
     * Loads configuration from system properties and environment variables.
     * 
     * @return configuration loaded from system properties
     */
    private static RestTemplateConfig loadConfigFromSystemProperties() {
        // Millisecond values are parsed as int; the defaults are cast from Duration, so defaults
        // above Integer.MAX_VALUE ms would overflow.
        int connectTimeout = getIntProperty("mint.api.connect-timeout", 
            "MINT_API_CONNECT_TIMEOUT", 
            (int) RestTemplateConfig.DEFAULT_CONNECT_TIMEOUT.toMillis());
            
        int readTimeout = getIntProperty("mint.api.read-timeout", 
            "MINT_API_READ_TIMEOUT", 
            (int) RestTemplateConfig.DEFAULT_READ_TIMEOUT.toMillis());
            
        boolean loggingEnabled = getBooleanProperty("mint.api.logging.enabled", 
            "MINT_API_LOGGING_ENABLED", 
            true);
            
        boolean logRequestBody = getBooleanProperty("mint.api.logging.log-request-body", 
            "MINT_API_LOGGING_LOG_REQUEST_BODY", 
            false);
            
        boolean logResponseBody = getBooleanProperty("mint.api.logging.log-response-body", 
            "MINT_API_LOGGING_LOG_RESPONSE_BODY", 
            false);

        return RestTemplateConfig.builder()
            .connectTimeout(Duration.ofMillis(connectTimeout))
            .readTimeout(Duration.ofMillis(readTimeout))
            .enableLogging(loggingEnabled)
            .logRequestBody(logRequestBody)
            .logResponseBody(logResponseBody)
            .build();
    }

    /**
     * Gets an integer property from system properties or environment variables.
     * Priority: System property > Environment variable > Default value
     * 
     * @param sysProp system property name
     * @param envVar environment variable name
     * @param defaultValue default value if not found
     * @return property value or default
     */
    private static int getIntProperty(String sysProp, String envVar, int defaultValue) {
        // Try system property first
        String sysPropValue = System.getProperty(sysProp);
        // An unparsable system property logs a warning and then falls through to the environment
        // variable, not straight to the default as the log text says.
        if (sysPropValue != null) {
            try {
                return Integer.parseInt(sysPropValue);
            } catch (NumberFormatException e) {
                log.warn("rest_template_factory invalid_int_property property={} value='{}' using_default={}", 
                    sysProp, sysPropValue, defaultValue);
            }
        }

        // Try environment variable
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
     * Gets a boolean property from system properties or environment variables.
     * Priority: System property > Environment variable > Default value
     * 
     * @param sysProp system property name
     * @param envVar environment variable name
     * @param defaultValue default value if not found
     * @return property value or default
     */
    private static boolean getBooleanProperty(String sysProp, String envVar, boolean defaultValue) {
        // Try system property first
        String sysPropValue = System.getProperty(sysProp);
        if (sysPropValue != null) {
            // parseBoolean treats anything except a case-insensitive "true" as false, so a typo
            // silently disables the flag and the environment is never consulted.
            return Boolean.parseBoolean(sysPropValue);
        }

        // Try environment variable
        String envValue = System.getenv(envVar);
        if (envValue != null) {
            return Boolean.parseBoolean(envValue);
        }

        return defaultValue;
    }

    /**
     * Creates a RestTemplate with the specified configuration.
     * 
     * @param config configuration for the RestTemplate
     * @return configured RestTemplate
     * @throws NullPointerException if config is null
     */
    public static RestTemplate create(@NonNull RestTemplateConfig config) {
        // Validation runs before any timeout is cast to int below.
        config.validate();

        log.debug("rest_template_factory creating_rest_template connect_timeout_ms={} read_timeout_ms={} logging_enabled={}",
            config.getConnectTimeout().toMillis(),
            config.getReadTimeout().toMillis(),
            config.isEnableLogging()
        );

        // Create request factory that does not follow redirects
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                super.prepareConnection(connection, httpMethod);
                // Redirects are turned off per connection so a mint response cannot send the
                // request, and its body, to another host.
                connection.setInstanceFollowRedirects(false);
            }
        };
        // Durations are truncated to int milliseconds; HttpURLConnection treats 0 as no timeout.
        requestFactory.setConnectTimeout((int) config.getConnectTimeout().toMillis());
        requestFactory.setReadTimeout((int) config.getReadTimeout().toMillis());

        // Create RestTemplate; responses are buffered so the error handler can log the body and
        // still hand it on to the exception.
        RestTemplate restTemplate = new RestTemplate(new BufferingClientHttpRequestFactory(requestFactory));

        // Configure error handler
        restTemplate.setErrorHandler(new MintApiErrorHandler());

        // Configure interceptors
        if (config.isEnableLogging()) {
            // setInterceptors replaces any existing list; with logging disabled the template keeps
            // no interceptors, so the log below reports 0.
            List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
            
            interceptors.add(new MintApiLoggingInterceptor(
                config.isLogRequestBody(),
                config.isLogResponseBody()
            ));
            
            // Any interceptor wraps the body handling, so the logging interceptor sees each
            // exchange before the error handler runs.
            restTemplate.setInterceptors(interceptors);
        }

        log.debug("rest_template_factory created_rest_template error_handler={} interceptors={}",
            restTemplate.getErrorHandler().getClass().getSimpleName(),
            restTemplate.getInterceptors().size()
        );

        return restTemplate;
    }

    /**
     * Creates a RestTemplate for testing.
     * 
     * <p>This is a convenience method equivalent to:
     * <pre>
     * RestTemplateFactory.create(RestTemplateConfig.testConfig())
     * </pre>
     * 
     * @return RestTemplate configured for testing
     */
    public static RestTemplate createForTest() {
        return create(RestTemplateConfig.testConfig());
    }

    /**
     * Creates a RestTemplate with the debug configuration.
     * Use for debugging mint API issues.
     * 
     * <p>This is a convenience method equivalent to:
     * <pre>
     * RestTemplateFactory.create(RestTemplateConfig.debugConfig())
     * </pre>
     * 
     * @return RestTemplate configured for debugging
     */
    public static RestTemplate createForDebug() {
        return create(RestTemplateConfig.debugConfig());
    }

    /**
     * Creates a RestTemplate intended for connection pooling.
     * 
     * <p>Note: Pooling requires an Apache HttpClient dependency. Pooling is not
     * implemented; this logs a warning and falls back to {@link #create(RestTemplateConfig)}.
     * 
     * @param config configuration for the RestTemplate
     * @return RestTemplate created by the standard factory
     */
    public static RestTemplate createWithConnectionPooling(@NonNull RestTemplateConfig config) {
        log.warn("rest_template_factory connection_pooling_not_implemented " +
            "action='Add Apache HttpClient dependency to enable pooling'");
        
        // Falls back to the plain factory, so callers get unpooled connections with the same
        // timeouts and handlers.
        return create(config);
    }
}
