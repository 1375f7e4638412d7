package xyz.lanlevio.wallet.cli.config;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.api.adapter.RestTemplateConfig;

/**
 * Configuration for MintApiClient-related settings from system properties and environment variables.
 * <p>
 * This class provides configuration for HTTP client settings including timeouts and logging.
 * Configuration can be loaded from:
 * <ul>
 *   <li>System properties (format: mint.api.*)</li>
 *   <li>Environment variables (format: MINT_API_*)</li>
 *   <li>Default values as fallback</li>
 * </ul>
 * </p>
 * <p>
 * Supported configuration properties:
 * </p>
 * <ul>
 *   <li>{@code mint.api.connect-timeout} / {@code MINT_API_CONNECT_TIMEOUT} - Connection timeout in ms (default: 5000)</li>
 *   <li>{@code mint.api.read-timeout} / {@code MINT_API_READ_TIMEOUT} - Read timeout in ms (default: 30000)</li>
 *   <li>{@code mint.api.logging.enabled} / {@code MINT_API_LOGGING_ENABLED} - Enable HTTP logging (default: true)</li>
 *   <li>{@code mint.api.logging.log-request-body} / {@code MINT_API_LOGGING_LOG_REQUEST_BODY} - Log request bodies (default: false)</li>
 *   <li>{@code mint.api.logging.log-response-body} / {@code MINT_API_LOGGING_LOG_RESPONSE_BODY} - Log response bodies (default: false)</li>
 * </ul>
 *
 * @see RestTemplateConfig
 */
@Slf4j
public class MintApiClientConfig {

    /**
     * Default connection timeout in milliseconds (5 seconds).
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 5000;

    /**
     * Default read timeout in milliseconds (30 seconds).
     */
    public static final int DEFAULT_READ_TIMEOUT_MS = 30000;

    /**
     * Loads RestTemplateConfig from system properties and environment variables.
     * <p>
     * Configuration is loaded with the following priority:
     * <ol>
     *   <li>System property (mint.api.*)</li>
     *   <li>Environment variable (MINT_API_*)</li>
     *   <li>Default value</li>
     * </ol>
     * </p>
     *
     * @return RestTemplateConfig instance with loaded settings
     */
    public static RestTemplateConfig fromSystemProperties() {
        // Each value resolves system property first, then environment variable, then default; an
        // unparsable value at one level falls through to the next rather than straight to the
        // default.
        int connectTimeout = getIntProperty("mint.api.connect-timeout", "MINT_API_CONNECT_TIMEOUT", DEFAULT_CONNECT_TIMEOUT_MS);
        int readTimeout = getIntProperty("mint.api.read-timeout", "MINT_API_READ_TIMEOUT", DEFAULT_READ_TIMEOUT_MS);
        boolean loggingEnabled = getBooleanProperty("mint.api.logging.enabled", "MINT_API_LOGGING_ENABLED", true);
        boolean logRequestBody = getBooleanProperty("mint.api.logging.log-request-body", "MINT_API_LOGGING_LOG_REQUEST_BODY", false);
        boolean logResponseBody = getBooleanProperty("mint.api.logging.log-response-body", "MINT_API_LOGGING_LOG_RESPONSE_BODY", false);

        // Integers are read as milliseconds; zero or negative values are passed to Duration
        // unchanged, with no range check here.
        RestTemplateConfig config = RestTemplateConfig.builder()
                .connectTimeout(Duration.ofMillis(connectTimeout))
                .readTimeout(Duration.ofMillis(readTimeout))
                .enableLogging(loggingEnabled)
                .logRequestBody(logRequestBody)
                .logResponseBody(logResponseBody)
                .build();

        log.debug("mint_api_client_config loaded connect_timeout_ms={} read_timeout_ms={} " +
                        "logging_enabled={} log_request_body={} log_response_body={}",
                connectTimeout, readTimeout, loggingEnabled, logRequestBody, logResponseBody);

        return config;
    }

    /**
     * Retrieves an integer property from system properties or environment variables.
     *
     * @param sysProp system property name (e.g., "mint.api.connect-timeout")
     * @param envVar environment variable name (e.g., "MINT_API_CONNECT_TIMEOUT")
     * @param defaultValue default value if not found
     * @return integer property value or default
     */
    private static int getIntProperty(String sysProp, String envVar, int defaultValue) {
        // A property set to an empty string is not null, so it is parsed, fails, logs a warning
        // and falls through to the environment variable.
        String sysPropValue = System.getProperty(sysProp);
        if (sysPropValue != null) {
            try {
                return Integer.parseInt(sysPropValue);
            } catch (NumberFormatException e) {
                log.warn("mint_api_client_config invalid_int_property property={} value='{}' using_default={}",
                        sysProp, sysPropValue, defaultValue);
            }
        }

        String envValue = System.getenv(envVar);
        if (envValue != null) {
            try {
                return Integer.parseInt(envValue);
            } catch (NumberFormatException e) {
                log.warn("mint_api_client_config invalid_int_env env={} value='{}' using_default={}",
                        envVar, envValue, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Retrieves a boolean property from system properties or environment variables.
     *
     * @param sysProp system property name (e.g., "mint.api.logging.enabled")
     * @param envVar environment variable name (e.g., "MINT_API_LOGGING_ENABLED")
     * @param defaultValue default value if not found
     * @return boolean property value or default
     */
    private static boolean getBooleanProperty(String sysProp, String envVar, boolean defaultValue) {
        String sysPropValue = System.getProperty(sysProp);
        if (sysPropValue != null) {
            // Any value other than a case-insensitive "true" yields false, so a typo such as "yes"
            // disables the flag instead of keeping the default.
            return Boolean.parseBoolean(sysPropValue);
        }

        String envValue = System.getenv(envVar);
        if (envValue != null) {
            return Boolean.parseBoolean(envValue);
        }

        return defaultValue;
    }

    /**
     * Logs the current configuration for debugging purposes.
     */
    public static void logCurrentConfiguration() {
        // Re-reads properties and environment on each call, so it logs the values in effect now,
        // which may differ from those used to build an existing client.
        RestTemplateConfig config = fromSystemProperties();
        log.info("mint_api_client_config current_settings connect_timeout={} read_timeout={} " +
                        "logging_enabled={} log_request_body={} log_response_body={}",
                config.getConnectTimeout(),
                config.getReadTimeout(),
                config.isEnableLogging(),
                config.isLogRequestBody(),
                config.isLogResponseBody());
    }
}
