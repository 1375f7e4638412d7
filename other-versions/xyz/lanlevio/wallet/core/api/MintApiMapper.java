/*
 * Turns JSON bodies returned by a mint into wallet-side records and typed response objects, and
 * turns request objects back into JSON strings, all through one shared ObjectMapper. Mint info is
 * read in layers: first the top-level "units"/"unit" arrays and the "*_methods" arrays or a
 * "methods" object, then entries "4" and "5" of a "nuts" object, which fill only the lists still
 * empty. pickMethodForUnit first looks for a method whose unit matches under "nuts", and otherwise
 * falls back to parseMintInfo. Most parse methods log one info line after a successful read, and
 * Jackson's IOException reaches the caller on malformed input.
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
 * JSON mapping helpers for {@link MintApi}.
 *
 * <p>This class centralizes Jackson-based (de)serialization logic and keeps transport concerns in
 * {@link MintApi}.
 */
@Slf4j
public class MintApiMapper {
    /**
     * Every read and write in the class goes through this mapper; the no-arg constructor gives a
     * default-configured ObjectMapper, so any custom Jackson settings have to come in through the
     * second constructor.
     */
    private final ObjectMapper mapper;

    public MintApiMapper() {
        this(new ObjectMapper());
    }

    public MintApiMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public String write(Object value) throws IOException {
        return this.mapper.writeValueAsString(value);
    }

    /**
     * base is only echoed into the log and the returned MintInfo, and parsing depends on body
     * alone. Each helper call parses body again, so malformed JSON throws from parseUnits before
     * the fallback below is reached.
     */
    public MintApi.MintInfo parseMintInfo(String base, String body) throws IOException {
        var units = parseUnits(body);
        var mintMethods = parseMethods(body, "mint_methods", "mint");
        var meltMethods = parseMethods(body, "melt_methods", "melt");

        // The fallback runs when units are missing or when both method lists are missing; one
        // empty method list on its own does not trigger it. For example, units ["sat"] with
        // mint_methods ["bolt11"] and no melt data skips the fallback, and the melt list stays
        // empty.
        if (units.isEmpty() || (mintMethods.isEmpty() && meltMethods.isEmpty())) {
            try {
                var root = this.mapper.readTree(body);
                var nuts = root.get("nuts");
                if (nuts != null && nuts.isObject()) {
                    // unitSet is a HashSet, so units taken from this fallback come out in no set
                    // order; the method sets keep first-seen order and drop duplicates.
                    Set<String> unitSet = new HashSet<>();
                    Set<String> mintSet = new LinkedHashSet<>();
                    Set<String> meltSet = new LinkedHashSet<>();

                    // Entry "4" supplies mint methods and entry "5" melt methods, and the units
                    // from both are merged into one set.
                    var nut4 = nuts.get("4");
                    if (nut4 != null && nut4.has("methods")) {
                        for (var m : nut4.get("methods")) {
                            if (m.hasNonNull("unit")) unitSet.add(m.get("unit").asText());
                            if (m.hasNonNull("method")) mintSet.add(m.get("method").asText());
                        }
                    }
                    var nut5 = nuts.get("5");
                    if (nut5 != null && nut5.has("methods")) {
                        for (var m : nut5.get("methods")) {
                            if (m.hasNonNull("unit")) unitSet.add(m.get("unit").asText());
                            if (m.hasNonNull("method")) meltSet.add(m.get("method").asText());
                        }
                    }
                    // Each list is replaced only if it is still empty, so values from the
                    // top-level fields always win over those taken from "nuts".
                    if (units.isEmpty()) units = new ArrayList<>(unitSet);
                    if (mintMethods.isEmpty()) mintMethods = new ArrayList<>(mintSet);
                    if (meltMethods.isEmpty()) meltMethods = new ArrayList<>(meltSet);
                }
            } catch (Exception ignored) {
                // Keep whatever the top-level fields yielded.
            }
        }

        log.info(
                "mint_api_mapper mint_info_parsed base_url={} units={} mint_methods={} melt_methods={}",
                base,
                units,
                mintMethods,
                meltMethods);
        // The map argument is always empty here.
        return new MintApi.MintInfo(base, units, Map.of(), mintMethods, meltMethods);
    }

    /**
     * Returns null for a null or blank unit without parsing anything. The unit is compared
     * ignoring case, and the first listed method with a matching unit wins; e.g. unit "SAT" with
     * forMint false against nut "5" methods [{"method":"bolt11","unit":"sat"}] returns "bolt11".
     */
    public String pickMethodForUnit(String body, boolean forMint, String unit) throws IOException {
        if (unit == null || unit.isBlank()) return null;
        var root = this.mapper.readTree(body);
        var nuts = root.get("nuts");
        if (nuts != null && nuts.isObject()) {
            String nutKey = forMint ? "4" : "5";
            var nut = nuts.get(nutKey);
            if (nut != null && nut.has("methods")) {
                for (var m : nut.get("methods")) {
                    String mUnit = m.hasNonNull("unit") ? m.get("unit").asText() : null;
                    String method = m.hasNonNull("method") ? m.get("method").asText() : null;
                    if (method != null && mUnit != null && unit.equalsIgnoreCase(mUnit)) return method;
                }
            }
        }
        // With no unit match, this returns the first method parseMintInfo finds, and that list
        // holds method names only, not units. The result can therefore be a method advertised for
        // another unit, or null when no method is known.
        var info = parseMintInfo("", body);
        var methods = forMint ? info.mintMethods() : info.meltMethods();
        return (methods != null && !methods.isEmpty()) ? methods.get(0) : null;
    }

    /**
     * The returned quote carries the caller's unit and amount rather than values from the
     * response, together with the raw response text.
     */
    public MintApi.MintQuote parseMintQuote(String unit, long amount, String resp) throws IOException {
        var respObj = this.mapper.readValue(resp, PostMintQuoteResponse.class);
        var quoteId = respObj.getQuoteId();
        log.info("mint_api_mapper mint_quote_parsed quote_id={} amount={} unit={} outcome=parsed", quoteId, amount, unit);
        return new MintApi.MintQuote(quoteId, amount, unit, resp);
    }

    public PostMintQuoteResponse parseMintQuoteStatus(String resp) throws IOException {
        return this.mapper.readValue(resp, PostMintQuoteResponse.class);
    }

    /**
     * Only a JSON boolean true counts as paid; a missing field, a null, or the string "true" all
     * give false.
     */
    public boolean isPaid(String resp) throws IOException {
        var root = this.mapper.readTree(resp);
        var paid = root.get("paid");
        return paid != null && paid.isBoolean() && paid.asBoolean();
    }

    /**
     * Only the quote id and fee reserve come from the response; amount and unit are the caller's
     * values.
     */
    public MintApi.MeltQuote parseMeltQuote(String unit, long amount, String resp) throws IOException {
        var respObj = this.mapper.readValue(resp, PostMeltQuoteBolt11Response.class);
        var quoteId = respObj.getQuoteId();
        long feeReserve = respObj.getFeeReserve();
        log.info("mint_api_mapper melt_quote_parsed quote_id={} amount={} unit={} fee_reserve={} outcome=parsed", quoteId, amount, unit, feeReserve);
        return new MintApi.MeltQuote(quoteId, amount, unit, feeReserve, resp);
    }

    public PostMeltQuoteResponse parseMeltQuoteStatus(String resp) throws IOException {
        return this.mapper.readValue(resp, PostMeltQuoteResponse.class);
    }

    /**
     * Binds the body directly first. If that throws, a top-level "keysets" array is re-wrapped
     * under "activeKeySets" and bound again. If there is no such array, the first failure is
     * rethrown, wrapped when it is not already an IOException. On malformed JSON, readTree inside
     * the catch throws first and replaces the original error.
     */
    public GetActiveKeySetsResponse parseActiveKeysets(String body) throws IOException {
        try {
            var out = this.mapper.readValue(body, GetActiveKeySetsResponse.class);
            log.info("mint_api_mapper active_keysets_parsed outcome=parsed");
            return out;
        } catch (Exception primary) {
            var root = this.mapper.readTree(body);
            var keysets = root.get("keysets");
            if (keysets != null && keysets.isArray()) {
                var obj = this.mapper.createObjectNode();
                obj.set("activeKeySets", keysets);
                var out = this.mapper.treeToValue(obj, GetActiveKeySetsResponse.class);
                log.info("mint_api_mapper active_keysets_parsed outcome=remapped");
                return out;
            }
            if (primary instanceof IOException ioe) throw ioe;
            throw new IOException("Failed to parse active key sets", primary);
        }
    }

    public GetKeySetsResponse parseKeyset(String body) throws IOException {
        var out = this.mapper.readValue(body, GetKeySetsResponse.class);
        log.info("mint_api_mapper keyset_parsed outcome=parsed");
        return out;
    }

    public PostMintResponse parseMintResponse(String resp) throws IOException {
        var out = this.mapper.readValue(resp, PostMintResponse.class);
        log.info("mint_api_mapper mint_response_parsed outcome=parsed");
        return out;
    }

    public PostMeltResponse parseMeltResponse(String resp) throws IOException {
        var out = this.mapper.readValue(resp, PostMeltResponse.class);
        log.info("mint_api_mapper melt_response_parsed outcome=parsed");
        return out;
    }

    public PostSwapResponse parseSwapResponse(String resp) throws IOException {
        var out = this.mapper.readValue(resp, PostSwapResponse.class);
        log.info("mint_api_mapper swap_response_parsed outcome=parsed");
        return out;
    }

    public PostCheckStateResponse parseCheckResponse(String resp) throws IOException {
        var out = this.mapper.readValue(resp, PostCheckStateResponse.class);
        log.info("mint_api_mapper check_response_parsed outcome=parsed");
        return out;
    }

    /**
     * "unit" is read only when "units" yields no text entries; non-text elements are skipped, so
     * an array that holds only numbers counts as empty.
     */
    private List<String> parseUnits(String body) throws IOException {
        var units = readStringArray(body, "units");
        if (units.isEmpty()) units = readStringArray(body, "unit");
        return units;
    }

    /**
     * A top-level arrayField with text entries wins; otherwise the objectField array inside a
     * "methods" object is used. E.g. {"methods":{"mint":["bolt11"]}} with objectField "mint" gives
     * ["bolt11"].
     */
    private List<String> parseMethods(String body, String arrayField, String objectField) throws IOException {
        var methods = readStringArray(body, arrayField);
        if (!methods.isEmpty()) return methods;
        var root = this.mapper.readTree(body);
        var methodsNode = root.get("methods");
        if (methodsNode != null && methodsNode.isObject()) {
            var arr = methodsNode.get(objectField);
            if (arr != null && arr.isArray()) {
                var out = new ArrayList<String>();
                for (var el : arr) {
                    if (el.isTextual()) out.add(el.asText());
                }
                return out;
            }
        }
        // Returns an immutable empty list; parseMintInfo only replaces such lists and never adds
        // to them.
        return List.of();
    }

    /**
     * Parses the whole document on every call; a missing or non-array field gives an empty mutable
     * list.
     */
    private List<String> readStringArray(String json, String fieldName) throws IOException {
        var out = new ArrayList<String>();
        var arr = this.mapper.readTree(json).get(fieldName);
        if (arr != null && arr.isArray()) {
            for (var el : arr) {
                if (el.isTextual()) out.add(el.asText());
            }
        }
        return out;
    }
}
