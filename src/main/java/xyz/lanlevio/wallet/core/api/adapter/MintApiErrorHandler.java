package xyz.lanlevio.wallet.core.api.adapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Custom response error handler for mint API calls.
 *
 * <p>Extends Spring's {@link DefaultResponseErrorHandler} to add enhanced
 * logging for various error conditions. Provides context-specific information
 * for different HTTP status codes to aid debugging.</p>
 *
 * <p>Log levels by status code:</p>
 * <ul>
 *   <li>4xx Client Errors: WARN - indicates a problem with the request</li>
 *   <li>5xx Server Errors: ERROR - indicates mint-side failure</li>
 *   <li>Other status codes: ERROR</li>
 * </ul>
 */
@Slf4j
public class MintApiErrorHandler extends DefaultResponseErrorHandler {

    private static final int MAX_BODY_LOG_SIZE = 1024;

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // resolve returns null for status codes HttpStatus does not define, which routes them to
        // the unknown-error branch with the raw code.
        HttpStatus statusCode = HttpStatus.resolve(response.getRawStatusCode());
        String statusText = response.getStatusText();
        // The body is read before delegating so it can be logged; super.handleError below must
        // still see a readable body for its exception message.
        String responseBody = getResponseBodyAsString(response);

        // Log based on status code category
        if (statusCode != null && statusCode.is4xxClientError()) {
            logClientError(statusCode, statusText, responseBody);
        } else if (statusCode != null && statusCode.is5xxServerError()) {
            logServerError(statusCode, statusText, responseBody);
        } else {
            logUnknownError(response.getRawStatusCode(), statusText, responseBody);
        }

        // Delegate to parent for actual exception handling
        super.handleError(response);
    }

    /**
     * Logs client error (4xx status codes).
     */
    private void logClientError(HttpStatus status, String statusText, String body) {
        log.warn("mint_api_client_error status={} status_text='{}' body='{}'",
                status.value(), statusText, truncateForLog(body));

        // Additional context for common 4xx errors
        switch (status) {
            case BAD_REQUEST:
                log.warn("mint_api_bad_request detail='Request format invalid or required fields missing'");
                break;
            case UNAUTHORIZED:
                log.warn("mint_api_unauthorized detail='Authentication required (check NUT-98 support)'");
                break;
            case NOT_FOUND:
                // Quotes are looked up by identifier, so an expired quote reports as not found
                // rather than a distinct status.
                log.warn("mint_api_not_found detail='Endpoint or quote not found (may have expired)'");
                break;
            case TOO_MANY_REQUESTS:
                log.warn("mint_api_rate_limited detail='Too many requests, retry with backoff'");
                break;
            default:
                // No additional context needed
                break;
        }
    }

    /**
     * Logs server error (5xx status codes).
     */
    private void logServerError(HttpStatus status, String statusText, String body) {
        log.error("mint_api_server_error status={} status_text='{}' body='{}' action='Consider retry with backoff'",
                status.value(), statusText, truncateForLog(body));

        // Additional context for common 5xx errors
        switch (status) {
            case INTERNAL_SERVER_ERROR:
                log.error("mint_api_internal_error detail='Mint server error, may be transient'");
                break;
            case SERVICE_UNAVAILABLE:
                log.error("mint_api_unavailable detail='Mint temporarily unavailable, retry later'");
                break;
            case GATEWAY_TIMEOUT:
                // A gateway timeout means the mint may have applied the request, so a blind retry
                // could repeat the operation.
                log.error("mint_api_timeout detail='Mint response timeout, operation may have succeeded'");
                break;
            default:
                // No additional context needed
                break;
        }
    }

    /**
     * Logs unknown error categories.
     */
    private void logUnknownError(int statusCode, String statusText, String body) {
        log.error("mint_api_unknown_error status={} status_text='{}' body='{}'",
                statusCode, statusText, truncateForLog(body));
    }

    /**
     * Safely extracts response body as string for logging.
     *
     * @param response the HTTP response
     * @return the body as string, or a placeholder if not available
     */
    private String getResponseBodyAsString(ClientHttpResponse response) {
        try {
            // getResponseBody is protected in DefaultResponseErrorHandler
            byte[] body = getResponseBody(response);
            // Both a null and a zero-length body log as "(empty)".
            if (body == null || body.length == 0) {
                return "(empty)";
            }
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("mint_api_error_handler failed_to_read_error_body reason={}", e.toString());
            return "(failed to read body: " + e.getMessage() + ")";
        }
    }

    /**
     * Truncates a string to prevent logging excessively large responses.
     *
     * @param body the full body string
     * @return truncated string if it exceeds MAX_BODY_LOG_SIZE
     */
    private String truncateForLog(String body) {
        if (body == null) {
            return "(null)";
        }
        if (body.length() <= MAX_BODY_LOG_SIZE) {
            return body;
        }
        // Lengths are in chars, not bytes; with the 1024 limit a 3000-char body logs its first
        // 1024 chars plus "total 3000 chars".
        return body.substring(0, MAX_BODY_LOG_SIZE) + "... (truncated, total " + body.length() + " chars)";
    }
}
