/*
 * Implements the wallet's mint client by turning each call into an HTTP request against the mint's
 * API base, derived from the caller's URL and the configured prefix. Every public operation builds
 * its URL with normalizeApiBase and runs the request through execWithResilience. That method keeps
 * one circuit breaker per (mint URL, operation) pair in a static map shared by all instances, and
 * retries transient failures with backoff. Failures come back as RestClientException. ErrorMapper
 * reads the mint's JSON error body into a code, a reason and a suggestion, and fail() turns these
 * into a MintApiException.
 */
package xyz.lanlevio.wallet.core.api.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestActiveKeysets;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckMeltQuoteState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckMintQuoteState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestKeySetPublicKey;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMeltQuote;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMeltToken;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMintQuote;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMintToken;
import xyz.lanlevio.cashu.wallet.client.impl.RequestSwapToken;
import xyz.lanlevio.wallet.core.ClientConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.MintInfoCache;
import xyz.lanlevio.wallet.core.api.MintInvoiceNotPaidException;

/**
 * One instance wraps one RestTemplate, but all instances share the static breakers, so failures
 * against a mint seen by one instance can open the breaker for the others.
 */
@Slf4j
@AllArgsConstructor
public class CashuWalletMintApi implements MintApi {

    /**
     * Only info() uses this template directly; the other operations build request objects that run
     * their own HTTP execution.
     */
    @NonNull private final RestTemplate restTemplate;

    // Default guidance used when no more specific suggestion applies
    private static final String DEFAULT_SUGGESTION = "Check network connectivity, verify the mint URL and parameters, then retry";

    /**
     * Shared mapper for re-serializing responses into raw JSON strings and for parsing error
     * bodies in ErrorMapper.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Compared case-insensitively with the "code" field of a failed mint response; only mint()
     * checks it.
     */
    private static final String MINT_INVOICE_NOT_PAID_ERROR = "mint_invoice_not_paid_error";

    /**
     * Normalize a mint base URL so that it ends with the configured API prefix.
     * Trailing slashes are removed; the prefix is appended only if not already present.
     */
    @SuppressWarnings("CPD-START")
    static String normalizeApiBase(String mintUrl) {
        // A null URL fails fast with NullPointerException and a blank one with
        // IllegalArgumentException, before any breaker or request is touched; only quoteMint
        // catches these and converts them to MintApiException.
        Objects.requireNonNull(mintUrl, "mintUrl must not be null");
        String trimmed = mintUrl.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("mintUrl must not be blank");
        }
        // Strips every trailing slash so the prefix check below and the appended paths never
        // produce a double slash: "host//" becomes "host".
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String prefix = ClientConfig.apiPrefix();
        // Idempotent: a URL that already ends with the prefix is returned as is, so passing an
        // already normalized base does not append the prefix twice.
        if (trimmed.endsWith(prefix)) {
            return trimmed;
        }
        return trimmed + prefix;
    }
    @SuppressWarnings("CPD-END")

    private MintApiException fail(String what, String why, String suggestion, String mintUrl, Map<String, Object> ctx, Exception cause) {
        // Produces e.g. "Failed to swap tokens: mintUrl=X. HTTP client error: 503 Service
        // Unavailable. Suggestion: ...."; a null mintUrl is stored as an empty string.
        String msg = String.format("%s. %s. Suggestion: %s.", what, why, suggestion);
        return new MintApiException(msg, Objects.toString(mintUrl, ""), ctx, cause);
    }

    // --- Resilience layer (per mint + operation) ---
    private static final CircuitBreakerConfig DEFAULT_CB_CONFIG = CircuitBreakerConfig.custom()
            .failureRateThreshold(50.0f)
            .slidingWindowSize(20)
            .permittedNumberOfCallsInHalfOpenState(3)
            .waitDurationInOpenState(Duration.ofSeconds(10))
            .slowCallRateThreshold(100.0f)
            .slowCallDurationThreshold(Duration.ofSeconds(5))
            .ignoreException(t -> t instanceof HttpStatusCodeException h
                    && h.getStatusCode().is4xxClientError() && h.getStatusCode().value() != 429)
            .build();

    /**
     * Keyed by "mint-<url>#<op>". The CircuitBreakerConfig above opens a breaker when at least
     * half of the last 20 recorded calls fail. A breaker also opens when every recorded call took
     * over 5 seconds. It stays open for 10 seconds, then lets 3 trial calls through. 4xx responses
     * other than 429 are ignored, so client errors neither trip nor heal the breaker.
     */
    private static final ConcurrentHashMap<String, CircuitBreaker> BREAKERS = new ConcurrentHashMap<>();

    private static CircuitBreaker breakerFor(String mintUrl, String op) {
        // The raw, unnormalized mintUrl is part of the key, so "host" and "host/" get separate
        // breakers even though they reach the same API base.
        String name = "mint-" + mintUrl + "#" + op;
        // computeIfAbsent on a ConcurrentHashMap creates at most one breaker per name even when
        // threads race on the first call.
        return BREAKERS.computeIfAbsent(name, n -> CircuitBreaker.of(n, DEFAULT_CB_CONFIG));
    }

    /**
     * Decides only whether execWithResilience tries again; the breaker's own failure accounting is
     * set separately by the ignoreException rule in its config.
     */
    private static boolean isRetryable(RestClientException e) {
        if (e instanceof HttpStatusCodeException ex) {
            int code = ex.getStatusCode().value();
            // Any status of 500 or above counts, so a 501 is retried the same way as a 503.
            if (code >= 500) return true; // 5xx
            if (code == 429) return true; // too many requests
            return false; // others not retried
        }
        // For non-HTTP client exceptions, guess transient network problems via message heuristics
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        // Matches on lowercase substrings, so a message such as "I/O error: Connection refused" is
        // retried; a RestClientException with a null message is treated as an empty string and is
        // not retried.
        return msg.contains("connection") || msg.contains("timeout") || msg.contains("refused") || msg.contains("unavailable");
    }

    private static void sleepBackoff(long baseMillis, int attempt) {
        // Exponential in the attempt number. With base 200, the first retry waits 400 ms and the
        // second 800 ms, before jitter.
        long backoff = (long) (baseMillis * Math.pow(2, attempt));
        // Adds 0 to 49 ms of jitter so concurrent callers that fail together do not retry in
        // lockstep.
        long jitter = ThreadLocalRandom.current().nextLong(0, 50);
        // Caps the delay at 2 seconds; with three attempts the longest wait is 800 + 49 ms, so the
        // cap only matters if maxAttempts or the base grows.
        long delay = Math.min(2_000, backoff + jitter);
        // On interruption the flag is restored and the method returns without sleeping, so the
        // caller's loop moves on to the next attempt at once.
        try { Thread.sleep(delay); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /**
     * Runs the call through the breaker for (mintUrl, op), making at most 3 attempts. Only
     * retryable RestClientExceptions are retried. An open breaker is reported at once as
     * MintApiException and is never retried. Any other checked or runtime exception is wrapped in
     * RestClientException, so callers' RestClientException handlers map it too. Retries apply to
     * every operation that uses this method except mint, melt and swap, which are attempted once.
     */
    private <T> T execWithResilience(String mintUrl, String op, Callable<T> call) {
        // The breaker is looked up once per call and reused across retries; each attempt is
        // decorated separately, so each failed attempt is recorded in the breaker's window.
        CircuitBreaker breaker = breakerFor(mintUrl, op);
        int maxAttempts = 3;
        int attempt = 0;
        while (true) {
            try {
                // Returns on the first successful attempt.
                return CircuitBreaker.decorateCallable(breaker, call).call();
            } catch (CallNotPermittedException open) {
                String what = String.format("%s failed due to circuit open: mintUrl=%s", op, mintUrl);
                String why = "Circuit breaker is OPEN for this mint (recent failures)";
                throw fail(what, why, "Wait a few seconds and retry; if persistent, try a different mint", mintUrl, Map.of(), open);
            } catch (RestClientException rce) {
                // With maxAttempts 3, the first failure sets attempt to 1 and waits, the second
                // sets it to 2 and waits, and the third reaches 3 and rethrows. A non-retryable
                // error or a mint, melt or swap operation rethrows on the first failure.
                if (++attempt >= maxAttempts || !isRetryable(rce)
                        || List.of("mint", "melt", "swap").contains(op)) throw rce;
                // Backoff is computed from the already incremented attempt, so the first wait uses
                // attempt 1.
                sleepBackoff(200, attempt);
            } catch (Exception ex) {
                // Unexpected non-REST exceptions
                throw new RestClientException("Mint client execution failed", ex);
            }
        }
    }

    /**
     * Unchecked casts are needed because getForObject with Map.class returns a raw map of the
     * mint's JSON.
     */
    @SuppressWarnings({"unchecked", "CPD-START"})
    @Override
    public MintApi.MintInfo info(String mintUrl) {
        log.debug("Fetching mint info from: {}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            String infoUrl = apiBaseUrl + "/info";
            // The only operation that calls the RestTemplate directly, parsing the body into a
            // generic map instead of a typed response.
            Map<String, Object> response = execWithResilience(mintUrl, "info", () -> restTemplate.getForObject(infoUrl, Map.class));
            // A null body becomes a MintApiException with no cause, thrown outside the
            // RestClientException handler below.
            if (response == null) {
                throw new MintApiException("Mint info returned null response", mintUrl, Map.of(), null);
            }

            // Save raw mint info JSON to cache
            try {
                // Caches a re-serialization of the parsed map, not the original response bytes, so
                // field order and formatting may differ from what the mint sent.
                String raw = JSON.writeValueAsString(response);
                MintInfoCache.save(mintUrl, raw);
            } catch (Exception e) {
                // A cache failure is only logged; the caller still receives the parsed info.
                log.warn("Failed to save mint info cache for {}: {}", mintUrl, e.toString());
            }

            // Absent fields default to empty collections. The casts are unchecked, so a field with
            // another JSON type fails only when its elements are used.
            List<String> units = (List<String>) response.getOrDefault("units", List.of());
            Map<String, Object> keysets =
                (Map<String, Object>) response.getOrDefault("keysets", Map.of());
            List<String> mintMethods = (List<String>) response.getOrDefault("mint_methods", List.of());
            List<String> meltMethods = (List<String>) response.getOrDefault("melt_methods", List.of());
            return new MintApi.MintInfo(mintUrl, units, keysets, mintMethods, meltMethods);
        } catch (RestClientException e) {
            String what = String.format("Failed to fetch mint info: mintUrl=%s", mintUrl);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of(), e);
        }
    }
    @SuppressWarnings("CPD-END")

    @Override
    public MintApi.MintQuote quoteMint(String mintUrl, String unit, long amount) {
        log.debug("Requesting mint quote: mintUrl={}, unit={}, amount={}", mintUrl, unit, amount);
        try {
            // Validated first, so an amount outside int range fails before a URL is built or a
            // breaker is touched.
            int requestAmount = toMintRequestAmount(mintUrl, unit, amount);
            PostMintQuoteRequest request = new PostMintQuoteRequest(requestAmount, unit);
            String apiBaseUrl = normalizeApiBase(mintUrl);
            PostMintQuoteResponse response = execWithResilience(mintUrl, "quoteMint", () -> {
                RequestMintQuote requestMintQuote = new RequestMintQuote(apiBaseUrl, PaymentMethod.BOLT11, request);
                return (PostMintQuoteResponse) requestMintQuote.execute();
            });
            // Keeps the full response as JSON alongside the parsed fields; if serialization fails
            // the raw string is "{}", not null.
            String rawJson = serializeToJson(response);
            // The returned quote carries the amount the caller asked for; nothing is read from the
            // response except the quote id.
            long quotedAmount = amount;
            return new MintApi.MintQuote(response.getQuoteId(), quotedAmount, unit, rawJson);
        } catch (RestClientException e) {
            String what = String.format("Failed to request mint quote: mintUrl=%s, unit=%s, amount=%d", mintUrl, unit, amount);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("unit", unit, "amount", amount), e);
        } catch (Exception e) {
            String what = String.format("Unexpected error requesting mint quote: mintUrl=%s, unit=%s, amount=%d", mintUrl, unit, amount);
            String why = String.format("Unhandled exception: %s", e.getMessage());
            log.error("{} — {}", what, why, e);
            throw fail(what, why, "Check network connectivity, verify the mint URL and parameters, then retry", mintUrl, Map.of("unit", unit, "amount", amount), e);
        }
    }

    /**
     * Narrows the wallet's long amount to the int the request type takes. For example, 2147483647
     * passes, while 2147483648 throws ArithmeticException and is reported as MintApiException.
     * Negative values are not rejected here.
     */
    private int toMintRequestAmount(String mintUrl, String unit, long amount) {
        try {
            return Math.toIntExact(amount);
        } catch (ArithmeticException e) {
            String what = String.format("Invalid mint amount: mintUrl=%s, unit=%s, amount=%d", mintUrl, unit, amount);
            String why = "Amount exceeds maximum supported value (2,147,483,647 sats)";
            String suggestion = "Use a smaller amount or split the mint into multiple quotes";
            log.error("{} — {}", what, why, e);
            throw fail(what, why, suggestion, mintUrl, Map.of("unit", unit, "amount", amount), e);
        }
    }

    @Override
    public MintApi.MeltQuote quoteMelt(String mintUrl, String unit, long amount, String invoice) {
        log.debug("Requesting melt quote: mintUrl={}, unit={}, amount={}, invoice={}", mintUrl, unit, amount, invoice);
        try {
            // Only the invoice is sent; the unit and amount parameters are used for logging, the
            // result's unit and error context, not in the request.
            PostMeltQuoteRequest request = new PostMeltQuoteRequest(invoice);
            String apiBaseUrl = normalizeApiBase(mintUrl);
            PostMeltQuoteResponse response = execWithResilience(mintUrl, "quoteMelt", () -> {
                RequestMeltQuote requestMeltQuote = new RequestMeltQuote(apiBaseUrl, PaymentMethod.BOLT11, request);
                return (PostMeltQuoteResponse) requestMeltQuote.execute();
            });
            String rawJson = serializeToJson(response);
            // Unlike quoteMint, the amount and fee reserve come from the mint's response rather
            // than from the arguments.
            return new MintApi.MeltQuote(
                    response.getQuoteId(),
                    response.getAmount(),
                    unit,
                    response.getFeeReserve(),
                    rawJson);
        } catch (RestClientException e) {
            String what = String.format("Failed to request melt quote: mintUrl=%s, unit=%s, invoice=%s", mintUrl, unit, invoice);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("unit", unit, "invoice", invoice), e);
        }
    }

    @Override
    public GetActiveKeySetsResponse activeKeysets(String mintUrl) {
        log.debug("Fetching active keysets from: {}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // The typed response is returned unchanged; only transport errors are mapped.
            return execWithResilience(mintUrl, "activeKeysets", () -> {
                RequestActiveKeysets request = new RequestActiveKeysets(apiBaseUrl);
                return (GetActiveKeySetsResponse) request.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to fetch active keysets: mintUrl=%s", mintUrl);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of(), e);
        }
    }

    @Override
    public GetKeySetsResponse keyset(String mintUrl, String keysetId) {
        log.debug("Fetching keyset: mintUrl={}, keysetId={}", mintUrl, keysetId);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // The keyset id goes into the request object and into the error context for diagnosis.
            return execWithResilience(mintUrl, "keyset", () -> {
                RequestKeySetPublicKey request = new RequestKeySetPublicKey(apiBaseUrl, keysetId);
                return (GetKeySetsResponse) request.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to fetch keyset: mintUrl=%s, keysetId=%s", mintUrl, keysetId);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("keysetId", keysetId), e);
        }
    }

    @Override
    public PostMintResponse mint(String mintUrl, String quoteId, String unit, PostMintRequest<?> request) {
        log.debug("Minting tokens: mintUrl={}, quoteId={}, unit={}", mintUrl, quoteId, unit);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // Runs through the breaker but is never retried, since "mint" is in
            // execWithResilience's no-retry list.
            return execWithResilience(mintUrl, "mint", () -> {
                RequestMintToken<?> requestMintToken = new RequestMintToken<>(apiBaseUrl, PaymentMethod.BOLT11, request);
                return (PostMintResponse) requestMintToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to mint tokens: mintUrl=%s, quoteId=%s, unit=%s", mintUrl, quoteId, unit);
            ErrorMapper.Details details = ErrorMapper.from(e);
            // An unpaid invoice is an expected state while polling, so it gets its own exception
            // type and a warn-level log instead of the generic MintApiException.
            if (details.code != null
                    && details.code.equalsIgnoreCase(MINT_INVOICE_NOT_PAID_ERROR)) {
                log.warn("{} — {}", what, details.message);
                // The quote id and unit travel with the exception so the caller can retry this
                // quote after payment.
                throw new MintInvoiceNotPaidException(mintUrl, quoteId, unit, details.message, e);
            }
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("quoteId", quoteId, "unit", unit), e);
        }
    }

    @Override
    public boolean mintQuotePaid(String mintUrl, String unit, String quoteId) {
        log.debug("Checking mint quote paid: mintUrl={}, unit={}, quoteId={}", mintUrl, unit, quoteId);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            PostMintQuoteResponse response = execWithResilience(mintUrl, "mintQuotePaid", () -> {
                // The payment method here is the literal "bolt11", while the other operations pass
                // PaymentMethod.BOLT11.
                RequestCheckMintQuoteState request = new RequestCheckMintQuoteState(apiBaseUrl, quoteId, "bolt11");
                return (PostMintQuoteResponse) request.execute();
            });
            // Returns the response's paid flag. A transport failure raises MintApiException
            // instead of returning false, so callers can tell "not paid" apart from "could not
            // check".
            return response.isPaid();
        } catch (RestClientException e) {
            String what = String.format("Failed to check mint quote state: mintUrl=%s, unit=%s, quoteId=%s", mintUrl, unit, quoteId);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("unit", unit, "quoteId", quoteId), e);
        }
    }

    @Override
    public PostMeltResponse melt(String mintUrl, String quoteId, String unit, PostMeltRequest<?> request) {
        log.debug("Melting tokens: mintUrl={}, quoteId={}, unit={}", mintUrl, quoteId, unit);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // Attempted once like mint and swap, so a transient error goes straight to the caller
            // instead of being retried inside this client.
            return execWithResilience(mintUrl, "melt", () -> {
                RequestMeltToken<?> requestMeltToken = new RequestMeltToken<>(apiBaseUrl, PaymentMethod.BOLT11, request);
                return (PostMeltResponse) requestMeltToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to melt tokens: mintUrl=%s, quoteId=%s, unit=%s", mintUrl, quoteId, unit);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("quoteId", quoteId, "unit", unit), e);
        }
    }

    @Override
    public boolean meltQuotePaid(String mintUrl, String unit, String quoteId) {
        log.debug("Checking melt quote paid: mintUrl={}, unit={}, quoteId={}", mintUrl, unit, quoteId);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // The breaker for this operation is separate from the one for quoteMelt, so failures
            // in polling do not block new quotes and the reverse.
            PostMeltQuoteResponse response = execWithResilience(mintUrl, "meltQuotePaid", () -> {
                RequestCheckMeltQuoteState request = new RequestCheckMeltQuoteState(apiBaseUrl, quoteId, "bolt11");
                return (PostMeltQuoteResponse) request.execute();
            });
            return response.isPaid();
        } catch (RestClientException e) {
            String what = String.format("Failed to check melt quote state: mintUrl=%s, unit=%s, quoteId=%s", mintUrl, unit, quoteId);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of("unit", unit, "quoteId", quoteId), e);
        }
    }

    @Override
    public PostSwapResponse swap(String mintUrl, PostSwapRequest<?> request) {
        log.debug("Swapping tokens: mintUrl={}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // Single attempt; the request is passed through unchanged.
            return execWithResilience(mintUrl, "swap", () -> {
                RequestSwapToken<?> requestSwapToken = new RequestSwapToken<>(apiBaseUrl, request);
                return (PostSwapResponse) requestSwapToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to swap tokens: mintUrl=%s", mintUrl);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of(), e);
        }
    }

    @Override
    public PostCheckStateResponse check(String mintUrl, PostCheckStateRequest request) {
        log.debug("Checking proof states: mintUrl={}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // Unlike mint, melt and swap, this call is retried on transient failures.
            return execWithResilience(mintUrl, "check", () -> {
                RequestCheckState requestCheckState = new RequestCheckState(apiBaseUrl, request);
                return (PostCheckStateResponse) requestCheckState.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to check proof states: mintUrl=%s", mintUrl);
            ErrorMapper.Details details = ErrorMapper.from(e);
            log.error("{} — {}", what, details.message, e);
            throw fail(what, details.message, details.suggestion, mintUrl, Map.of(), e);
        }
    }

    /**
     * Failures are swallowed and "{}" is returned, so the raw JSON stored in quotes is never null.
     */
    private String serializeToJson(Object object) {
        try {
            return JSON.writeValueAsString(object);
        } catch (Exception e) {
            log.warn("Failed to serialize response to JSON: {}", e.getMessage());
            return "{}";
        }
    }

    // --- Error mapping helpers ---
    static final class ErrorMapper {
        /**
         * JSON field names read from a mint's error body.
         */
        static final String CODE = "code";
        static final String ERROR = "error";
        static final String MESSAGE = "message";
        static final String DETAIL  = "detail";
        static final String REASON  = "reason";

        /**
         * The message field holds the whole formatted reason line built in from(), not only the
         * mint's own text.
         */
        static class Details {
            /**
             * Holds the mint's "code" field as text when present and not blank; mint() compares it
             * against the unpaid-invoice code.
             */
            final String code;       // mint-specific or null
            final String message;    // human-readable
            final String suggestion; // actionable guidance
            Details(String code, String message, String suggestion) {
                this.code = code; this.message = message; this.suggestion = suggestion;
            }
        }

        /**
         * For HTTP errors the status becomes e.g. "400 Bad Request" and the body is parsed; for
         * other client errors the exception message is the status and there is no body.
         */
        static Details from(RestClientException e) {
            String body = null; String status = e.getMessage();
            if (e instanceof HttpStatusCodeException ex) {
                body = ex.getResponseBodyAsString();
                status = ex.getStatusCode().value() + " " + ex.getStatusText();
            }
            String code = null; String message = null;
            if (body != null && !body.isBlank()) {
                try {
                    // A body that is valid JSON but not an object, such as an array, has none of
                    // the fields, so code and message stay null.
                    JsonNode node = JSON.readTree(body);
                    if (node.hasNonNull(CODE)) code = safeText(node.get(CODE).asText());
                    if (node.hasNonNull(ERROR)) message = safeText(node.get(ERROR).asText());
                    // The reason text is taken from the first non-blank field in the order error,
                    // message, detail, reason. For example, a blank "error" with a "detail" of "x"
                    // gives "x".
                    if (message == null && node.hasNonNull(MESSAGE)) message = safeText(node.get(MESSAGE).asText());
                    if (message == null && node.hasNonNull(DETAIL)) message = safeText(node.get(DETAIL).asText());
                    if (message == null && node.hasNonNull(REASON)) message = safeText(node.get(REASON).asText());
                } catch (Exception ignore) { /* non-JSON body */ }
            }

            // The suggestion depends only on the code, so a message without a code always gets the
            // default guidance.
            String suggestion = suggestionFor(code);
            String why;
            if (code != null) {
                // For example, status "400 Bad Request", code "QUOTE_EXPIRED" and detail "x" give
                // "HTTP client error: 400 Bad Request (mint_error_code=QUOTE_EXPIRED, reason=x)".
                why = String.format("HTTP client error: %s (mint_error_code=%s%s)", status, code, message != null ? ", reason=" + message : "");
            } else {
                // Without a code, any parsed reason text is dropped and only the status appears.
                why = String.format("HTTP client error: %s", status);
            }
            return new Details(code, why, suggestion);
        }

        static String suggestionFor(String code) {
            if (code == null) return DEFAULT_SUGGESTION;
            // Trimming and upper-casing let " quote_expired " match the same case as
            // "QUOTE_EXPIRED".
            String c = code.trim().toUpperCase();
            return switch (c) {
                case "QUOTE_EXPIRED" -> "Request a new quote and complete the payment within 5 minutes, then retry the operation";
                case "LIGHTNING_FAILURE", "PAYMENT_FAILED" ->
                        "Wait a moment and retry; if it persists, verify the invoice and try a different mint or contact the operator";
                case "INVALID_CHANGE" ->
                        "Do not proceed with spending; retry later and contact the mint operator to report the issue";
                case "UNAUTHORIZED", "AUTH_FAILED" ->
                        "Check your authentication or access credentials for the mint and retry";
                // Unknown codes, including numeric ones read as text, fall back to the default
                // guidance.
                default -> DEFAULT_SUGGESTION;
            };
        }

        private static String safeText(String s) {
            // Maps blank strings to null so the fallback order in from() moves on to the next
            // field instead of stopping at an empty value.
            return (s == null || s.isBlank()) ? null : s;
        }
    }
}
