/*
 * Sends GET and JSON POST requests to a mint over a caller-supplied java.net.http client, with
 * normalizeBase turning a raw address into a base URL with no trailing slash. Each request gets a
 * random id and a nanoTime start stamp, and is logged at debug level when it starts and when it
 * completes. Status codes outside 2xx, IO errors and interrupts are each logged at error level and
 * rethrown as HttpRequestException. get hands back the whole response, while postJson returns only
 * the body text. No state is kept between calls.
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
 * Shared HTTP client helpers for mint API calls.
 *
 * <p>Centralizes timeout handling, error normalization, and JSON helpers so
 * network operations emit consistent logs and exceptions.</p>
 *
 * @deprecated As of version 1.1.1; scheduled for removal.
 */
@Deprecated(since = "1.1.1", forRemoval = true)
@Slf4j
class HttpClientHelper {

    private HttpClientHelper() {
    }

    static String normalizeBase(String mintUrl) {
        String url = mintUrl == null ? "" : mintUrl.trim();
        if (url.isEmpty()) {
            url = "http://localhost:7777";
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    static HttpResponse<String> get(HttpClient client, Duration timeout, String url) throws HttpRequestException {
        // URI.create runs outside the try, so a malformed url escapes as an unchecked exception
        // instead of HttpRequestException.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .GET()
                .build();
        String requestId = UUID.randomUUID().toString();
        long startNanos = System.nanoTime();
        try {
            log.debug("http_client request_started request_id={} method=GET url={} timeout_ms={}", requestId, url, timeout == null ? null : timeout.toMillis());
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // The status check runs before the completion log, so a non-2xx reply logs only the
            // error line and never request_completed.
            ensureSuccess(requestId, "GET", url, resp);
            log.debug("http_client request_completed request_id={} method=GET url={} status={} duration_ms={}",
                    requestId, url, resp.statusCode(), durationMillis(startNanos));
            return resp;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so code further up still sees the
            // interruption after it is wrapped.
            Thread.currentThread().interrupt();
            log.error("http_client request_interrupted request_id={} method=GET url={} reason={} impact=request_aborted", requestId, url, e.toString(), e);
            throw new HttpRequestException("GET request interrupted", e);
        } catch (IOException e) {
            log.error("http_client request_failed request_id={} method=GET url={} reason={} impact=network_error", requestId, url, e.toString(), e);
            throw new HttpRequestException("GET request failed", e);
        }
    }

    static String postJson(HttpClient client, Duration timeout, String url, String body) throws HttpRequestException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        String requestId = UUID.randomUUID().toString();
        long startNanos = System.nanoTime();
        try {
            log.debug("http_client request_started request_id={} method=POST url={} timeout_ms={} body_bytes={}",
                    requestId, url, timeout == null ? null : timeout.toMillis(), body == null ? 0 : body.length());
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            ensureSuccess(requestId, "POST", url, resp);
            log.debug("http_client request_completed request_id={} method=POST url={} status={} duration_ms={}",
                    requestId, url, resp.statusCode(), durationMillis(startNanos));
            // The status has already passed ensureSuccess here, so callers get the body text
            // without the status code.
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("http_client request_interrupted request_id={} method=POST url={} reason={} impact=request_aborted", requestId, url, e.toString(), e);
            throw new HttpRequestException("POST request interrupted", e);
        } catch (IOException e) {
            log.error("http_client request_failed request_id={} method=POST url={} reason={} impact=network_error", requestId, url, e.toString(), e);
            throw new HttpRequestException("POST request failed", e);
        }
    }

    private static long durationMillis(long startNanos) {
        // Integer division truncates, so 1,999,999 ns reports 1 ms, and the max keeps the result
        // from going below zero.
        return Math.max(0L, (System.nanoTime() - startNanos) / 1_000_000L);
    }

    private static void ensureSuccess(String requestId, String method, String url, HttpResponse<?> resp) throws HttpRequestException {
        // Only 200 through 299 pass, so 204 is accepted while a 304 redirect counts as a failure.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            log.error("http_client request_failed request_id={} method={} url={} status={} impact=http_error",
                    requestId, method, url, resp.statusCode());
            // The message takes the method from the request attached to the response and leaves
            // out the body, and the null cause means no underlying exception is chained.
            throw new HttpRequestException(resp.request().method() + " " + url + " failed: HTTP " + resp.statusCode(), null);
        }
    }
}
