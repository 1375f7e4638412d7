package xyz.lanlevio.cashu.wallet.client;

import java.net.URI;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.wallet.core.api.adapter.RestTemplateConfig;

/**
 * Base of the mint client requests: one JSON call to {@code baseUrl + path}, read into the
 * response type.
 *
 * <p>The base URL already carries the API version (e.g. {@code http://mint/v1}). HTTP errors
 * surface as Spring's {@code HttpStatusCodeException}, carrying the mint's error body, and
 * transport errors as {@code ResourceAccessException}, so callers can tell them apart.</p>
 *
 * @param <R> the response entity
 * @param <Q> the request entity sent as the body, {@link Void} for calls without one
 */
@Slf4j
@Getter
public abstract class AbstractRequestBase<R, Q> {

    private final String baseUrl;
    private final String path;
    private final String method;
    private final Q payload;
    private final Class<R> responseType;

    /**
     * payload may be null for calls without a body.
     */
    protected AbstractRequestBase(@NonNull String baseUrl, @NonNull String path, @NonNull String method,
                                  Q payload, @NonNull Class<R> responseType) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.method = method;
        this.payload = payload;
        this.responseType = responseType;
    }

    /**
     * The full address of the call.
     */
    public URI getUri() {
        // Plain concatenation, so path must begin with '/' and baseUrl must not end with one.
        // URI.create throws IllegalArgumentException on illegal characters, which is why
        // subclasses encode their path segments.
        return URI.create(baseUrl + path);
    }

    /**
     * Sends the request and returns the mint's answer, or null for an empty body.
     *
     * @throws RestClientException when the mint answers with an error status or cannot be reached
     */
    public R execute() {
        URI uri = getUri();
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        // Content-Type is sent only with a body; body-less GETs carry just Accept.
        if (payload != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        log.debug("mint_request method={} uri={}", method, uri);
        // All requests share one client. getBody is null when the mint answers with an empty body.
        return HttpHolder.REST_TEMPLATE
                .exchange(uri, HttpMethod.valueOf(method), new HttpEntity<>(payload, headers), responseType)
                .getBody();
    }

    /**
     * One client for every request, built on first use with the default mint timeouts. Its
     * default error handler keeps the error body in the exception it throws.
     */
    private static final class HttpHolder {
        /**
         * The holder class defers building the client until the first execute. RestTemplate is
         * thread-safe once built, so one instance serves every request.
         */
        private static final RestTemplate REST_TEMPLATE = create();

        private static RestTemplate create() {
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            requestFactory.setConnectTimeout(RestTemplateConfig.DEFAULT_CONNECT_TIMEOUT);
            requestFactory.setReadTimeout(RestTemplateConfig.DEFAULT_READ_TIMEOUT);
            return new RestTemplate(requestFactory);
        }
    }
}
