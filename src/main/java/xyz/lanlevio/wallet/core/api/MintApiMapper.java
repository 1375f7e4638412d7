/*
 * Turns raw mint JSON into the wallet's types and serializes outbound requests, all through one
 * ObjectMapper. Typed responses go straight through Jackson. Mint info is assembled tolerantly:
 * top-level arrays are read first, and the nested "nuts" section fills whatever lists are still
 * empty. Active keysets accept either the DTO's own shape or a bare "keysets" array. The methods
 * take the body as a string, so the info helpers each re-read it, and invalid JSON surfaces as an
 * IOException from the first read.
 */
package xyz.lanlevio.wallet.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteBolt11Response;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;

/**
 * Centralized Jackson Mapper conversion and JSON parsing for mint API entities.
 */
@Slf4j
public class MintApiMapper {
    /**
     * Every method uses this field. The no-arg constructor supplies a default ObjectMapper; the
     * other takes a caller-configured one.
     */
    private final ObjectMapper mapper;

    public MintApiMapper() { this(new ObjectMapper()); }
    public MintApiMapper(ObjectMapper mapper) { this.mapper = mapper; }

    // ---- Outbound serialization helpers ----

    public String write(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    // ---- Mint info and capabilities ----

    public MintApi.MintInfo parseMintInfo(String base, String body) throws IOException {
        // Try shape variants via small helpers, then fall back to the "nuts" section
        List<String> units = parseUnits(body);
        List<String> mintMethods = parseMethods(body, "mint_methods", "mint");
        List<String> meltMethods = parseMethods(body, "melt_methods", "melt");
        // The nuts fallback runs only when no units were found or when neither method list was
        // found. A list already filled from the top level is kept as is.
        if (units.isEmpty() || (mintMethods.isEmpty() && meltMethods.isEmpty())) {
            // Any failure inside the fallback is swallowed, so the lists found so far are returned
            // unchanged.
            try {
                JsonNode root = mapper.readTree(body);
                JsonNode nuts = root.get("nuts");
                if (nuts != null && nuts.isObject()) {
                    // Units go into a HashSet, so their order in the result need not match the
                    // JSON. Method sets are LinkedHashSets, which drop duplicates but keep
                    // first-seen order.
                    Set<String> unitSet = new HashSet<>();
                    Set<String> mintSet = new LinkedHashSet<>();
                    Set<String> meltSet = new LinkedHashSet<>();
                    // Entries under key "4" feed mint methods, entries under "5" feed melt
                    // methods, and both feed units. For example, "4" listing bolt11/sat and "5"
                    // listing bolt11/sat and bolt11/usd give units sat and usd, mint [bolt11] and
                    // melt [bolt11].
                    JsonNode nut4 = nuts.get("4");
                    if (nut4 != null && nut4.has("methods")) {
                        for (JsonNode m : nut4.get("methods")) {
                            if (m.hasNonNull("unit")) unitSet.add(m.get("unit").asText());
                            if (m.hasNonNull("method")) mintSet.add(m.get("method").asText());
                        }
                    }
                    JsonNode nut5 = nuts.get("5");
                    if (nut5 != null && nut5.has("methods")) {
                        for (JsonNode m : nut5.get("methods")) {
                            if (m.hasNonNull("unit")) unitSet.add(m.get("unit").asText());
                            if (m.hasNonNull("method")) meltSet.add(m.get("method").asText());
                        }
                    }
                    if (units.isEmpty()) units = new ArrayList<>(unitSet);
                    if (mintMethods.isEmpty()) mintMethods = new ArrayList<>(mintSet);
                    if (meltMethods.isEmpty()) meltMethods = new ArrayList<>(meltSet);
                }
            } catch (Exception ignore) { /* best-effort only */ }
        }
        log.info("mint_api_mapper mint_info_parsed base_url={} units={} mint_methods={} melt_methods={}", base, units, mintMethods, meltMethods);
        // The keysets map is always empty here.
        return new MintApi.MintInfo(base, units, Map.of(), mintMethods, meltMethods);
    }

    /**
     * Returns the first nuts entry, under "4" when forMint and "5" otherwise, whose unit equals
     * the given one ignoring case; for example, "SAT" matches "sat". With no match it falls back
     * to the first method parseMintInfo finds for that direction, which does not check the unit. A
     * null or blank unit yields null before any parsing.
     */
    public String pickMethodForUnit(String body, boolean forMint, String unit) throws IOException {
        if (unit == null || unit.isBlank()) return null;
        JsonNode root = mapper.readTree(body);
        JsonNode nuts = root.get("nuts");
        if (nuts != null && nuts.isObject()) {
            String nutKey = forMint ? "4" : "5";
            JsonNode nut = nuts.get(nutKey);
            if (nut != null && nut.has("methods")) {
                for (JsonNode m : nut.get("methods")) {
                    String mUnit = m.hasNonNull("unit") ? m.get("unit").asText() : null;
                    String method = m.hasNonNull("method") ? m.get("method").asText() : null;
                    if (method != null && mUnit != null && unit.equalsIgnoreCase(mUnit)) {
                        return method;
                    }
                }
            }
        }
        // The base is passed empty because only the method lists of the result are used.
        MintApi.MintInfo info = parseMintInfo("", body);
        List<String> methods = forMint ? info.mintMethods() : info.meltMethods();
        return (methods == null || methods.isEmpty()) ? null : methods.get(0);
    }

    // ---- Mint/Melt Quotes ----

    public MintApi.MintQuote parseMintQuote(String unit, long amount, String resp) throws IOException {
        // Only the quote id comes from the response. Amount and unit are echoed from the
        // arguments, and the full response text is kept as rawJson.
        PostMintQuoteResponse respObj = mapper.readValue(resp, PostMintQuoteResponse.class);
        String quoteId = respObj.getQuoteId();
        log.info("mint_api_mapper mint_quote_parsed quote_id={} amount={} unit={} outcome=parsed", quoteId, amount, unit);
        return new MintApi.MintQuote(quoteId, amount, unit, resp);
    }

    public PostMintQuoteResponse parseMintQuoteStatus(String resp) throws IOException {
        return mapper.readValue(resp, PostMintQuoteResponse.class);
    }
    /**
     * Counts as paid only when "paid" is a JSON boolean true. A missing field, a null, or the
     * string "true" all give false.
     */
    public boolean isPaid(String resp) throws IOException {
        JsonNode root = mapper.readTree(resp);
        JsonNode paid = root.get("paid");
        return paid != null && paid.isBoolean() && paid.asBoolean();
    }

    /**
     * The fee reserve comes from the response, while amount and unit are the caller's values.
     */
    public MintApi.MeltQuote parseMeltQuote(String unit, long amount, String resp) throws IOException {
        PostMeltQuoteBolt11Response respObj = mapper.readValue(resp, PostMeltQuoteBolt11Response.class);
        String quoteId = respObj.getQuoteId();
        long feeReserve = respObj.getFeeReserve();
        log.info("mint_api_mapper melt_quote_parsed quote_id={} amount={} unit={} fee_reserve={} outcome=parsed", quoteId, amount, unit, feeReserve);
        return new MintApi.MeltQuote(quoteId, amount, unit, feeReserve, resp);
    }

    public PostMeltQuoteResponse parseMeltQuoteStatus(String resp) throws IOException {
        return mapper.readValue(resp, PostMeltQuoteResponse.class);
    }

    // ---- Keysets ----

    public GetActiveKeySetsResponse parseActiveKeysets(String body) throws IOException {
        // Try direct mapping first
        try {
            // Any exception from this direct mapping, not only a parse error, leads to the adapted
            // shape below.
            GetActiveKeySetsResponse out = mapper.readValue(body, GetActiveKeySetsResponse.class);
            log.info("mint_api_mapper active_keysets_parsed outcome=parsed");
            return out;
        } catch (Exception primary) {
            // Adapt a { "keysets": [...] } shape to the expected DTO
            JsonNode root = mapper.readTree(body);
            // The body is re-read as a tree here. If it is not valid JSON at all, this read's
            // IOException leaves the method instead of the original one.
            JsonNode keysets = root.get("keysets");
            if (keysets != null && keysets.isArray()) {
                ObjectNode obj = mapper.createObjectNode();
                // Renames the array to the DTO's activeKeySets property so Jackson can bind it;
                // {"keysets":[...]} becomes {"activeKeySets":[...]}.
                obj.set("activeKeySets", keysets);
                GetActiveKeySetsResponse out = mapper.treeToValue(obj, GetActiveKeySetsResponse.class);
                log.info("mint_api_mapper active_keysets_parsed outcome=remapped");
                return out;
            }
            // Re-throw original if not matched
            if (primary instanceof IOException ioe) throw ioe;
            // Without a keysets array, an original IOException is rethrown as is, and any other
            // exception is wrapped.
            throw new IOException("Failed to parse active key sets", primary);
        }
    }

    public GetKeySetsResponse parseKeyset(String body) throws IOException {
        GetKeySetsResponse out = mapper.readValue(body, GetKeySetsResponse.class);
        log.info("mint_api_mapper keyset_parsed outcome=parsed");
        return out;
    }

    // ---- Mint/Melt/Swap/Check ----

    public PostMintResponse parseMintResponse(String resp) throws IOException {
        PostMintResponse out = mapper.readValue(resp, PostMintResponse.class);
        log.info("mint_api_mapper mint_response_parsed outcome=parsed");
        return out;
    }

    public PostMeltResponse parseMeltResponse(String resp) throws IOException {
        PostMeltResponse out = mapper.readValue(resp, PostMeltResponse.class);
        log.info("mint_api_mapper melt_response_parsed outcome=parsed");
        return out;
    }

    public PostSwapResponse parseSwapResponse(String resp) throws IOException {
        PostSwapResponse out = mapper.readValue(resp, PostSwapResponse.class);
        log.info("mint_api_mapper swap_response_parsed outcome=parsed");
        return out;
    }

    public PostCheckStateResponse parseCheckResponse(String resp) throws IOException {
        PostCheckStateResponse out = mapper.readValue(resp, PostCheckStateResponse.class);
        log.info("mint_api_mapper check_response_parsed outcome=parsed");
        return out;
    }

    // ---- Internal helpers for shape variations ----

    private List<String> parseUnits(String body) throws IOException {
        // Accepts either a "units" array or a singular "unit" array. A "unit" given as a plain
        // string is not an array and yields nothing.
        List<String> units = readStringArray(body, "units");
        if (units.isEmpty()) units = readStringArray(body, "unit");
        return units;
    }

    private List<String> parseMethods(String body, String arrayField, String objectField) throws IOException {
        // A flat array such as "mint_methods" wins. Otherwise the object form
        // {"methods":{"mint":[...]}} is tried, and an empty immutable list is returned when
        // neither is present.
        List<String> methods = readStringArray(body, arrayField);
        if (!methods.isEmpty()) return methods;
        JsonNode root = mapper.readTree(body);
        JsonNode methodsNode = root.get("methods");
        if (methodsNode != null && methodsNode.isObject()) {
            JsonNode arr = methodsNode.get(objectField);
            if (arr != null && arr.isArray()) {
                List<String> out = new ArrayList<>();
                for (JsonNode el : arr) if (el.isTextual()) out.add(el.asText());
                return out;
            }
        }
        return List.of();
    }

    /**
     * Parses the whole body on each call and keeps only textual elements, so numbers or objects
     * inside the array are skipped. A missing or non-array field gives an empty list.
     */
    private List<String> readStringArray(String json, String fieldName) throws IOException {
        List<String> out = new ArrayList<>();
        JsonNode arr = mapper.readTree(json).get(fieldName);
        if (arr != null && arr.isArray()) {
            for (JsonNode el : arr) if (el.isTextual()) out.add(el.asText());
        }
        return out;
    }
}
