package xyz.lanlevio.wallet.core.api.adapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Custom error handler for Cashu mint API HTTP responses.
 *
 * <p>Extends Spring's DefaultResponseErrorHandler to provide enhanced error logging
 * specific to Cashu protocol operations. Provides clear log messages for common error
 * scenarios (401 Unauthorized, 400 Bad Request, 5xx Server Errors) with detailed response
 * body information.</p>
 *
 * <p><b>Error Categories Handled:</b></p>
 * <ul>
 *   <li><b>4xx Client Errors:</b> Logged as warnings with truncated response body</li>
 *   <li><b>5xx Server Errors:</b> Logged as errors with full context</li>
 *   <li><b>Specific Codes:</b> 401 (auth), 400 (validation), 404 (not found) get enhanced messages</li>
 * </ul>
 *
 * <p><b>Response Body Handling:</b></p>
 * <p>Response bodies are truncated to 1KB in logs to prevent log file bloat when
 * mints return large error messages. Full exceptions are still thrown.</p>
 *
 * <p><b>Integration:</b></p>
 * <p>Registered with RestTemplate via {@link RestTemplateFactory}. Works alongside
 * {@link MintApiLoggingInterceptor} which logs request/response details.</p>
 *
 * @see MintApiLoggingInterceptor
 * @see RestTemplateFactory
 */
@Slf4j
public class MintApiErrorHandler extends DefaultResponseErrorHandler {

    /**
     * Maximum length for response body in log messages (1KB).
     * Prevents log file bloat when mints return large error messages.
     */
    private static final int MAX_BODY_LOG_SIZE = 1024;

    /**
     * Handles HTTP error responses from the mint API with enhanced logging.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Extracts HTTP status code and response body</li>
     *   <li>Logs structured error details at appropriate level (WARN for 4xx, ERROR for 5xx)</li>
     *   <li>Provides specific guidance for common error codes</li>
     *   <li>Calls super.handleError() to throw appropriate exception</li>
     * </ol>
     *
     * @param response the HTTP response with error status code
     * @throws IOException if response body cannot be read or exception cannot be thrown
     */
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // resolve returns null for codes outside the HttpStatus enum (for example 499 or 599), so
        // both branches below guard against null and such codes fall through to logUnknownError
        // with the raw int.
        HttpStatus statusCode = HttpStatus.resolve(response.getRawStatusCode());
        String statusText = response.getStatusText();
        // The body is read here, before super.handleError; if the stream is consumed once and not
        // buffered, the parent may see an empty body when it builds the exception.
        String responseBody = getResponseBodyAsString(response);

        // A known 4xx goes to WARN, a known 5xx to ERROR, and everything else to ERROR via
        // logUnknownError; exactly one summary line is logged per response.
        if (statusCode != null && statusCode.is4xxClientError()) {
            logClientError(statusCode, statusText, responseBody);
        } else if (statusCode != null && statusCode.is5xxServerError()) {
            logServerError(statusCode, statusText, responseBody);
        } else {
            logUnknownError(response.getRawStatusCode(), statusText, responseBody);
        }

        // Call parent to throw appropriate exception
        super.handleError(response);
    }

    /**
     * Logs client-side errors (4xx) at WARN level with specific guidance.
     *
     * <p>Handles common 4xx codes used by Cashu mints:</p>
     * <ul>
     *   <li><b>400 Bad Request:</b> Invalid request format or missing required fields</li>
     *   <li><b>401 Unauthorized:</b> Missing or invalid authentication (NUT-98/NIP-98)</li>
     *   <li><b>404 Not Found:</b> Invalid endpoint or quote_id not found</li>
     *   <li><b>429 Too Many Requests:</b> Rate limit exceeded</li>
     * </ul>
     */
    private void logClientError(HttpStatus status, String statusText, String body) {
        // The summary line is always logged first; the switch below adds at most one extra line,
        // only for the four listed codes.
        log.warn("mint_api_client_error status={} status_text='{}' body='{}'",
                status.value(), statusText, truncateForLog(body));

        // Add specific guidance for common error codes
        switch (status) {
            case BAD_REQUEST -> log.warn("mint_api_bad_request detail='Request format invalid or required fields missing'");
            case UNAUTHORIZED -> log.warn("mint_api_unauthorized detail='Authentication required (check NUT-98 support)'");
            case NOT_FOUND -> log.warn("mint_api_not_found detail='Endpoint or quote not found (may have expired)'");
            case TOO_MANY_REQUESTS -> log.warn("mint_api_rate_limited detail='Too many requests, retry with backoff'");
            default -> { /* No specific guidance for other 4xx codes */ }
        }
    }

    /**
     * Logs server-side errors (5xx) at ERROR level with context.
     *
     * <p>Server errors typically indicate mint-side problems (downtime, internal errors).
     * Application should implement retry logic with exponential backoff.</p>
     */
    private void logServerError(HttpStatus status, String statusText, String body) {
        // Every 5xx gets the retry hint in its summary line, even those without a case in the
        // switch below.
        log.error("mint_api_server_error status={} status_text='{}' body='{}' action='Consider retry with backoff'",
                status.value(), statusText, truncateForLog(body));

        // Add context about common server errors
        switch (status) {
            case INTERNAL_SERVER_ERROR -> log.error("mint_api_internal_error detail='Mint server error, may be transient'");
            case SERVICE_UNAVAILABLE -> log.error("mint_api_unavailable detail='Mint temporarily unavailable, retry later'");
            // A gateway timeout does not prove the mint did nothing, so a blind retry of a
            // state-changing call may repeat it.
            case GATEWAY_TIMEOUT -> log.error("mint_api_timeout detail='Mint response timeout, operation may have succeeded'");
            default -> { /* Generic 5xx handling */ }
        }
    }

    /**
     * Logs unknown error codes at ERROR level.
     *
     * <p>Handles 1xx, 2xx, 3xx codes that shouldn't reach error handler, and any
     * unmapped error codes. Provides debugging context.</p>
     */
    private void logUnknownError(int statusCode, String statusText, String body) {
        log.error("mint_api_unknown_error status={} status_text='{}' body='{}'",
                statusCode, statusText, truncateForLog(body));
    }

    /**
     * Reads response body as string.
     *
     * <p>This method handles cases where response body is empty, malformed, or
     * cannot be read. Returns "(empty)" for null bodies and logs read failures.</p>
     *
     * @param response the HTTP response
     * @return response body as string, or error message if read fails
     */
    private String getResponseBodyAsString(ClientHttpResponse response) {
        try {
            // Any exception, not only IOException, is caught below, so reading the body for
            // logging can never stop the parent from throwing its own exception.
            byte[] body = getResponseBody(response);
            // A null body and a zero-length body both become "(empty)", so truncateForLog never
            // sees null from this path.
            if (body == null || body.length == 0) {
                return "(empty)";
            }
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("mint_api_error_handler failed_to_read_error_body reason={}", e.toString());
            // e.getMessage() may be null, which gives "(failed to read body: null)".
            return "(failed to read body: " + e.getMessage() + ")";
        }
    }

    /**
     * Truncates response body for logging if it exceeds maximum size.
     *
     * <p>Large response bodies (e.g., full HTML error pages) can bloat log files.
     * This method truncates to {@link #MAX_BODY_LOG_SIZE} and appends a truncation
     * indicator with original length.</p>
     *
     * @param body the response body string
     * @return truncated body suitable for logging
     */
    private String truncateForLog(String body) {
        if (body == null) {
            return "(null)";
        }
        // The limit counts UTF-16 chars, not bytes; a 1500-char body logs its first 1024 chars
        // plus "... (truncated, total 1500 chars)".
        if (body.length() <= MAX_BODY_LOG_SIZE) {
            return body;
        }
        return body.substring(0, MAX_BODY_LOG_SIZE) +
               "... (truncated, total " + body.length() + " chars)";
    }
}
