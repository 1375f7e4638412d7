package xyz.lanlevio.wallet.core.api.adapter;

import java.time.Duration;

import lombok.Builder;
import lombok.Data;

/**
 * Configuration for RestTemplate HTTP client settings.
 * Controls timeouts and logging behavior.
 */
@Data
@Builder
public final class RestTemplateConfig {

    /**
     * Default connection timeout
     */
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Default read timeout
     */
    public static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Connection timeout - maximum time to establish connection
     */
    @Builder.Default
    private final Duration connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    /**
     * Read timeout - maximum time to wait for response data
     */
    @Builder.Default
    private final Duration readTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * Enable request/response logging
     */
    @Builder.Default
    private final boolean enableLogging = true;

    /**
     * Log request body (sensitive data warning)
     */
    @Builder.Default
    private final boolean logRequestBody = false;

    /**
     * Log response body (sensitive data warning)
     */
    @Builder.Default
    private final boolean logResponseBody = false;

    /**
     * Default configuration
     * @return Default RestTemplateConfig
     */
    public static RestTemplateConfig defaultConfig() {
        // Yields 5 s connect, 30 s read, logging on, bodies not logged.
        return RestTemplateConfig.builder().build();
    }

    /**
     * Testing configuration with enhanced logging
     * @return RestTemplateConfig for tests
     */
    public static RestTemplateConfig testConfig() {
        // Short timeouts make tests fail fast; body logging is on here, unlike the default.
        return RestTemplateConfig.builder()
                .connectTimeout(Duration.ofSeconds(1))
                .readTimeout(Duration.ofSeconds(5))
                .enableLogging(true)
                .logRequestBody(true)
                .logResponseBody(true)
                .build();
    }

    /**
     * Debugging configuration with relaxed timeouts
     * @return RestTemplateConfig for debugging
     */
    public static RestTemplateConfig debugConfig() {
        // Timeouts stay within validate's limits: 10 s is under 1 minute and 60 s under 5 minutes.
        return RestTemplateConfig.builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(60))
                .enableLogging(true)
                .logRequestBody(true)
                .logResponseBody(true)
                .build();
    }

    /**
     * Validate configuration
     * @throws IllegalStateException if configuration is invalid
     */
    public void validate() {
        // A builder call with null bypasses the default, so null is checked before any comparison.
        if (connectTimeout == null || connectTimeout.isNegative() || connectTimeout.isZero()) {
            throw new IllegalStateException("connectTimeout must be positive: " + connectTimeout);
        }
        if (readTimeout == null || readTimeout.isNegative() || readTimeout.isZero()) {
            throw new IllegalStateException("readTimeout must be positive: " + readTimeout);
        }

        // Reject excessive timeouts
        if (connectTimeout.compareTo(Duration.ofMinutes(1)) > 0) {
            throw new IllegalStateException("connectTimeout too long (>1min): " + connectTimeout);
        }
        if (readTimeout.compareTo(Duration.ofMinutes(5)) > 0) {
            throw new IllegalStateException("readTimeout too long (>5min): " + readTimeout);
        }
    }
}
