/*
 * Routes every Cashu mint REST call the wallet makes (info, quotes, keysets, mint, melt, swap,
 * state checks and restore) through one retry and circuit-breaker path and one error shape. Each
 * public method first turns the mint URL into its API base with normalizeApiBase and then runs the
 * request through execWithResilience. On a RestClientException, most methods pass the body that
 * ErrorMapper parsed to fail, which builds a MintApiException. Breakers sit in a static map keyed
 * by mint URL and operation, so every instance shares their state. Mint, melt and swap get exactly
 * one attempt, while the other operations may run up to three times.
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
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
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
import xyz.lanlevio.cashu.entities.rest.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.PostRestoreResponse;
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
import xyz.lanlevio.cashu.wallet.client.impl.RequestRestore;
import xyz.lanlevio.cashu.wallet.client.impl.RequestSwapToken;
import xyz.lanlevio.wallet.core.ClientConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.MintInfoCache;
import xyz.lanlevio.wallet.core.api.MintInvoiceNotPaidException;

/**
 * Default MintApi implementation backed by xyz.lanlevio :: wallet-client.
 */
@Slf4j
@RequiredArgsConstructor
public class CashuWalletMintApi implements MintApi {

    /**
     * Lombok makes the generated constructor reject a null template. Only info and
     * quoteVoucherMint call it directly; the other operations build library request objects from
     * the API base URL alone.
     */
    @NonNull
    private final RestTemplate restTemplate;

    /**
     * Fallback hint for a failure that has no mint error code, or whose code
     * ErrorMapper.suggestionFor does not list; fail also uses it for unexpected exceptions.
     */
    private static final String DEFAULT_SUGGESTION = "Check network connectivity, verify the mint URL and parameters, then retry";
    /**
     * Single shared mapper. It serializes responses into the raw JSON kept on quotes and in the
     * info cache, and ErrorMapper uses it to parse error bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    // Cashu mint error codes (as returned by mint in body.code)
    private static final String MINT_INVOICE_NOT_PAID_ERROR = "mint_invoice_not_paid_error";

    // The mint may already have processed these when a call fails, so they are not retried.
    private static final Set<String> ATTEMPTED_ONCE = Set.of("mint", "melt", "swap");

    // Circuit breaker configuration (per mint and operation)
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
     * Holds one breaker per name of the form mint-<url>#<op>. Each breaker is created on first use
     * and kept for the life of the class. Under DEFAULT_CB_CONFIG a breaker opens when half of its
     * 20-call window fails, or when all of those calls run past 5 s. It then rejects calls for 10
     * s and lets 3 trial calls through. A 4xx other than 429 is ignored, so a mint that refuses
     * bad parameters does not trip it.
     */
    private static final ConcurrentHashMap<String, CircuitBreaker> BREAKERS = new ConcurrentHashMap<>();

    /**
     * Trims whitespace, strips every trailing slash, then appends ClientConfig.apiPrefix() unless
     * the URL already ends with it. With prefix P, 'host/' becomes 'hostP' and 'hostP//' stays
     * 'hostP', so callers may pass the base with or without the prefix. Null or blank input is
     * rejected before any request is made.
     */
    static String normalizeApiBase(String mintUrl) {
        Objects.requireNonNull(mintUrl, "mintUrl must not be null");
        String trimmed = mintUrl.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("mintUrl must not be blank");
        }
        // A loop rather than a single check, so that 'hostP//' loses both slashes before the
        // prefix test; otherwise the test would miss and the prefix would be appended a second
        // time.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String prefix = ClientConfig.apiPrefix();
        if (trimmed.endsWith(prefix)) {
            return trimmed;
        }
        return trimmed + prefix;
    }

    /**
     * Builds the exception but does not throw it; callers throw the result. The message reads
     * 'what. why. Suggestion: s.'. The error body is parsed again here to recover the mint code,
     * which is kept only when it is 1 to 9 digits. A body code of 11001 gives
     * OptionalInt.of(11001), while a text code such as QUOTE_EXPIRED gives an empty OptionalInt,
     * and parseInt can never overflow.
     */
    private MintApiException fail(String what, String why, String suggestion, String mintUrl, Map<String, Object> ctx, Exception cause) {
        String msg = String.format("%s. %s. Suggestion: %s.", what, why, suggestion);
        // Carry the HTTP status and the mint's numeric error code, so callers can tell a refusal
        // from an unknown outcome.
        String code = cause instanceof RestClientException rce ? ErrorMapper.from(rce).code : null;
        // The status is -1 when the cause carries no HTTP status, for example a connection error
        // or a wrapped non-REST exception.
        int status = cause instanceof HttpStatusCodeException http ? http.getStatusCode().value() : -1;
        return new MintApiException(msg, Objects.toString(mintUrl, ""), ctx, cause, status,
                code != null && code.matches("\\d{1,9}") ? java.util.OptionalInt.of(Integer.parseInt(code)) : java.util.OptionalInt.empty());
    }

    /**
     * Read on every call, so setting the system property while running switches new calls to the
     * retry-only path. Either source must equal 'true' ignoring case; any other value leaves
     * breakers on.
     */
    private static boolean isCircuitBreakerDisabled() {
        return "true".equalsIgnoreCase(System.getenv("CASHU_CIRCUIT_BREAKER_DISABLED"))
                || "true".equalsIgnoreCase(System.getProperty("cashu.circuitBreaker.disabled"));
    }

    /**
     * Keys on the mint URL exactly as the caller passes it, not the normalized base, so 'host' and
     * 'host/' get separate breakers. computeIfAbsent on a ConcurrentHashMap creates at most one
     * breaker per name even under concurrent first use.
     */
    private static CircuitBreaker breakerFor(String mintUrl, String op) {
        String name = "mint-" + mintUrl + "#" + op;
        return BREAKERS.computeIfAbsent(name, n -> CircuitBreaker.of(n, DEFAULT_CB_CONFIG));
    }

    /**
     * Decides whether a failed attempt may be repeated. 5xx and 429 may be repeated; any other
     * HTTP status may not.
     */
    private static boolean isRetryable(RestClientException e) {
        if (e instanceof HttpStatusCodeException ex) {
            int code = ex.getStatusCode().value();
            if (code >= 500) return true; // 5xx transient
            if (code == 429) return true; // rate limited
            return false;
        }
        // For non-HTTP errors, retry only when the message looks like a connection problem
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        // Failures without a status are judged by their lower-cased message, so 'I/O error:
        // Connection refused' is retried. A null message becomes empty and is never retried.
        return msg.contains("connection") || msg.contains("timeout") || msg.contains("refused") || msg.contains("unavailable");
    }

    /**
     * Computes base times 2^attempt plus 0 to 49 ms of jitter, capped at 2000 ms. With base 200,
     * attempt 1 waits 400 to 449 ms and attempt 2 waits 800 to 849 ms.
     */
    private static void sleepBackoff(long baseMillis, int attempt) {
        long backoff = (long) (baseMillis * Math.pow(2, attempt));
        long jitter = ThreadLocalRandom.current().nextLong(0, 50);
        long delay = Math.min(2000, backoff + jitter);
        // An interrupt ends the wait early and sets the flag again, so the next attempt still runs
        // but the caller can see the interrupt afterwards.
        try { Thread.sleep(delay); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /**
     * Every mint call funnels through here: at most 3 attempts, retried only for failures that
     * isRetryable accepts; mint, melt and swap are attempted once. A CallNotPermittedException is
     * turned straight into a MintApiException and never retried. Any checked or non-REST
     * exception is wrapped in a RestClientException, so callers only have to catch one type.
     */
    private <T> T execWithResilience(String mintUrl, String op, Callable<T> call) {
        // Checked first, so a disabled breaker is neither looked up nor created.
        if (isCircuitBreakerDisabled()) {
            return execWithRetryOnly(mintUrl, op, call);
        }
        CircuitBreaker breaker = breakerFor(mintUrl, op);
        // Counts calls, not retries. The first failure sets attempt to 1, so a call runs at most
        // three times, with a wait after the first and after the second failure.
        int maxAttempts = 3;
        int attempt = 0;
        while (true) {
            try {
                // Each attempt is decorated anew and recorded in the breaker's window, so one
                // operation that fails three times counts as three failures.
                return CircuitBreaker.decorateCallable(breaker, call).call();
            } catch (CallNotPermittedException open) {
                String what = String.format("%s failed due to circuit open: mintUrl=%s", op, mintUrl);
                String why = "Circuit breaker is OPEN for this mint (recent failures)";
                throw fail(what, why, "Wait a few seconds and retry; if persistent, try a different mint", mintUrl, Map.of(), open);
            } catch (RestClientException rce) {
                attempt++;
                // All three conditions must hold to retry. A 503 from keyset waits and tries
                // again; the same 503 from swap is rethrown at once.
                if (attempt < maxAttempts && isRetryable(rce) && !ATTEMPTED_ONCE.contains(op)) {
                    sleepBackoff(200, attempt);
                    continue;
                }
                // Rethrown unchanged so the public method's handler can read the status and body.
                throw rce;
            } catch (Exception ex) {
                // Checked exceptions and non-REST runtime exceptions become a RestClientException
                // with the original as cause, and they are never retried.
                throw new RestClientException("Mint client execution failed", ex);
            }
        }
    }

    /**
     * Uses the same attempt count, retry test and backoff as execWithResilience, but without a
     * breaker; it runs only when breakers are disabled.
     */
    private <T> T execWithRetryOnly(String mintUrl, String op, Callable<T> call) {
        int maxAttempts = 3;
        int attempt = 0;
        while (true) {
            try {
                return call.call();
            } catch (RestClientException rce) {
                attempt++;
                if (attempt < maxAttempts && isRetryable(rce) && !ATTEMPTED_ONCE.contains(op)) {
                    sleepBackoff(200, attempt);
                    continue;
                }
                throw rce;
            } catch (Exception ex) {
                throw new RestClientException("Mint client execution failed", ex);
            }
        }
    }

    /**
     * Reads /info as a raw map, caches its JSON under the caller's mint URL, then picks out units,
     * keysets and payment methods. A missing field becomes an empty collection rather than an
     * error.
     */
    @Override
    public MintInfo info(String mintUrl) {
        log.debug("Fetching mint info from: {}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            String infoUrl = apiBaseUrl + "/info";
            Map<String, Object> response = execWithResilience(mintUrl, "info", () ->
                    restTemplate.getForObject(infoUrl, Map.class));

            if (response == null) {
                // getForObject yields null for an empty body; this is reported as a failure
                // instead of returning an empty MintInfo.
                throw new MintApiException("Mint info returned null response", mintUrl, Map.of(), null);
            }

            // Save raw mint info JSON to local cache synchronously (best-effort)
            try {
                // The cache is written before the fields are read, and any failure here, including
                // serialization, is only logged, so caching cannot fail the info call.
                MintInfoCache.save(mintUrl, JSON.writeValueAsString(response));
            } catch (Exception e) {
                log.warn("Failed to save mint info cache for {}: {}", mintUrl, e.toString());
            }

            // Extract basic mint info (best-effort, missing fields default to empty).
            List<String> units = (List<String>) response.getOrDefault("units", List.of());
            Map<String, Object> keysets = (Map<String, Object>) response.getOrDefault("keysets", Map.of());
            List<String> mintMethods = (List<String>) response.getOrDefault("mint_methods", List.of());
            List<String> meltMethods = (List<String>) response.getOrDefault("melt_methods", List.of());

            return new MintInfo(mintUrl, units, keysets, mintMethods, meltMethods);

        } catch (RestClientException e) {
            String what = String.format("Failed to fetch mint info: mintUrl=%s", mintUrl);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of(), e);
        }
    }

    /**
     * Requests a BOLT11 mint quote. The amount is narrowed to int before the network call. The
     * result carries the mint's quote id, the caller's original long amount and the full response
     * as JSON.
     */
    @Override
    public MintQuote quoteMint(String mintUrl, String unit, long amount) {
        log.debug("Requesting mint quote: mintUrl={}, unit={}, amount={}", mintUrl, unit, amount);

        try {
            // Amounts above Integer.MAX_VALUE fail here, before the mint is contacted.
            int requestAmount = toMintRequestAmount(mintUrl, unit, amount);

            PostMintQuoteRequest request = new PostMintQuoteRequest(requestAmount, unit);
            String apiBaseUrl = normalizeApiBase(mintUrl);

            // The request body is built once outside the lambda, so each retry resends the same
            // body; only the client wrapper is rebuilt per attempt.
            PostMintQuoteResponse response = execWithResilience(mintUrl, "quoteMint", () -> {
                RequestMintQuote requestMintQuote = new RequestMintQuote(
                        apiBaseUrl,
                        PaymentMethod.BOLT11,
                        request
                );
                return requestMintQuote.execute();
            });

            // Serialize response to JSON for storage/transport
            String rawJson = serializeToJson(response);

            // rawJson is never null, since serializeToJson falls back to '{}'.
            return new MintQuote(
                    response.getQuoteId(),
                    amount,
                    unit,
                    rawJson
            );

        } catch (RestClientException e) {
            String what = String.format("Failed to request mint quote: mintUrl=%s, unit=%s, amount=%d", mintUrl, unit, amount);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("unit", unit, "amount", amount), e);
        } catch (Exception e) {
            // Reached for failures that do not arrive as a RestClientException; the exception
            // message becomes the reason and the default hint is used.
            String what = String.format("Unexpected error requesting mint quote: mintUrl=%s, unit=%s, amount=%d", mintUrl, unit, amount);
            String why = String.format("Unhandled exception: %s", e.getMessage());
            log.error("{} — {}", what, why, e);
            throw fail(what, why, DEFAULT_SUGGESTION, mintUrl, Map.of("unit", unit, "amount", amount), e);
        }
    }

    /**
     * Math.toIntExact throws for anything outside the int range, such as 3,000,000,000. Zero and
     * negative values inside the range pass through unchanged, and the mint judges them.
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

    /**
     * Posts straight to the voucher quote path under the API base using the shared RestTemplate
     * instead of a library request class. The body has the same amount-and-unit shape as a normal
     * mint quote.
     */
    @Override
    public MintQuote quoteVoucherMint(String mintUrl, String unit, long faceValue) {
        log.debug("Requesting voucher mint quote: mintUrl={}, unit={}, faceValue={}", mintUrl, unit, faceValue);

        try {
            int requestAmount = toMintRequestAmount(mintUrl, unit, faceValue);
            // The faceValue represents the voucher's intrinsic value
            PostMintQuoteRequest request = new PostMintQuoteRequest(requestAmount, unit);
            String apiBaseUrl = normalizeApiBase(mintUrl);

            // Direct REST call to the mint's voucher quote endpoint
            String voucherQuoteUrl = apiBaseUrl + "/mint/quote/voucher/bolt11";
            // Each call runs as its own quoteVoucherMint operation, so it has a breaker separate
            // from quoteMint and follows the normal retry rules.
            PostMintQuoteResponse response = execWithResilience(mintUrl, "quoteVoucherMint",
                    () -> restTemplate.postForObject(voucherQuoteUrl, request, PostMintQuoteResponse.class));

            // postForObject yields null for an empty body. This is reported with unit and face
            // value as context, rather than failing later on getQuoteId.
            if (response == null) {
                throw new MintApiException("Null response from voucher mint quote - check if the mint supports voucher quotes",
                        mintUrl, Map.of("unit", unit, "faceValue", faceValue), null);
            }

            String rawJson = serializeToJson(response);

            return new MintQuote(
                    response.getQuoteId(),
                    faceValue,  // The quoted amount is the voucher's face value
                    unit,
                    rawJson
            );

        } catch (RestClientException e) {
            String what = String.format("Failed to request voucher mint quote: mintUrl=%s, unit=%s, faceValue=%d", mintUrl, unit, faceValue);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("unit", unit, "faceValue", faceValue), e);
        } catch (Exception e) {
            String what = String.format("Unexpected error requesting voucher mint quote: mintUrl=%s, unit=%s, faceValue=%d", mintUrl, unit, faceValue);
            String why = String.format("Unhandled exception: %s", e.getMessage());
            log.error("{} — {}", what, why, e);
            throw fail(what, why, DEFAULT_SUGGESTION, mintUrl, Map.of("unit", unit, "faceValue", faceValue), e);
        }
    }

    /**
     * Sends only the invoice to the mint. The amount argument is used just for logging; the unit
     * argument labels the result. The quote's amount and fee reserve both come from the mint's
     * response.
     */
    @Override
    public MeltQuote quoteMelt(String mintUrl, String unit, long amount, String invoice) {
        log.debug("Requesting melt quote: mintUrl={}, unit={}, amount={}, invoice={}", mintUrl, unit, amount, invoice);

        try {
            // The melt quote request only takes the invoice (bolt11);
            // the amount is taken from the mint's response
            PostMeltQuoteRequest request = new PostMeltQuoteRequest(invoice);
            String apiBaseUrl = normalizeApiBase(mintUrl);

            // Not in ATTEMPTED_ONCE, so a transient failure while quoting a melt is retried up to
            // three attempts.
            PostMeltQuoteResponse response = execWithResilience(mintUrl, "quoteMelt", () -> {
                RequestMeltQuote requestMeltQuote = new RequestMeltQuote(
                        apiBaseUrl,
                        PaymentMethod.BOLT11,
                        request
                );
                return requestMeltQuote.execute();
            });

            // Serialize response to JSON for storage
            String rawJson = serializeToJson(response);

            return new MeltQuote(
                    response.getQuoteId(),
                    response.getAmount(),  // Use server-provided amount
                    unit,
                    response.getFeeReserve(),
                    rawJson
            );

        } catch (RestClientException e) {
            String what = String.format("Failed to request melt quote: mintUrl=%s, unit=%s, invoice=%s", mintUrl, unit, invoice);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("unit", unit, "invoice", invoice), e);
        }
    }

    /**
     * Returns the library response as is, with no caching or checking in this class.
     */
    @Override
    public GetActiveKeySetsResponse activeKeysets(String mintUrl) {
        log.debug("Fetching active keysets from: {}", mintUrl);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "activeKeysets", () -> {
                RequestActiveKeysets request = new RequestActiveKeysets(apiBaseUrl);
                return request.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to fetch active keysets: mintUrl=%s", mintUrl);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of(), e);
        }
    }

    /**
     * Fetches the public keys of one keyset by id; any error carries the id as context.
     */
    @Override
    public GetKeySetsResponse keyset(String mintUrl, String keysetId) {
        log.debug("Fetching keyset: mintUrl={}, keysetId={}", mintUrl, keysetId);
        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "keyset", () -> {
                RequestKeySetPublicKey request = new RequestKeySetPublicKey(apiBaseUrl, keysetId);
                return request.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to fetch keyset: mintUrl=%s, keysetId=%s", mintUrl, keysetId);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("keysetId", keysetId), e);
        }
    }

    /**
     * Runs once, since 'mint' is in ATTEMPTED_ONCE. quoteId and unit are not passed to the request
     * here; they only label logs, errors and the not-paid exception.
     */
    @Override
    public PostMintResponse mint(String mintUrl, String quoteId, String unit, PostMintRequest<?> request) {
        log.debug("Minting tokens: mintUrl={}, quoteId={}, unit={}", mintUrl, quoteId, unit);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "mint", () -> {
                RequestMintToken<?> requestMintToken = new RequestMintToken<>(
                        apiBaseUrl,
                        PaymentMethod.BOLT11,
                        request
                );
                return requestMintToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to mint tokens: mintUrl=%s, quoteId=%s, unit=%s", mintUrl, quoteId, unit);
            ErrorMapper.Details d = ErrorMapper.from(e);
            // The mint's not-paid code, compared ignoring case, becomes
            // MintInvoiceNotPaidException, logged as a warning without a stack trace. This lets
            // callers tell an unpaid quote apart from other failures.
            if (d.code != null && d.code.equalsIgnoreCase(MINT_INVOICE_NOT_PAID_ERROR)) {
                log.warn("{} — {}", what, d.message);
                throw new MintInvoiceNotPaidException(mintUrl, quoteId, unit, d.message, e);
            }
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("quoteId", quoteId, "unit", unit), e);
        }
    }

    /**
     * Queries the quote's state and answers true only when a response came back and reports paid.
     */
    @Override
    public boolean mintQuotePaid(String mintUrl, String unit, String quoteId) {
        log.debug("Checking mint quote paid: mintUrl={}, unit={}, quoteId={}", mintUrl, unit, quoteId);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            PostMintQuoteResponse response = execWithResilience(mintUrl, "mintQuotePaid", () -> {
                try {
                    RequestCheckMintQuoteState request = new RequestCheckMintQuoteState(
                            apiBaseUrl,
                            quoteId,
                            "bolt11"
                    );
                    return request.execute();
                } catch (RestClientException inner) {
                    // The not-paid code is turned into null inside the callable. The breaker
                    // therefore records a success, no retry happens, and the method returns false.
                    ErrorMapper.Details d2 = ErrorMapper.from(inner);
                    if (d2.code != null && d2.code.equalsIgnoreCase(MINT_INVOICE_NOT_PAID_ERROR)) {
                        log.debug("Mint quote not yet paid: mintUrl={}, quoteId={}", mintUrl, quoteId);
                        return null; // treat as unpaid
                    }
                    throw inner;
                }
            });
            // A null response, whether from the not-paid mapping or an empty body, counts as
            // unpaid.
            return response != null && response.isPaid();
        } catch (RestClientException e) {
            String what = String.format("Failed to check mint quote state: mintUrl=%s, unit=%s, quoteId=%s", mintUrl, unit, quoteId);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("unit", unit, "quoteId", quoteId), e);
        }
    }

    /**
     * Submits the melt request for a quote in a single attempt, since 'melt' is in ATTEMPTED_ONCE.
     * quoteId and unit only label logs and errors.
     */
    @Override
    public PostMeltResponse melt(String mintUrl, String quoteId, String unit, PostMeltRequest<?> request) {
        log.debug("Melting tokens: mintUrl={}, quoteId={}, unit={}", mintUrl, quoteId, unit);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "melt", () -> {
                RequestMeltToken<?> requestMeltToken = new RequestMeltToken<>(
                        apiBaseUrl,
                        PaymentMethod.BOLT11,
                        request
                );
                return requestMeltToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to melt tokens: mintUrl=%s, quoteId=%s, unit=%s", mintUrl, quoteId, unit);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("quoteId", quoteId, "unit", unit), e);
        }
    }

    /**
     * Unlike mintQuotePaid, no error code is read as 'unpaid' here; every RestClientException ends
     * in a MintApiException.
     */
    @Override
    public boolean meltQuotePaid(String mintUrl, String unit, String quoteId) {
        log.debug("Checking melt quote paid: mintUrl={}, unit={}, quoteId={}", mintUrl, unit, quoteId);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            PostMeltQuoteResponse response = execWithResilience(mintUrl, "meltQuotePaid", () -> {
                RequestCheckMeltQuoteState request = new RequestCheckMeltQuoteState(
                        apiBaseUrl,
                        quoteId,
                        "bolt11"
                );
                return request.execute();
            });
            return response.isPaid();
        } catch (RestClientException e) {
            String what = String.format("Failed to check melt quote state: mintUrl=%s, unit=%s, quoteId=%s", mintUrl, unit, quoteId);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of("unit", unit, "quoteId", quoteId), e);
        }
    }

    /**
     * Sends the swap request exactly as given, in a single attempt, since 'swap' is in
     * ATTEMPTED_ONCE.
     */
    @Override
    public PostSwapResponse swap(String mintUrl, PostSwapRequest<?> request) {
        log.debug("Swapping tokens: mintUrl={}", mintUrl);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "swap", () -> {
                RequestSwapToken<?> requestSwapToken = new RequestSwapToken<>(apiBaseUrl, request);
                return requestSwapToken.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to swap tokens: mintUrl=%s", mintUrl);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of(), e);
        }
    }

    /**
     * Not in ATTEMPTED_ONCE, so transient failures while checking proof states are retried up to
     * three attempts.
     */
    @Override
    public PostCheckStateResponse check(String mintUrl, PostCheckStateRequest request) {
        log.debug("Checking proof states: mintUrl={}", mintUrl);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            return execWithResilience(mintUrl, "check", () -> {
                RequestCheckState requestCheckState = new RequestCheckState(apiBaseUrl, request);
                return requestCheckState.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to check proof states: mintUrl=%s", mintUrl);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of(), e);
        }
    }

    @Override
    public PostRestoreResponse restore(String mintUrl, xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest request) {
        log.debug("Restoring outputs: mintUrl={}", mintUrl);

        try {
            String apiBaseUrl = normalizeApiBase(mintUrl);
            // Converts the NUT-09 request into the client's restore request once, outside the
            // callable, so every retry resends the same blinded messages.
            PostRestoreRequest postRestoreRequest = new PostRestoreRequest(request.getBlindedMessages());
            return execWithResilience(mintUrl, "restore", () -> {
                RequestRestore requestRestore = new RequestRestore(apiBaseUrl, postRestoreRequest);
                return requestRestore.execute();
            });
        } catch (RestClientException e) {
            String what = String.format("Failed to restore outputs: mintUrl=%s", mintUrl);
            ErrorMapper.Details d = ErrorMapper.from(e);
            log.error("{} — {}", what, d.message, e);
            throw fail(what, d.message, d.suggestion, mintUrl, Map.of(), e);
        }
    }

    /**
     * Helper method to serialize an object to JSON string for storage/transport.
     *
     * @param object the object to serialize
     * @return JSON string representation, or empty JSON if serialization fails
     */
    private String serializeToJson(Object object) {
        try {
            return JSON.writeValueAsString(object);
        } catch (Exception e) {
            log.warn("Failed to serialize response to JSON: {}", e.getMessage());
            return "{}";  // Return empty JSON as fallback
        }
    }

    // Maps mint error responses to a readable message, error code and suggestion
    static final class ErrorMapper {
        /**
         * Field names read from a mint error body. 'code' supplies the code; the other four are
         * tried in order for the reason.
         */
        static final String CODE = "code";
        static final String ERROR = "error";
        static final String MESSAGE = "message";
        static final String DETAIL = "detail";
        static final String REASON = "reason";
        /**
         * code is the mint's code as text or null. message is the full 'HTTP client error' line
         * built in from, not just the body's reason.
         */
        static class Details {
            final String code;
            final String message;
            final String suggestion;
            Details(String code, String message, String suggestion) {
                this.code = code; this.message = message; this.suggestion = suggestion;
            }
        }

        /**
         * For HTTP errors the status reads like '400 Bad Request' and the body is parsed; other
         * errors keep the exception message and get no code. Example: a 400 with body
         * {"code":11001,"detail":"quote pending"} gives code '11001' and message 'HTTP client
         * error: 400 Bad Request (mint_error_code=11001, reason=quote pending)'.
         */
        static Details from(RestClientException e) {
            String body = null;
            String status = e.getMessage();
            if (e instanceof HttpStatusCodeException ex) {
                body = ex.getResponseBodyAsString();
                status = ex.getStatusCode().value() + " " + ex.getStatusText();
            }
            String code = null;
            String message = null;
            // An empty or non-JSON body leaves code and message null, so the result is just the
            // status line plus the default hint.
            if (body != null && !body.isBlank()) {
                try {
                    JsonNode node = JSON.readTree(body);
                    // asText turns a numeric code into its digits, and that is what lets fail read
                    // it as an int.
                    if (node.hasNonNull(CODE)) code = safeText(node.get(CODE).asText());
                    // The first non-blank value among error, message, detail and reason wins.
                    if (node.hasNonNull(ERROR)) message = safeText(node.get(ERROR).asText());
                    if (message == null && node.hasNonNull(MESSAGE)) message = safeText(node.get(MESSAGE).asText());
                    if (message == null && node.hasNonNull(DETAIL)) message = safeText(node.get(DETAIL).asText());
                    if (message == null && node.hasNonNull(REASON)) message = safeText(node.get(REASON).asText());
                } catch (Exception ignore) {
                    // Non-JSON or unparsable body; fall through with defaults
                }
            }
            String suggestion = suggestionFor(code);
            // Without a code the body's reason is left out of the line, even when one was found.
            String why = (code != null)
                    ? String.format("HTTP client error: %s (mint_error_code=%s%s)", status, code, message != null ? ", reason=" + message : "")
                    : String.format("HTTP client error: %s", status);
            return new Details(code, why, suggestion);
        }

        /**
         * Trims and upper-cases before matching, so ' quote_expired ' selects the QUOTE_EXPIRED
         * hint. Numeric codes and unlisted codes get DEFAULT_SUGGESTION; a null code gets the same
         * text.
         */
        static String suggestionFor(String code) {
            if (code == null) return "Check network connectivity, verify the mint URL and parameters, then retry";
            String c = code.trim().toUpperCase();
            String s;
            switch (c) {
                case "QUOTE_EXPIRED" -> s = "Request a new quote and complete the payment within 5 minutes, then retry the operation";
                case "LIGHTNING_FAILURE", "PAYMENT_FAILED" -> s = "Wait a moment and retry; if it persists, verify the invoice and try a different mint or contact the operator";
                case "INVALID_CHANGE" -> s = "Do not proceed with spending; retry later and contact the mint operator to report the issue";
                case "UNAUTHORIZED", "AUTH_FAILED" -> s = "Check your authentication or access credentials for the mint and retry";
                default -> s = DEFAULT_SUGGESTION;
            }
            return s;
        }

        /**
         * Maps a blank value to null, so an empty 'error' falls through to 'message', 'detail' or
         * 'reason'.
         */
        private static String safeText(String s) {
            return (s == null || s.isBlank()) ? null : s;
        }
    }
}
