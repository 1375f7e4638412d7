/*
 * Carries a failed mint request's message, URL, request parameters, HTTP status and optional
 * protocol error code as an unchecked exception. Each shorter constructor delegates to the next
 * longer one, filling in a status of -1 and an empty error code, so every path ends in the
 * six-argument constructor.
 */
package xyz.lanlevio.wallet.core.api;

import java.util.Map;
import java.util.OptionalInt;

public class MintApiException extends RuntimeException {
    private final String url;
    private final Map<String, Object> params;
    /**
     * Set to -1 by the four-argument constructor, which takes no status.
     */
    private final int httpStatusCode;
    /**
     * Cashu-protocol error code, or {@code null} when none was given.
     */
    private final Integer mintErrorCode;

    public MintApiException(final String message,
                             final String url,
                             final Map<String, Object> params,
                             final Throwable cause) {
        this(message, url, params, cause, -1);
    }

    public MintApiException(final String message,
                             final String url,
                             final Map<String, Object> params,
                             final Throwable cause,
                             final int httpStatusCode) {
        this(message, url, params, cause, httpStatusCode, OptionalInt.empty());
    }

    public MintApiException(final String message,
                             final String url,
                             final Map<String, Object> params,
                             final Throwable cause,
                             final int httpStatusCode,
                             final OptionalInt mintErrorCode) {
        super(message, cause);
        this.url = url;
        // The map is kept by reference, so later changes by the caller show through getParams.
        this.params = params;
        this.httpStatusCode = httpStatusCode;
        // A null OptionalInt throws NullPointerException here; an empty one is stored as null and
        // rebuilt by getMintErrorCode.
        this.mintErrorCode = mintErrorCode.isPresent() ? mintErrorCode.getAsInt() : null;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public OptionalInt getMintErrorCode() {
        return mintErrorCode == null ? OptionalInt.empty() : OptionalInt.of(mintErrorCode);
    }
}
