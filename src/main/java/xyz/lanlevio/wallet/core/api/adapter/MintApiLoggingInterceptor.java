package xyz.lanlevio.wallet.core.api.adapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * HTTP interceptor for logging mint API requests and responses.
 *
 * <p>Logs HTTP traffic to/from the Cashu mint when SLF4J DEBUG level is enabled.
 * Includes request/response bodies (truncated, if enabled), timing information, and errors.
 * All logs are correlated with a unique request ID.</p>
 *
 * <p><strong>Security Note:</strong> This interceptor logs potentially sensitive payment data.
 * Enable DEBUG level logging only in development/troubleshooting environments.</p>
 */
@Slf4j
@RequiredArgsConstructor
public class MintApiLoggingInterceptor implements ClientHttpRequestInterceptor {

    private final boolean logRequestBody;
    private final boolean logResponseBody;

    /**
     * Maximum size of request/response bodies to log (in characters).
     * Bodies larger than this will be truncated.
     */
    private static final int MAX_BODY_LOG_SIZE = 1024;

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {

        // Generate unique request ID for correlation
        String requestId = UUID.randomUUID().toString();
        // nanoTime is used rather than wall-clock time so durations are unaffected by system clock
        // changes.
        long startTime = System.nanoTime();

        // Log request (if enabled)
        logRequest(requestId, request, body);

        // Execute request
        ClientHttpResponse response = null;
        try {
            response = execution.execute(request, body);

            // Buffer the response body so it can be read multiple times
            ClientHttpResponse bufferedResponse = prepareResponseForLogging(response);

            // Log successful response
            logResponse(requestId, bufferedResponse, startTime);

            return bufferedResponse;

        } catch (IOException e) {
            // Log error - only if ERROR logging is enabled
            logRequestFailure(requestId, request, e, startTime);

            // Re-throw to the caller
            throw e;
        }
    }

    /**
     * Prepares the response for logging by buffering its body if needed.
     * This allows the response body to be read multiple times.
     *
     * @param response the original HTTP response
     * @return the response with buffered body if logging enabled and buffering succeeded, otherwise the original
     */
    private ClientHttpResponse prepareResponseForLogging(ClientHttpResponse response) {
        // Buffering happens only when body logging is on and DEBUG is enabled, so in normal
        // operation the original streaming response is passed through untouched.
        if (!logResponseBody || !log.isDebugEnabled()) {
            return response;
        }

        try {
            byte[] bufferedBody;
            // Reading consumes the original stream; from here on only the cached copy can supply
            // the body, so it must be returned in place of the original.
            try (InputStream bodyStream = response.getBody()) {
                bufferedBody = StreamUtils.copyToByteArray(bodyStream);
            }

            return new CachedBodyClientHttpResponse(response, bufferedBody);
        } catch (IOException e) {
            log.debug("mint_api_logging_interceptor response_buffering_failed reason={}", e.toString());
            return response;
        }
    }

    /**
     * Logs the HTTP request details.
     *
     * @param requestId unique request identifier for correlation
     * @param request the HTTP request
     * @param body the request body bytes
     */
    private void logRequest(String requestId, HttpRequest request, byte[] body) {
        if (!log.isDebugEnabled()) {
            return;
        }

        String method = request.getMethod().name();
        String url = request.getURI().toString();
        int bodyLength = body != null ? body.length : 0;

        if (logRequestBody && bodyLength > 0) {
            // Log with body content (truncated)
            String bodyString = new String(body, StandardCharsets.UTF_8);
            log.debug("mint_api_request request_id={} method={} url={} body_bytes={} body='{}'",
                    requestId, method, url, bodyLength, truncateForLog(bodyString));
        } else {
            // Log size only
            log.debug("mint_api_request request_id={} method={} url={} body_bytes={}",
                    requestId, method, url, bodyLength);
        }
    }

    /**
     * Logs the HTTP response details.
     *
     * @param requestId unique request identifier for correlation
     * @param response the HTTP response
     * @param startTime request start time in nanoseconds
     */
    private void logResponse(String requestId, ClientHttpResponse response, long startTime) {
        if (!log.isDebugEnabled()) {
            return;
        }

        try {
            int statusCode = response.getRawStatusCode();
            String statusText = response.getStatusText();
            // Elapsed nanoseconds are floored to milliseconds, so 1,999,999 ns logs as 1.
            long duration = (System.nanoTime() - startTime) / 1_000_000; // Convert to ms

            // Only a CachedBodyClientHttpResponse is read here; reading the raw stream would leave
            // the caller an empty body.
            if (logResponseBody && response instanceof CachedBodyClientHttpResponse) {
                // Read cached body (safe, no stream consumption)
                String body = readResponseBody(response);

                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={} body='{}'",
                        requestId, statusCode, statusText, duration, truncateForLog(body));
            } else if (logResponseBody) {
                // Body logging requested but response not buffered (buffering failed)
                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={} body='{}'",
                        requestId, statusCode, statusText, duration, "(not logged: buffering failed)");
            } else {
                // Body logging disabled
                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={}",
                        requestId, statusCode, statusText, duration);
            }

        } catch (IOException e) {
            log.warn("mint_api_logging_interceptor failed_to_log_response request_id={} reason={}",
                    requestId, e.toString());
        }
    }

    /**
     * Logs request failure details when an IOException occurs.
     *
     * @param requestId unique request identifier for correlation
     * @param request the HTTP request
     * @param error the IOException that occurred
     * @param startTime request start time in nanoseconds
     */
    private void logRequestFailure(String requestId, HttpRequest request, IOException error, long startTime) {
        // Unlike the request and response logs, failures are logged whenever ERROR is enabled,
        // independent of the DEBUG setting.
        if (!log.isErrorEnabled()) {
            return;
        }

        String method = request.getMethod().name();
        String url = request.getURI().toString();
        long duration = (System.nanoTime() - startTime) / 1_000_000; // Convert to ms

        log.error("mint_api_request_failed request_id={} method={} url={} duration_ms={} error={}",
                requestId, method, url, duration, error.toString());
    }

    /**
     * Safely reads the response body as a string.
     *
     * @param response the HTTP response
     * @return body as string
     */
    private String readResponseBody(ClientHttpResponse response) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
            // Joining lines with "\n" normalizes line endings and drops a trailing newline, so the
            // logged text can differ slightly from the raw bytes.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            return "(failed to read: " + e.getMessage() + ")";
        }
    }

    /**
     * Truncates a string to prevent logging excessively large payloads.
     *
     * @param body the full body string
     * @return truncated string if it exceeds MAX_BODY_LOG_SIZE
     */
    private String truncateForLog(String body) {
        if (body == null) {
            return "(null)";
        }
        // Empty bodies get a placeholder so they are distinguishable in logs from a missing value.
        if (body.isEmpty()) {
            return "(empty)";
        }
        if (body.length() <= MAX_BODY_LOG_SIZE) {
            return body;
        }
        return body.substring(0, MAX_BODY_LOG_SIZE) + "... (truncated, total " + body.length() + " chars)";
    }

    /**
     * ClientHttpResponse wrapper that caches the response body in memory.
     * This allows multiple reads of the same body without consuming the underlying stream.
     */
    private static final class CachedBodyClientHttpResponse implements ClientHttpResponse {
        private final ClientHttpResponse delegate;
        private final byte[] body;

        private CachedBodyClientHttpResponse(ClientHttpResponse delegate, byte[] body) {
            this.delegate = delegate;
            // A null body is stored as an empty array so getBody always returns a readable stream.
            this.body = body != null ? body : new byte[0];
        }

        @Override
        public HttpStatusCode getStatusCode() throws IOException {
            return delegate.getStatusCode();
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return delegate.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return delegate.getStatusText();
        }

        @Override
        public void close() {
            // Closing still releases the underlying connection even though its body stream was
            // already consumed.
            delegate.close();
        }

        @Override
        public InputStream getBody() {
            // Each call returns a fresh stream over the same bytes, so the body can be read any
            // number of times.
            return new ByteArrayInputStream(body);
        }

        @Override
        public HttpHeaders getHeaders() {
            return delegate.getHeaders();
        }
    }

}
