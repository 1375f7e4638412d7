/*
 * Sends single GET and POST requests through a caller-supplied HttpClient and turns every failure
 * into an HttpRequestException. Each call tags its log lines with a fresh random request id and
 * measures elapsed time from a monotonic clock. A non-2xx status, an I/O error and an interruption
 * each end in a logged error and a thrown exception, so callers only ever receive successful
 * responses. normalizeBase separately prepares a mint base URL string.
 */
package xyz.lanlevio.wallet.core.api;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Internal utility to perform small HTTP operations for the wallet Api.
 */
@Slf4j
@Deprecated(since = "1.1.1", forRemoval = true)
class HttpClientHelper {
    private HttpClientHelper() {}

    static String normalizeBase(String mintUrl) {
        String url = mintUrl == null ? "" : mintUrl.trim();
        if (url.isEmpty()) url = "http://localhost:7777";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // drop trailing slash
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Returns the whole response, so callers can read the status and headers as well as the body;
     * postJson returns only the body.
     */
    static HttpResponse<String> get(HttpClient client, Duration timeout, String url) throws HttpRequestException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .GET()
                .build();
        // The id exists only to tie together the started, completed and failed log lines of one
        // call.
        String requestId = UUID.randomUUID().toString();
        long startNanos = System.nanoTime();
        try {
            log.debug(
                    "http_client request_started request_id={} method=GET url={} timeout_ms={}",
                    requestId,
                    url,
                    timeout == null ? null : timeout.toMillis());
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Runs before the completed log and the return, so a non-2xx response is never logged
            // as completed or handed back.
            ensureSuccess(requestId, "GET", url, resp);
            log.debug(
                    "http_client request_completed request_id={} method=GET url={} status={} duration_ms={}",
                    requestId,
                    url,
                    resp.statusCode(),
                    durationMillis(startNanos));
            return resp;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            log.error(
                    "http_client request_interrupted request_id={} method=GET url={} reason={} impact=request_aborted",
                    requestId,
                    url,
                    e.toString(),
                    e);
            throw new HttpRequestException("GET request interrupted", e);
        } catch (IOException e) {
            log.error(
                    "http_client request_failed request_id={} method=GET url={} reason={} impact=network_error",
                    requestId,
                    url,
                    e.toString(),
                    e);
            throw new HttpRequestException("GET request failed", e);
        }
    }

    /**
     * Sends the body as JSON text with a Content-Type header. The logged body size is its
     * character count.
     */
    static String postJson(HttpClient client, Duration timeout, String url, String body) throws HttpRequestException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        String requestId = UUID.randomUUID().toString();
        long startNanos = System.nanoTime();
        try {
            log.debug(
                    "http_client request_started request_id={} method=POST url={} timeout_ms={} body_bytes={}",
                    requestId,
                    url,
                    timeout == null ? null : timeout.toMillis(),
                    body == null ? 0 : body.length());
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            ensureSuccess(requestId, "POST", url, resp);
            log.debug(
                    "http_client request_completed request_id={} method=POST url={} status={} duration_ms={}",
                    requestId,
                    url,
                    resp.statusCode(),
                    durationMillis(startNanos));
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error(
                    "http_client request_interrupted request_id={} method=POST url={} reason={} impact=request_aborted",
                    requestId,
                    url,
                    e.toString(),
                    e);
            throw new HttpRequestException("POST request interrupted", e);
        } catch (IOException e) {
            log.error(
                    "http_client request_failed request_id={} method=POST url={} reason={} impact=network_error",
                    requestId,
                    url,
                    e.toString(),
                    e);
            throw new HttpRequestException("POST request failed", e);
        }
    }

    /**
     * Converts the nanoTime difference to whole milliseconds, rounding down, and never reports a
     * negative value. For example, 2,499,999 ns gives 2 ms.
     */
    private static long durationMillis(long startNanos) {
        return Math.max(0L, (System.nanoTime() - startNanos) / 1_000_000L);
    }

    private static void ensureSuccess(
            String requestId, String method, String url, HttpResponse<?> resp) throws HttpRequestException {
        if (resp.statusCode() >= 200 && resp.statusCode() < 300) return;
        log.error(
                "http_client request_failed request_id={} method={} url={} status={} impact=http_error",
                requestId,
                method,
                url,
                resp.statusCode());
        throw new HttpRequestException(
                resp.request().method() + " " + url + " failed: HTTP " + resp.statusCode(),
                null);
    }
}
