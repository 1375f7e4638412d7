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
 * Request/response logging interceptor for Cashu mint API communication.
 *
 * <p>Implements Spring's {@link ClientHttpRequestInterceptor} to provide comprehensive
 * logging of HTTP requests and responses between the wallet and Cashu mints.</p>
 *
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Logs all HTTP requests (method, URL, body if enabled)</li>
 *   <li>Logs all HTTP responses (status, body if enabled)</li>
 *   <li>Request correlation via unique request IDs (UUID)</li>
 *   <li>Structured logging with key-value pairs for easy parsing</li>
 *   <li>Optional request/response body logging for debugging</li>
 * </ul>
 *
 * <p><b>Log Levels:</b></p>
 * <ul>
 *   <li>DEBUG: All request/response details including bodies</li>
 *   <li>ERROR: Request failures and exceptions with context</li>
 * </ul>
 *
 * <p><b>Body Logging:</b></p>
 * <p>Request and response bodies are only logged when enabled via the constructor flags:</p>
 * <ul>
 *   <li>{@code logRequestBody} - Log request bodies</li>
 *   <li>{@code logResponseBody} - Log response bodies</li>
 * </ul>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * // Without body logging:
 * RestTemplate restTemplate = new RestTemplate();
 * restTemplate.setInterceptors(List.of(new MintApiLoggingInterceptor(false, false)));
 *
 * // With body logging enabled:
 * MintApiLoggingInterceptor interceptor = new MintApiLoggingInterceptor(true, true);
 * restTemplate.setInterceptors(List.of(interceptor));
 * }</pre>
 *
 * <p><b>Log Format:</b></p>
 * <pre>
 * DEBUG mint_api_request request_id=abc-123 method=POST url=https://mint.example/v1/info body_bytes=42
 * DEBUG mint_api_response request_id=abc-123 status=200 status_text='OK' duration_ms=45
 * ERROR mint_api_request_failed request_id=abc-123 method=... url=... duration_ms=... error=...
 * </pre>
 *
 * <p><b>Security Considerations:</b></p>
 * <p><b>WARNING:</b> Request bodies may contain sensitive data (invoices, signatures) and
 * response bodies may contain authentication tokens or proofs. Enable body logging ONLY
 * in secure debugging environments.</p>
 *
 * <p><b>Thread Safety:</b></p>
 * <p>This class is thread-safe and can be shared across multiple RestTemplate instances.</p>
 *
 * @see org.springframework.http.client.ClientHttpRequestInterceptor
 */
@Slf4j
@RequiredArgsConstructor
public class MintApiLoggingInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Flag to enable/disable request body logging.
     * When true, request bodies are logged at DEBUG level.
     */
    private final boolean logRequestBody;

    /**
     * Flag to enable/disable response body logging.
     * When true, response bodies are read and logged at DEBUG level.
     */
    private final boolean logResponseBody;

    /**
     * Maximum length for request/response bodies in logs (1KB).
     * Prevents log file bloat when dealing with large mint responses.
     */
    private static final int MAX_BODY_LOG_SIZE = 1024;

    /**
     * Intercepts HTTP requests and responses for logging.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Generates a unique request ID for correlation (UUID)</li>
     *   <li>Logs request details (method, URL, body if enabled)</li>
     *   <li>Executes the request (calls execution.execute())</li>
     *   <li>Logs response details (status, body if enabled)</li>
     *   <li>Returns wrapped response for downstream handlers</li>
     * </ol>
     *
     * <p><b>Error Handling:</b></p>
     * <p>Exceptions during request execution are logged with context and re-thrown.
     * The request ID is included for correlation with error monitoring systems.</p>
     *
     * @param request the HTTP request being executed
     * @param body the request body bytes (may be null for GET requests)
     * @param execution the execution chain to continue request processing
     * @return the HTTP response from the mint
     * @throws IOException if request execution fails
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // A new random id per call ties the request line to its response or failure line; it is
        // not sent to the mint.
        String requestId = UUID.randomUUID().toString();
        // nanoTime is monotonic, so the duration is unaffected by wall-clock changes; it includes
        // response buffering but not later reading by the caller.
        long startNanos = System.nanoTime();

        // Log request
        logRequest(requestId, request, body);

        // Only IOException is caught; runtime exceptions from the chain pass through without a
        // failure log line.
        try {
            // Execute request
            ClientHttpResponse response = execution.execute(request, body);

            // Wrap response to enable reading body multiple times
            ClientHttpResponse wrappedResponse = prepareResponseForLogging(response);

            // Log response
            logResponse(requestId, wrappedResponse, startNanos);

            // Callers get the cached wrapper when buffering succeeded, so the error handler and
            // message converters read the in-memory copy, not the spent network stream.
            return wrappedResponse;

        } catch (IOException e) {
            // Log failure
            logRequestFailure(requestId, request, e, startNanos);
            // Rethrown unchanged so the caller still sees the original failure.
            throw e;
        }
    }

    /**
     * Wraps the response to enable reading the body multiple times.
     *
     * <p>Spring's ClientHttpResponse body is a stream that can only be read once.
     * If body logging is enabled, we need to read the body for logging, but we also
     * need to preserve it for the application.</p>
     *
     * <p><b>Implementation:</b></p>
     * <p>If response body logging is disabled or DEBUG logging is off, returns
     * the original response. Otherwise, creates a custom wrapper that caches the
     * response body in memory.</p>
     *
     * @param response the original HTTP response
     * @return a response wrapper that supports multiple body reads
     */
    private ClientHttpResponse prepareResponseForLogging(ClientHttpResponse response) {
        // If body logging is disabled, return original response (no wrapper overhead)
        if (!logResponseBody || !log.isDebugEnabled()) {
            // With body logging off or DEBUG disabled, the stream is left untouched and nothing is
            // held in memory.
            return response;
        }

        // Read the body stream into memory to allow multiple reads
        try (InputStream responseStream = response.getBody()) {
            // The whole body is read into memory with no size cap; the 1KB limit applies only to
            // what is logged.
            byte[] bufferedBody = StreamUtils.copyToByteArray(responseStream);
            return new CachedBodyClientHttpResponse(response, bufferedBody);
        } catch (IOException e) {
            // If we fail to read the body, log and return the original response
            log.debug("mint_api_logging_interceptor response_buffering_failed reason={}",
                    e.toString());
            // If the read fails partway, the original stream may already be partly consumed, and
            // the caller receives that same response.
            return response;
        }
    }

    /**
     * Logs HTTP request details.
     *
     * <p>Logs at DEBUG level with structured key-value pairs:</p>
     * <ul>
     *   <li>request_id - UUID for correlation</li>
     *   <li>method - HTTP method (GET, POST, etc.)</li>
     *   <li>url - Full request URL</li>
     *   <li>body_bytes - Body size in bytes</li>
     * </ul>
     *
     * <p>If request body logging is enabled and the body is not empty, the body content
     * is appended to the same log line.</p>
     */
    private void logRequest(String requestId, HttpRequest request, byte[] body) {
        // The check is made first so that no URI string or body decoding happens when DEBUG is
        // off.
        if (!log.isDebugEnabled()) {
            return;
        }

        String method = request.getMethod().name();
        String url = request.getURI().toString();
        // A null body is treated as length 0 and never decoded.
        int bodyLength = body != null ? body.length : 0;

        if (logRequestBody && bodyLength > 0) {
            // Bytes are decoded as UTF-8 whatever the Content-Type says; invalid sequences become
            // replacement characters in the log only.
            String bodyString = new String(body, StandardCharsets.UTF_8);
            log.debug("mint_api_request request_id={} method={} url={} body_bytes={} body='{}'",
                    requestId, method, url, bodyLength, truncateForLog(bodyString));
        } else {
            log.debug("mint_api_request request_id={} method={} url={} body_bytes={}",
                    requestId, method, url, bodyLength);
        }
    }

    /**
     * Logs HTTP response details.
     *
     * <p>Logs at DEBUG level with structured key-value pairs:</p>
     * <ul>
     *   <li>request_id - UUID for correlation</li>
     *   <li>status - HTTP status code</li>
     *   <li>status_text - HTTP status reason phrase</li>
     *   <li>duration_ms - Response time in milliseconds</li>
     * </ul>
     *
     * <p>If response body logging is enabled, logs the body content at DEBUG level.</p>
     *
     * @param requestId correlation UUID
     * @param response the HTTP response
     * @param startNanos nanosecond timestamp from request start
     */
    private void logResponse(String requestId, ClientHttpResponse response, long startNanos) {
        if (!log.isDebugEnabled()) {
            return;
        }

        try {
            int statusCode = response.getRawStatusCode();
            String statusText = response.getStatusText();
            // Integer division truncates; for example 45,999,999 ns logs as 45 ms.
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;

            // The body is read only from the cached wrapper, because reading a raw response here
            // would drain the stream the caller needs.
            if (logResponseBody && response instanceof CachedBodyClientHttpResponse) {
                String body = readResponseBody(response);
                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={} body='{}'",
                        requestId, statusCode, statusText, durationMs, truncateForLog(body));
            } else if (logResponseBody) {
                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={} body='{}'",
                        requestId, statusCode, statusText, durationMs, "(not logged: buffering failed)");
            } else {
                log.debug("mint_api_response request_id={} status={} status_text='{}' duration_ms={}",
                        requestId, statusCode, statusText, durationMs);
            }

        } catch (IOException e) {
            // A logging failure is swallowed so it can never fail a request that already
            // succeeded.
            log.warn("mint_api_logging_interceptor failed_to_log_response request_id={} reason={}",
                    requestId, e.toString());
        }
    }

    /**
     * Logs HTTP request failure.
     *
     * <p>Logs at ERROR level with the exception and request context.
     * The request ID enables correlation with application error tracking systems.</p>
     *
     * @param requestId correlation UUID
     * @param request the HTTP request that failed
     * @param error the exception thrown during request execution
     * @param startNanos nanosecond timestamp from request start
     */
    private void logRequestFailure(String requestId, HttpRequest request, IOException error, long startNanos) {
        // The guard keeps URI formatting out of the failure path when ERROR logging is off.
        if (!log.isErrorEnabled()) {
            return;
        }

        String method = request.getMethod().name();
        String url = request.getURI().toString();
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;

        log.error("mint_api_request_failed request_id={} method={} url={} duration_ms={} error={}",
                requestId, method, url, durationMs, error.toString());
    }

    /**
     * Reads response body as string.
     *
     * <p>This method is used when response body logging is enabled. It reads
     * the body stream and converts it to a UTF-8 string.</p>
     *
     * @param response the HTTP response
     * @return response body as string, or error message if read fails
     */
    private String readResponseBody(ClientHttpResponse response) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
            // Line breaks are normalised to "\n" and a trailing newline is dropped, so the logged
            // text can differ slightly from the raw body.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            // This catch turns read errors into text, so in practice the declared IOException is
            // not thrown from here.
            return "(failed to read: " + e.getMessage() + ")";
        }
    }

    /**
     * Truncates log messages to prevent excessive log file size.
     *
     * <p>Large request/response bodies (e.g., invoices, proofs) can quickly
     * fill log files. This method truncates to {@link #MAX_BODY_LOG_SIZE}
     * and appends a truncation indicator.</p>
     *
     * @param body the body string to truncate
     * @return truncated string suitable for logging
     */
    private String truncateForLog(String body) {
        if (body == null) {
            return "(null)";
        }
        // Unlike the error handler's version, this one maps an empty string to "(empty)" as well
        // as null to "(null)".
        if (body.isEmpty()) {
            return "(empty)";
        }
        if (body.length() <= MAX_BODY_LOG_SIZE) {
            return body;
        }
        return body.substring(0, MAX_BODY_LOG_SIZE) +
               "... (truncated, total " + body.length() + " chars)";
    }

    /**
     * Response wrapper that serves a body buffered in memory, delegating everything else.
     */
    private static final class CachedBodyClientHttpResponse implements ClientHttpResponse {

        private final ClientHttpResponse delegate;
        private final byte[] body;

        private CachedBodyClientHttpResponse(ClientHttpResponse delegate, byte[] body) {
            this.delegate = delegate;
            // A null buffer is replaced by an empty array, so getBody never returns a stream over
            // null.
            this.body = (body != null) ? body : new byte[0];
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
            // Closing is delegated so the underlying connection is still released even though the
            // body came from memory.
            delegate.close();
        }

        @Override
        public InputStream getBody() {
            // A fresh stream each call is what allows the body to be read any number of times, by
            // the logger and then by the caller.
            return new ByteArrayInputStream(body);
        }

        @Override
        public HttpHeaders getHeaders() {
            return delegate.getHeaders();
        }
    }
}
