// Stand-in for a Cashu mint: a small in-memory NUT-00..09/12 mint over loopback HTTP, with a stand-in Lightning side.
package xyz.lanlevio.stubs.mint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;

/**
 * A Cashu mint for local runs and tests. It listens on 127.0.0.1 and keeps everything in memory:
 * one active keyset per unit ("sat" from the start, others made when a mint quote first asks for
 * them), real blind signatures C_ = k·B_ with NUT-12 DLEQ proofs, proof checks on swap and melt,
 * spent secrets (by Y = hash_to_curve(secret)) refused a second time, NUT-07 state checks and
 * NUT-09 restore from the signatures it gave. Input fees are 0.
 *
 * <p>Its Lightning side is a stand-in ({@link Bolt11}): a mint quote gets an invoice-shaped request
 * and counts as paid at once; a melt quote takes its amount from the invoice's human-readable part
 * and the melt settles at once, with NUT-08 change on blank outputs.</p>
 *
 * <p>From the command line: {@code --port 3338}. In-process: {@link #start(int)}, port 0 for any
 * free port, then {@link #url()} and {@link #close()}.</p>
 */
public final class MintStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(MintStandIn.class);
    private static final Pattern UNIT = Pattern.compile("[a-z][a-z0-9_]{0,15}");
    /**
     * Expiry is only reported: mint and melt never compare it with the clock, whereas a NUT-04/05
     * mint refuses to act on an expired quote.
     */
    private static final long QUOTE_LIFETIME_SECONDS = 3600;
    private static final String BOLT11 = "bolt11";

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final String mintPubkey;
    private final Map<String, MintKeyset> keysetsByUnit = new LinkedHashMap<>();
    private final Map<String, MintKeyset> keysetsById = new HashMap<>();
    private final Map<String, MintQuote> mintQuotes = new HashMap<>();
    private final Map<String, MeltQuote> meltQuotes = new HashMap<>();
    /** Y (hex) of every spent proof, with the witness it was spent with (or null). */
    private final Map<String, String> spent = new HashMap<>();
    /** B_ (hex) of every output signed, with its signature. */
    private final Map<String, BlindSignature> signed = new HashMap<>();
    private final Undertow server;
    private final int port;

    private static final class MintQuote {
        String id;
        String request;
        long amount;
        String unit;
        String state;
        long expiry;
    }

    private static final class MeltQuote {
        String id;
        String request;
        long amount;
        String unit;
        String state;
        long expiry;
        String preimage;
        List<BlindSignature> change;
    }

    /** A parsed input proof. */
    private record Input(long amount, MintKeyset keyset, String secret, String witness) {
    }

    /** A parsed output (blinded message). */
    private record Output(long amount, MintKeyset keyset, ECPoint b, String bHex) {
    }

    private MintStandIn(int port) {
        this.mintPubkey = Hex.toHexString(MintKeyset.CURVE.getG()
                .multiply(MintKeyset.randomScalar(random)).normalize().getEncoded(true));
        keysetFor("sat");
        RoutingHandler routes = Handlers.routing()
                .get("/v1/info", ex -> respond(ex, this::info))
                .get("/v1/keysets", ex -> respond(ex, this::keysets))
                .get("/v1/keys", ex -> respond(ex, () -> keys(null)))
                .get("/v1/keys/{id}", ex -> respond(ex, () -> keys(param(ex, "id"))))
                .post("/v1/mint/quote/bolt11", ex -> respond(ex, () -> createMintQuote(body(ex))))
                .get("/v1/mint/quote/bolt11/{quote}", ex -> respond(ex, () -> mintQuoteState(param(ex, "quote"))))
                .post("/v1/mint/bolt11", ex -> respond(ex, () -> mint(body(ex))))
                .post("/v1/melt/quote/bolt11", ex -> respond(ex, () -> createMeltQuote(body(ex))))
                .get("/v1/melt/quote/bolt11/{quote}", ex -> respond(ex, () -> meltQuoteState(param(ex, "quote"))))
                .post("/v1/melt/bolt11", ex -> respond(ex, () -> melt(body(ex))))
                .post("/v1/swap", ex -> respond(ex, () -> swap(body(ex))))
                .post("/v1/checkstate", ex -> respond(ex, () -> checkState(body(ex))))
                .post("/v1/restore", ex -> respond(ex, () -> restore(body(ex))))
                .setFallbackHandler(ex -> send(ex, 404, error(MintError.GENERIC, "Not found: " + ex.getRequestPath())));
        this.server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(new BlockingHandler(routes))
                .build();
        server.start();
        this.port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    /** Starts a mint on 127.0.0.1; port 0 picks a free port. */
    public static MintStandIn start(int port) {
        return new MintStandIn(port);
    }

    /** The bound port. */
    public int port() {
        return port;
    }

    /** The mint's URL, {@code http://127.0.0.1:<port>}. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Stops listening. */
    @Override
    public void close() {
        server.stop();
    }

    /** {@code --port N} (default 3338). */
    public static void main(String[] args) {
        int port = 3338;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: MintStandIn [--port 3338]");
                System.exit(2);
            }
        }
        MintStandIn mint = start(port);
        System.out.println("Cashu mint stand-in listening on " + mint.url()
                + " (stand-in Lightning: quotes count as paid, melts settle at once)");
    }

    // ---- HTTP plumbing ----

    private interface Action {
        Object run() throws IOException;
    }

    private void respond(HttpServerExchange ex, Action action) {
        try {
            send(ex, 200, action.run());
        } catch (MintError e) {
            log.debug("mint refused {} {}: {} ({})", ex.getRequestMethod(), ex.getRequestPath(), e.getMessage(), e.code());
            send(ex, 400, error(e.code(), e.getMessage()));
        } catch (JsonProcessingException e) {
            send(ex, 400, error(MintError.GENERIC, "Malformed JSON: " + e.getOriginalMessage()));
        } catch (IOException | RuntimeException e) {
            log.warn("mint failed on {} {}", ex.getRequestMethod(), ex.getRequestPath(), e);
            send(ex, 500, error(MintError.GENERIC, "Internal error: " + e));
        }
    }

    private void send(HttpServerExchange ex, int status, Object body) {
        String json;
        try {
            json = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            status = 500;
            json = "{\"detail\":\"response could not be written\",\"code\":0}";
        }
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        ex.getResponseSender().send(json);
    }

    private ObjectNode error(int code, String detail) {
        ObjectNode node = mapper.createObjectNode();
        node.put("detail", detail);
        node.put("code", code);
        return node;
    }

    private JsonNode body(HttpServerExchange ex) throws IOException {
        JsonNode node = mapper.readTree(ex.getInputStream().readAllBytes());
        if (node == null || !node.isObject()) {
            throw new MintError(MintError.GENERIC, "Request body must be a JSON object");
        }
        return node;
    }

    private static String param(HttpServerExchange ex, String name) {
        return ex.getQueryParameters().get(name).getFirst();
    }

    // ---- NUT-06 / NUT-01 / NUT-02 ----

    private synchronized ObjectNode info() {
        ObjectNode info = mapper.createObjectNode();
        info.put("name", "Cashu mint stand-in");
        info.put("pubkey", mintPubkey);
        info.put("version", "lanlevio-mint-stand-in/1.0");
        info.put("description", "Local stand-in mint; its Lightning side pays and receives nothing");
        ObjectNode nuts = info.putObject("nuts");
        ArrayNode mintMethods = nuts.putObject("4").put("disabled", false).putArray("methods");
        ArrayNode meltMethods = nuts.putObject("5").put("disabled", false).putArray("methods");
        for (String unit : keysetsByUnit.keySet()) {
            mintMethods.addObject().put("method", BOLT11).put("unit", unit);
            meltMethods.addObject().put("method", BOLT11).put("unit", unit);
        }
        for (String nut : List.of("7", "8", "9", "12")) {
            nuts.putObject(nut).put("supported", true);
        }
        // The flat fields the wallet's info call reads.
        ArrayNode units = info.putArray("units");
        ObjectNode keysets = info.putObject("keysets");
        keysetsByUnit.values().forEach(k -> {
            units.add(k.unit());
            keysets.put(k.id(), k.unit());
        });
        info.putArray("mint_methods").add(BOLT11);
        info.putArray("melt_methods").add(BOLT11);
        return info;
    }

    private synchronized GetActiveKeySetsResponse keysets() {
        List<ActiveKeySet> list = new ArrayList<>();
        keysetsByUnit.values().forEach(k -> list.add(new ActiveKeySet(k.id(), k.unit(), true, 0)));
        GetActiveKeySetsResponse response = new GetActiveKeySetsResponse();
        response.setActiveKeySets(list);
        return response;
    }

    private synchronized GetKeySetsResponse keys(String id) {
        GetKeySetsResponse response = new GetKeySetsResponse();
        if (id == null) {
            response.setKeySets(keysetsByUnit.values().stream().map(MintKeyset::toKeySet).toList());
        } else {
            response.setKeySets(List.of(keysetById(id).toKeySet()));
        }
        return response;
    }

    private MintKeyset keysetFor(String unit) {
        return keysetsByUnit.computeIfAbsent(unit, u -> {
            MintKeyset keyset = new MintKeyset(u, random);
            keysetsById.put(keyset.id(), keyset);
            log.info("mint keyset {} for unit {}", keyset.id(), u);
            return keyset;
        });
    }

    private MintKeyset keysetById(String id) {
        MintKeyset keyset = id == null ? null : keysetsById.get(id);
        if (keyset == null) {
            throw new MintError(MintError.KEYSET_UNKNOWN, "Keyset is not known: " + id);
        }
        return keyset;
    }

    // ---- NUT-04 ----

    private synchronized ObjectNode createMintQuote(JsonNode req) {
        long amount = positiveAmount(req.get("amount"));
        String unit = text(req, "unit");
        if (unit == null || !UNIT.matcher(unit).matches()) {
            throw new MintError(MintError.UNIT_NOT_SUPPORTED, "Unit is not supported: " + unit);
        }
        keysetFor(unit);
        MintQuote quote = new MintQuote();
        quote.id = randomId();
        quote.amount = amount;
        quote.unit = unit;
        // For unit msat the request is for whole sats, amount / 1000 and at least 1. A 1500 msat
        // quote thus gets a 1 sat request (lnbc10n), while a real Lightning invoice would carry
        // the quoted amount.
        quote.request = Bolt11.fakeInvoice("msat".equals(unit) ? Math.max(1, amount / 1000) : amount, random);
        // Stand-in Lightning: the invoice counts as paid at once.
        quote.state = "PAID";
        quote.expiry = Instant.now().getEpochSecond() + QUOTE_LIFETIME_SECONDS;
        mintQuotes.put(quote.id, quote);
        return mintQuoteJson(quote);
    }

    private synchronized ObjectNode mintQuoteState(String id) {
        return mintQuoteJson(mintQuote(id));
    }

    private MintQuote mintQuote(String id) {
        MintQuote quote = id == null ? null : mintQuotes.get(id);
        if (quote == null) {
            throw new MintError(MintError.GENERIC, "Mint quote not found: " + id);
        }
        return quote;
    }

    private ObjectNode mintQuoteJson(MintQuote quote) {
        ObjectNode node = mapper.createObjectNode();
        node.put("quote", quote.id);
        node.put("request", quote.request);
        node.put("amount", quote.amount);
        node.put("unit", quote.unit);
        node.put("state", quote.state);
        node.put("paid", !"UNPAID".equals(quote.state));
        node.put("expiry", quote.expiry);
        return node;
    }

    private synchronized ObjectNode mint(JsonNode req) {
        MintQuote quote = mintQuote(text(req, "quote"));
        if ("ISSUED".equals(quote.state)) {
            throw new MintError(MintError.QUOTE_ALREADY_ISSUED, "Tokens have already been issued for quote");
        }
        List<Output> outputs = outputs(req.get("outputs"), false);
        requireUnit(outputs.stream().map(Output::keyset).toList(), quote.unit);
        long total = outputs.stream().mapToLong(Output::amount).sum();
        if (total != quote.amount) {
            throw new MintError(MintError.NOT_BALANCED,
                    "Outputs total " + total + " but the quote is for " + quote.amount);
        }
        quote.state = "ISSUED";
        return signaturesJson(sign(outputs));
    }

    // ---- NUT-05 / NUT-08 ----

    private synchronized ObjectNode createMeltQuote(JsonNode req) {
        String request = text(req, "request");
        String unit = req.hasNonNull("unit") ? req.get("unit").asText() : "sat";
        if (!keysetsByUnit.containsKey(unit)) {
            throw new MintError(MintError.UNIT_NOT_SUPPORTED, "Unit is not supported: " + unit);
        }
        long msat = Bolt11.amountMsat(request);
        MeltQuote quote = new MeltQuote();
        quote.id = randomId();
        quote.request = request;
        quote.unit = unit;
        quote.amount = "msat".equals(unit) ? msat : (msat + 999) / 1000;
        quote.state = "UNPAID";
        quote.expiry = Instant.now().getEpochSecond() + QUOTE_LIFETIME_SECONDS;
        meltQuotes.put(quote.id, quote);
        return meltQuoteJson(quote);
    }

    private synchronized ObjectNode meltQuoteState(String id) {
        return meltQuoteJson(meltQuote(id));
    }

    private MeltQuote meltQuote(String id) {
        MeltQuote quote = id == null ? null : meltQuotes.get(id);
        if (quote == null) {
            throw new MintError(MintError.GENERIC, "Melt quote not found: " + id);
        }
        return quote;
    }

    private ObjectNode meltQuoteJson(MeltQuote quote) {
        ObjectNode node = mapper.createObjectNode();
        node.put("quote", quote.id);
        node.put("request", quote.request);
        node.put("amount", quote.amount);
        // Stand-in Lightning: no routing fee, so nothing is reserved.
        node.put("fee_reserve", 0);
        node.put("unit", quote.unit);
        node.put("state", quote.state);
        node.put("paid", "PAID".equals(quote.state));
        node.put("expiry", quote.expiry);
        if (quote.preimage != null) {
            node.put("payment_preimage", quote.preimage);
        }
        if (quote.change != null) {
            node.set("change", mapper.valueToTree(quote.change));
        }
        return node;
    }

    private synchronized ObjectNode melt(JsonNode req) {
        MeltQuote quote = meltQuote(text(req, "quote"));
        if ("PAID".equals(quote.state)) {
            throw new MintError(MintError.INVOICE_ALREADY_PAID, "Melt quote already paid");
        }
        List<Input> inputs = inputs(req.get("inputs"));
        requireUnit(inputs.stream().map(Input::keyset).toList(), quote.unit);
        List<Output> blanks = req.hasNonNull("outputs") ? outputs(req.get("outputs"), true) : List.of();
        requireUnit(blanks.stream().map(Output::keyset).toList(), quote.unit);
        long paidIn = inputs.stream().mapToLong(Input::amount).sum();
        if (paidIn < quote.amount) {
            throw new MintError(MintError.NOT_BALANCED,
                    "Inputs total " + paidIn + " but the quote needs " + quote.amount);
        }
        markSpent(inputs);
        // Stand-in Lightning: the payment settles at once.
        quote.state = "PAID";
        // The preimage is random bytes, so it does not hash to the invoice's payment hash as a
        // settled Lightning payment's preimage does.
        quote.preimage = Hex.toHexString(randomBytes(32));
        // NUT-08: the overpaid amount goes back, split into powers of two, on the blank outputs.
        long overpaid = paidIn - quote.amount;
        List<Output> change = new ArrayList<>();
        for (int bit = 0; bit < 63 && change.size() < blanks.size(); bit++) {
            long part = 1L << bit;
            if ((overpaid & part) != 0 && blanks.get(change.size()).keyset().hasAmount(part)) {
                Output blank = blanks.get(change.size());
                change.add(new Output(part, blank.keyset(), blank.b(), blank.bHex()));
            }
        }
        quote.change = change.isEmpty() ? null : sign(change);
        return meltQuoteJson(quote);
    }

    // ---- NUT-03 ----

    private synchronized ObjectNode swap(JsonNode req) {
        List<Input> inputs = inputs(req.get("inputs"));
        List<Output> outputs = outputs(req.get("outputs"), false);
        String unit = requireUnit(inputs.stream().map(Input::keyset).toList(), null);
        requireUnit(outputs.stream().map(Output::keyset).toList(), unit);
        long in = inputs.stream().mapToLong(Input::amount).sum();
        long out = outputs.stream().mapToLong(Output::amount).sum();
        if (in != out) {
            throw new MintError(MintError.NOT_BALANCED, "Inputs total " + in + " but outputs total " + out);
        }
        markSpent(inputs);
        return signaturesJson(sign(outputs));
    }

    // ---- NUT-07 ----

    private synchronized ObjectNode checkState(JsonNode req) {
        JsonNode ys = req.get("Ys");
        if (ys == null || !ys.isArray()) {
            throw new MintError(MintError.GENERIC, "Ys must be an array");
        }
        ObjectNode response = mapper.createObjectNode();
        ArrayNode states = response.putArray("states");
        for (JsonNode y : ys) {
            String hex = y.asText().toLowerCase();
            ObjectNode state = states.addObject();
            state.put("Y", hex);
            if (spent.containsKey(hex)) {
                state.put("state", "SPENT");
                if (spent.get(hex) != null) {
                    state.put("witness", spent.get(hex));
                }
            } else {
                // Only SPENT or UNSPENT is ever reported; melts settle at once here, so the NUT-07
                // PENDING state never appears.
                state.put("state", "UNSPENT");
            }
        }
        return response;
    }

    // ---- NUT-09 ----

    private synchronized ObjectNode restore(JsonNode req) {
        JsonNode outputs = req.get("outputs");
        if (outputs == null || !outputs.isArray()) {
            throw new MintError(MintError.GENERIC, "outputs must be an array");
        }
        ObjectNode response = mapper.createObjectNode();
        ArrayNode found = response.putArray("outputs");
        List<BlindSignature> signatures = new ArrayList<>();
        for (JsonNode output : outputs) {
            BlindSignature signature = signed.get(output.path("B_").asText().toLowerCase());
            if (signature != null) {
                found.add(output);
                signatures.add(signature);
            }
        }
        response.set("signatures", mapper.valueToTree(signatures));
        return response;
    }

    // ---- inputs and outputs ----

    private List<Input> inputs(JsonNode node) {
        if (node == null || !node.isArray() || node.isEmpty()) {
            throw new MintError(MintError.GENERIC, "inputs must be a non-empty array");
        }
        List<Input> inputs = new ArrayList<>();
        Set<String> secrets = new HashSet<>();
        for (JsonNode proof : node) {
            MintKeyset keyset = keysetById(text(proof, "id"));
            long amount = positiveAmount(proof.get("amount"));
            String secret = text(proof, "secret");
            ECPoint c = point(text(proof, "C"), "C");
            if (secret == null || !secrets.add(secret)) {
                throw new MintError(MintError.DUPLICATE_INPUTS, "Duplicate inputs provided");
            }
            if (!keyset.verify(amount, secret, c)) {
                throw new MintError(MintError.PROOF_NOT_VERIFIED, "Token could not be verified");
            }
            // The witness is only kept for later checkstate replies. No spending condition in the
            // secret is checked against it, as a mint supporting NUT-11 would do.
            JsonNode witness = proof.get("witness");
            String witnessText = witness == null || witness.isNull() ? null
                    : witness.isTextual() ? witness.asText() : witness.toString();
            inputs.add(new Input(amount, keyset, secret, witnessText));
        }
        for (Input input : inputs) {
            if (spent.containsKey(yHex(input.secret()))) {
                throw new MintError(MintError.PROOF_ALREADY_SPENT, "Token is already spent");
            }
        }
        return inputs;
    }

    /**
     * @param blank NUT-08 blank outputs: their amount is set by the mint, so it is not checked
     */
    private List<Output> outputs(JsonNode node, boolean blank) {
        if (node == null || !node.isArray() || (!blank && node.isEmpty())) {
            throw new MintError(MintError.GENERIC, "outputs must be a non-empty array");
        }
        List<Output> outputs = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonNode message : node) {
            MintKeyset keyset = keysetById(text(message, "id"));
            long amount = blank ? 0 : positiveAmount(message.get("amount"));
            if (!blank && !keyset.hasAmount(amount)) {
                throw new MintError(MintError.AMOUNT_OUT_OF_RANGE, "No key for amount " + amount);
            }
            String bHex = String.valueOf(text(message, "B_")).toLowerCase();
            ECPoint b = point(bHex, "B_");
            if (!seen.add(bHex)) {
                throw new MintError(MintError.DUPLICATE_OUTPUTS, "Duplicate outputs provided");
            }
            if (signed.containsKey(bHex)) {
                throw new MintError(MintError.OUTPUT_ALREADY_SIGNED, "Blinded message of output already signed");
            }
            outputs.add(new Output(amount, keyset, b, bHex));
        }
        return outputs;
    }

    /**
     * Checks that every keyset is of one unit, and of {@code expected} when given.
     *
     * @return the unit, or {@code expected} for an empty list
     */
    private static String requireUnit(List<MintKeyset> keysets, String expected) {
        Set<String> units = new HashSet<>();
        keysets.forEach(k -> units.add(k.unit()));
        if (units.size() > 1) {
            throw new MintError(MintError.MULTIPLE_UNITS, "Inputs/Outputs of multiple units");
        }
        String unit = units.isEmpty() ? expected : units.iterator().next();
        if (expected != null && !expected.equals(unit)) {
            throw new MintError(MintError.UNITS_DIFFER, "Unit " + unit + " does not match " + expected);
        }
        return unit;
    }

    private void markSpent(List<Input> inputs) {
        for (Input input : inputs) {
            spent.put(yHex(input.secret()), input.witness());
        }
    }

    private List<BlindSignature> sign(List<Output> outputs) {
        List<BlindSignature> signatures = new ArrayList<>();
        for (Output output : outputs) {
            BlindSignature signature = output.keyset().sign(output.amount(), output.b());
            signed.put(output.bHex(), signature);
            signatures.add(signature);
        }
        return signatures;
    }

    private ObjectNode signaturesJson(List<BlindSignature> signatures) {
        ObjectNode node = mapper.createObjectNode();
        node.set("signatures", mapper.valueToTree(signatures));
        return node;
    }

    private static String yHex(String secret) {
        return Hex.toHexString(BDHKEUtils.hashToCurve(secret.getBytes(StandardCharsets.UTF_8))
                .getEncoded(true));
    }

    private static ECPoint point(String hex, String field) {
        try {
            ECPoint p = MintKeyset.CURVE.getCurve().decodePoint(Hex.decode(hex)).normalize();
            if (p.isInfinity()) {
                throw new IllegalArgumentException("point at infinity");
            }
            return p;
        } catch (RuntimeException e) {
            throw new MintError(MintError.GENERIC, field + " is not a valid secp256k1 point");
        }
    }

    private static long positiveAmount(JsonNode node) {
        if (node == null || !node.canConvertToExactIntegral() || !node.canConvertToLong() || node.asLong() <= 0) {
            throw new MintError(MintError.AMOUNT_OUT_OF_RANGE, "Amount must be a positive integer");
        }
        return node.asLong();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private String randomId() {
        return Hex.toHexString(randomBytes(16));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
