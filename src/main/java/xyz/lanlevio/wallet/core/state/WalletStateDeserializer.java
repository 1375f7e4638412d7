/*
 * Rebuilds a WalletState from JSON, loading bad input leniently so that one faulty part does not
 * stop the whole load. The input is read once into an ObjectNode, and each top-level section goes
 * to its own helper. Entries that fail are defaulted, skipped with a warning, or quarantined. The
 * schema block is negotiated first because its version is passed into history parsing. History
 * events that fail to parse are quarantined alongside the entries already stored under
 * "quarantined". Shared read helpers try snake_case and camelCase field names in order and report
 * bad values with IllegalArgumentException, which the per-entry loops catch.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.wallet.core.validation.NumberValidation;

/** Jackson deserializer for {@link WalletState}. */
class WalletStateDeserializer extends StdDeserializer<WalletState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletStateDeserializer.class);

    /**
     * One negotiator per deserializer instance; parseSchema uses it both for the fallback metadata
     * and for negotiating a parsed schema block.
     */
    private final WalletSchemaNegotiator negotiator = new WalletSchemaNegotiator();

    WalletStateDeserializer() {
        super(WalletState.class);
    }

    @Override
    public WalletState deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        ObjectCodec codec = p.getCodec();
        // The whole document becomes a tree so sections can be looked up by name; path() returns a
        // missing node rather than null for absent fields, so the helpers below can test node
        // types without null checks.
        ObjectNode root = codec.readTree(p);

        // Parsed before history because the negotiated version is passed into parseHistory.
        WalletSchemaMetadata schema = parseSchema(root.path("schema"));
        // exported_at wins over exportedAt; if neither holds a valid ISO-8601 text, the load time
        // is used instead.
        Instant exportedAt = parseInstant(root.path("exported_at"), root.path("exportedAt"));
        List<WalletToken> tokens = parseTokens(root.path("tokens"));
        ParseHistoryResult historyResult = parseHistory(root.path("history"), schema.negotiated());
        // Copied into a mutable list because the parsed result is immutable; events quarantined
        // during this load come before the stored ones that follow.
        List<QuarantinedHistoryEvent> quarantined = new ArrayList<>(historyResult.quarantined());
        quarantined.addAll(parseQuarantined(root.path("quarantined")));
        List<StoredVoucher> vouchers = parseVouchers(root.path("vouchers"));

        // Only logs at debug level; fields outside the known set are dropped, not kept in the
        // state.
        logUnknownTopLevelFields(root);

        // textValue gives null when the field is absent or not a JSON string, so a missing
        // mnemonic is stored as null.
        String encryptedMnemonic = root.path("encrypted_mnemonic").textValue();
        // Kept as a boxed Boolean so that absent or non-boolean input stays null, distinct from an
        // explicit false.
        Boolean deterministicMode = root.path("deterministic_mode").isBoolean() ? root.path("deterministic_mode").booleanValue() : null;

        // The two null arguments are parts of the state that this deserializer never reads back
        // from JSON.
        return new WalletState(schema, exportedAt, tokens, historyResult.events(), quarantined, encryptedMnemonic, deterministicMode, null, vouchers, null);
    }

    /**
     * A non-object schema yields metadata for the latest version without negotiation. Otherwise
     * the advertised version comes from the first parseable of advertised, version or current,
     * defaulting to latest. The minimum defaults to the advertised version. The supported list
     * comes from supported, then remote_supported, and finally just the advertised version. The
     * result is then negotiated against the local preference.
     */
    private WalletSchemaMetadata parseSchema(JsonNode node) {
        if (!node.isObject()) {
            SchemaVersion fallback = SchemaVersion.latest();
            return negotiator.advertisedMetadata(fallback, fallback, List.of(fallback));
        }
        SchemaVersion advertised = readVersion(node, List.of("advertised", "version", "current"),
                SchemaVersion.latest());
        SchemaVersion minimum = readVersion(node, List.of("minimum", "min"), advertised);
        List<SchemaVersion> remoteSupported = readVersions(node.path("supported"));
        if (remoteSupported.isEmpty()) {
            remoteSupported = readVersions(node.path("remote_supported"));
        }
        if (remoteSupported.isEmpty()) {
            remoteSupported = List.of(advertised);
        }
        WalletSchemaMetadata advertisedMetadata = new WalletSchemaMetadata(advertised, advertised, minimum,
                remoteSupported, WalletSchemaNegotiator.LOCAL_PREFERENCE);
        return negotiator.negotiate(advertisedMetadata);
    }

    /**
     * Names are tried in order; a textual but unparseable value is logged and the next name is
     * tried. Non-text values are skipped silently, and the fallback is returned only after every
     * name fails.
     */
    private SchemaVersion readVersion(JsonNode node, List<String> fieldNames, SchemaVersion fallback) {
        for (String field : fieldNames) {
            JsonNode valueNode = node.path(field);
            if (valueNode.isTextual()) {
                try {
                    return SchemaVersion.parse(valueNode.asText());
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("wallet_state schema_field_invalid field={} reason=invalid_format provided={} fallback={}",
                            field, valueNode.asText(), fallback);
                }
            }
        }
        return fallback;
    }

    private List<SchemaVersion> readVersions(JsonNode arrayNode) {
        if (!arrayNode.isArray()) {
            return List.of();
        }
        // A LinkedHashSet drops duplicate versions while keeping the first-seen order from the
        // JSON array.
        Set<SchemaVersion> versions = new LinkedHashSet<>();
        for (JsonNode item : arrayNode) {
            if (item.isTextual()) {
                try {
                    versions.add(SchemaVersion.parse(item.asText()));
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("wallet_state schema_version_skipped reason=invalid_format value={}", item.asText());
                }
            }
        }
        // An immutable list is returned, and it is empty when the node is not an array or no entry
        // parses; parseSchema relies on that emptiness to try the next source.
        return List.copyOf(versions);
    }

    private Instant parseInstant(JsonNode primary, JsonNode secondary) {
        // The secondary node is used only when the primary is absent or JSON null; a primary
        // holding a number skips the secondary and ends at Instant.now().
        JsonNode source = primary.isMissingNode() || primary.isNull() ? secondary : primary;
        if (source.isTextual()) {
            try {
                return Instant.parse(source.asText());
            } catch (Exception ex) {
                LOGGER.warn("wallet_state exported_at_invalid reason=invalid_timestamp value={}", source.asText());
            }
        }
        // Unlike readInstant, a bad timestamp here never fails the load; it falls back to the
        // current time.
        return Instant.now();
    }

    private List<WalletToken> parseTokens(JsonNode tokensNode) {
        if (!tokensNode.isArray()) {
            return List.of();
        }
        List<WalletToken> tokens = new ArrayList<>();
        // Each token is parsed on its own, so one invalid entry is logged and skipped while the
        // rest still load.
        for (JsonNode tokenNode : tokensNode) {
            try {
                tokens.add(parseToken(tokenNode));
            } catch (IllegalArgumentException ex) {
                // For the log only, the mint URL is taken from mint_url, then mintUrl, then the
                // literal "unknown".
                LOGGER.warn("wallet_token skipped_invalid reason={} mintUrl={}",
                        ex.getMessage(), tokenNode.path("mint_url").asText(tokenNode.path("mintUrl").asText("unknown")));
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * mint_url and token_id must be strings and amount a positive integer. proofs must hold at
     * least one string. unit defaults to sat, issuedAt to now, and relay to UNKNOWN. Any violation
     * throws IllegalArgumentException, which parseTokens turns into a skip.
     */
    private WalletToken parseToken(JsonNode tokenNode) {
        if (!tokenNode.isObject()) {
            throw new IllegalArgumentException("token entry must be an object");
        }
        String mintUrl = readString(tokenNode, "mint_url", "mintUrl")
                .orElseThrow(() -> new IllegalArgumentException("mint_url is required"));
        String tokenId = readString(tokenNode, "token_id", "tokenId")
                .orElseThrow(() -> new IllegalArgumentException("token_id is required"));
        long amount = readPositiveLong(tokenNode, "amount");
        String unit = readString(tokenNode, "unit").orElse("sat");
        Instant issuedAt = readInstant(tokenNode, "issued_at", "issuedAt");
        List<String> proofs = readStringArray(tokenNode.path("proofs"));
        RelayMetadata relay = parseRelay(tokenNode.path("relay"));

        return new WalletToken(mintUrl, tokenId, amount, unit, issuedAt, proofs, relay);
    }

    /**
     * Parses vouchers array from JSON.
     * 
     * @param vouchersNode the JSON array of vouchers
     * @return list of parsed StoredVoucher objects
     */
    private List<StoredVoucher> parseVouchers(JsonNode vouchersNode) {
        if (!vouchersNode.isArray()) {
            return List.of();
        }
        List<StoredVoucher> vouchers = new ArrayList<>();
        for (JsonNode voucherNode : vouchersNode) {
            try {
                // An IllegalArgumentException from any required field or range check drops only
                // this voucher.
                vouchers.add(parseVoucher(voucherNode));
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("wallet_voucher skipped_invalid reason={} voucherId={}",
                        ex.getMessage(), voucherNode.path("voucherId").asText("unknown"));
            }
        }
        return List.copyOf(vouchers);
    }

    /**
     * voucherId, issuerId, issuerSignature and issuerPublicKey are required strings, and faceValue
     * must be positive. unit defaults to sat, faceDecimals to 0, backing strategy to PROPORTIONAL,
     * issuanceRatio to 1.0 and status to issued. memo, token and expiresAt may be null.
     */
    private StoredVoucher parseVoucher(JsonNode voucherNode) {
        if (!voucherNode.isObject()) {
            throw new IllegalArgumentException("voucher entry must be an object");
        }
        String voucherId = readString(voucherNode, "voucherId")
                .orElseThrow(() -> new IllegalArgumentException("voucherId is required"));
        String issuerId = readString(voucherNode, "issuerId")
                .orElseThrow(() -> new IllegalArgumentException("issuerId is required"));
        String unit = readString(voucherNode, "unit").orElse("sat");
        long faceValue = readPositiveLong(voucherNode, "faceValue");
        // Non-numeric or absent faceDecimals becomes 0; a supplied negative number rejects the
        // whole voucher.
        int faceDecimals = voucherNode.path("faceDecimals").isNumber() ? voucherNode.path("faceDecimals").asInt() : 0;
        if (faceDecimals < 0) {
            throw new IllegalArgumentException("faceDecimals must be non-negative");
        }
        // Null when absent or non-numeric; a supplied value of zero or less rejects the voucher.
        Long expiresAt = readOptionalPositiveLong(voucherNode, "expiresAt");
        String memo = readString(voucherNode, "memo").orElse(null);
        BackingStrategy backingStrategy = readBackingStrategy(voucherNode);
        // An absent or non-numeric ratio becomes 1.0 before the check, so only a supplied number
        // can fail it.
        double issuanceRatio = voucherNode.path("issuanceRatio").isNumber() ? voucherNode.path("issuanceRatio").asDouble() : 1.0;
        NumberValidation.requirePositiveFinite(issuanceRatio, "issuanceRatio");
        Map<String, Object> merchantMetadata = readMerchantMetadata(voucherNode);
        String issuerSignature = readString(voucherNode, "issuerSignature")
                .orElseThrow(() -> new IllegalArgumentException("issuerSignature is required"));
        String issuerPublicKey = readString(voucherNode, "issuerPublicKey")
                .orElseThrow(() -> new IllegalArgumentException("issuerPublicKey is required"));
        // Absent issuedAt becomes now, but text that is not an ISO-8601 instant rejects the
        // voucher.
        Instant issuedAt = readInstant(voucherNode, "issuedAt");
        String status = readString(voucherNode, "status").orElse("issued");
        String token = readString(voucherNode, "token").orElse(null);
        // Unlike faceValue, a tokenAmount of zero is accepted; only negatives are rejected.
        Long tokenAmount = readOptionalNonNegativeLong(voucherNode, "tokenAmount");

        // Parent contributions may be absent; an empty list is used then.
        List<ParentContribution> parentContributions = readParentContributions(voucherNode);

        // Original fields (nullable)
        Long originalFaceValue = readOptionalNonNegativeLong(voucherNode, "originalFaceValue");
        Long originalTokenAmount = readOptionalNonNegativeLong(voucherNode, "originalTokenAmount");

        return new StoredVoucher(voucherId, issuerId, unit, faceValue, faceDecimals, expiresAt, memo,
                backingStrategy, issuanceRatio, merchantMetadata, issuerSignature, issuerPublicKey,
                issuedAt, status, token, tokenAmount, parentContributions, originalFaceValue, originalTokenAmount);
    }

    /**
     * Non-object entries and entries without a textual parentVoucherId are skipped silently. A
     * negative contributedSats rejects the whole voucher, and zero drops just that entry. For
     * example, parents a with 0 and b with 50 keep only b, while a parent with -1 makes
     * parseVouchers skip the voucher.
     */
    private List<ParentContribution> readParentContributions(JsonNode node) {
        JsonNode parentsNode = node.path("parentContributions");
        if (!parentsNode.isArray()) {
            return List.of();
        }

        List<ParentContribution> contributions = new ArrayList<>();
        for (JsonNode parentNode : parentsNode) {
            if (!parentNode.isObject()) {
                continue;
            }
            String parentVoucherId = readString(parentNode, "parentVoucherId").orElse(null);
            if (parentVoucherId == null) {
                continue;
            }
            // Falls back to 0 when the value cannot be read as a long, which then drops the entry
            // below.
            long contributedSats = parentNode.path("contributedSats").asLong(0);
            if (contributedSats < 0) {
                throw new IllegalArgumentException("contributedSats must be non-negative");
            }
            // Stays null unless numeric; no sign check is applied to this value.
            Long contributedFaceValue = parentNode.path("contributedFaceValue").isNumber()
                    ? parentNode.path("contributedFaceValue").asLong()
                    : null;
            if (contributedSats > 0) {
                contributions.add(new ParentContribution(parentVoucherId, contributedSats, contributedFaceValue));
            }
        }
        // Returns either the shared empty list or an immutable copy, so callers cannot modify the
        // result.
        return contributions.isEmpty() ? List.of() : List.copyOf(contributions);
    }

    /**
     * Matching is case-insensitive against the enum constant names. Upper-casing with Locale.ROOT
     * keeps the mapping independent of the default locale. An unknown name falls back to
     * PROPORTIONAL with a warning instead of rejecting the voucher.
     */
    private BackingStrategy readBackingStrategy(JsonNode node) {
        String value = readString(node, "backingStrategy").orElse(null);
        if (value == null) {
            return BackingStrategy.PROPORTIONAL; // Default
        }
        try {
            return BackingStrategy.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("wallet_voucher unknown_backing_strategy strategy={} using_default=PROPORTIONAL", value);
            return BackingStrategy.PROPORTIONAL;
        }
    }

    /**
     * Only scalar values are kept, in the JSON field order, and the returned map is unmodifiable.
     * A non-object node yields an empty map.
     */
    private Map<String, Object> readMerchantMetadata(JsonNode node) {
        JsonNode metadataNode = node.path("merchantMetadata");
        if (!metadataNode.isObject()) {
            return Collections.emptyMap();
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = metadataNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode valueNode = field.getValue();
            // Preserve JSON types - convert to appropriate Java type
            if (valueNode.isTextual()) {
                metadata.put(field.getKey(), valueNode.asText());
            } else if (valueNode.isNumber()) {
                // numberValue keeps the numeric type Jackson chose, so integers and decimals are
                // not forced into one Java type.
                metadata.put(field.getKey(), valueNode.numberValue());
            } else if (valueNode.isBoolean()) {
                metadata.put(field.getKey(), valueNode.asBoolean());
            }
            // Arrays, objects and nulls are skipped
        }
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Used only for token proofs, which is why the messages name proofs. Non-string entries are
     * dropped silently, and the result must still be non-empty. For example, ["a", 5] gives ["a"],
     * while [5] throws.
     */
    private List<String> readStringArray(JsonNode node) {
        if (!node.isArray()) {
            throw new IllegalArgumentException("proofs array is required");
        }
        List<String> values = new ArrayList<>();
        for (JsonNode value : node) {
            if (value.isTextual()) {
                values.add(value.asText());
            }
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException("proofs array cannot be empty");
        }
        return List.copyOf(values);
    }

    /**
     * A non-array history gives two empty lists. Each event that fails becomes a quarantine entry
     * instead of stopping the load. The entry's reason is prefixed unknown_kind: or malformed:,
     * and the raw JSON of the event is kept via toString.
     */
    private ParseHistoryResult parseHistory(JsonNode historyNode, SchemaVersion schemaVersion) {
        if (!historyNode.isArray()) {
            return new ParseHistoryResult(List.of(), List.of());
        }
        List<WalletHistoryEvent> events = new ArrayList<>();
        List<QuarantinedHistoryEvent> quarantined = new ArrayList<>();
        for (JsonNode eventNode : historyNode) {
            try {
                events.add(parseHistoryEvent(eventNode, schemaVersion));
            } catch (UnknownEventKindException unknown) {
                LOGGER.warn("wallet_history_event skipped_unknown_kind reason=not_supported kind={} schema={} relayUrl={} relayId={}",
                        unknown.kind(), schemaVersion, unknown.relay().url(), unknown.relay().identifier());
                quarantined.add(new QuarantinedHistoryEvent(unknown.relay(),
                        "unknown_kind:" + unknown.kind(), eventNode.toString()));
            } catch (MalformedEventException malformed) {
                // Guards against an exception carrying no relay, so the log and quarantine entry
                // always have relay metadata.
                RelayMetadata relay = malformed.relay() == null ? RelayMetadata.UNKNOWN : malformed.relay();
                LOGGER.warn("wallet_history_event quarantined_malformed reason={} schema={} relayUrl={} relayId={}",
                        malformed.getMessage(), schemaVersion, relay.url(), relay.identifier());
                quarantined.add(new QuarantinedHistoryEvent(relay,
                        "malformed:" + malformed.getMessage(), eventNode.toString()));
            }
        }
        return new ParseHistoryResult(List.copyOf(events), List.copyOf(quarantined));
    }

    /**
     * kind is required, and it is lower-cased before the switch, so MINT and mint match alike. Any
     * IllegalArgumentException from the field readers is rethrown as MalformedEventException
     * carrying the event's relay, which parseHistory quarantines.
     */
    private WalletHistoryEvent parseHistoryEvent(JsonNode eventNode, SchemaVersion schemaVersion) {
        if (!eventNode.isObject()) {
            throw new MalformedEventException("event must be an object", RelayMetadata.UNKNOWN);
        }
        String kind = readString(eventNode, "kind")
                .orElseThrow(() -> new MalformedEventException("kind missing", parseRelay(eventNode.path("relay"))));
        RelayMetadata relay = parseRelay(eventNode.path("relay"));

        try {
            // A missing timestamp becomes now, while invalid text makes the event malformed.
            Instant occurredAt = readInstant(eventNode, "occurred_at", "occurredAt");
            switch (kind.toLowerCase(Locale.ROOT)) {
                case "mint" -> {
                    long amount = readPositiveLong(eventNode, "amount");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    String memo = readString(eventNode, "memo").orElse(null);
                    return new MintHistoryEvent(relay, occurredAt, amount, unit, memo);
                }
                case "melt" -> {
                    long amount = readPositiveLong(eventNode, "amount");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    String invoice = readString(eventNode, "invoice")
                            .orElseThrow(() -> new MalformedEventException("invoice missing", relay));
                    return new MeltHistoryEvent(relay, occurredAt, amount, unit, invoice);
                }
                case "swap" -> {
                    // Both sides of a swap must be positive; a zero or negative amount on either
                    // side marks the event malformed.
                    long sent = readPositiveLong(eventNode, "sent");
                    long received = readPositiveLong(eventNode, "received");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    return new SwapHistoryEvent(relay, occurredAt, sent, received, unit);
                }
                default -> throw new UnknownEventKindException(kind, relay);
            }
        } catch (IllegalArgumentException ex) {
            throw new MalformedEventException(ex.getMessage(), relay);
        }
    }

    /**
     * Restores previously quarantined entries as stored. reason defaults to unknown, and the raw
     * event falls back to the entry's own JSON text. Non-object entries are skipped.
     */
    private List<QuarantinedHistoryEvent> parseQuarantined(JsonNode node) {
        if (!node.isArray()) {
            return List.of();
        }
        List<QuarantinedHistoryEvent> quarantined = new ArrayList<>();
        for (JsonNode entry : node) {
            if (!entry.isObject()) {
                continue;
            }
            RelayMetadata relay = parseRelay(entry.path("relay"));
            String reason = readString(entry, "reason").orElse("unknown");
            String raw = readString(entry, "raw_event", "rawEvent").orElse(entry.toString());
            quarantined.add(new QuarantinedHistoryEvent(relay, reason, raw));
        }
        return List.copyOf(quarantined);
    }

    /**
     * Returns the first name whose value is a JSON string; a number under that name is ignored, so
     * a numeric unit falls back to its default.
     */
    private Optional<String> readString(JsonNode node, String... fieldNames) {
        for (String field : fieldNames) {
            JsonNode value = node.path(field);
            if (value.isTextual()) {
                return Optional.of(value.asText());
            }
        }
        return Optional.empty();
    }

    /**
     * Rejects values that Jackson cannot fit into a long, then zero and negatives; amount 21
     * passes, while 0 or -5 throw.
     */
    private long readPositiveLong(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.canConvertToLong()) {
            throw new IllegalArgumentException(field + " must be a positive integer");
        }
        long number = value.asLong();
        if (number <= 0) {
            throw new IllegalArgumentException(field + " must be a positive integer");
        }
        return number;
    }

    /**
     * Absent, null or non-numeric values give null; a fractional number is truncated by asLong, so
     * 2.9 becomes 2.
     */
    private Long readOptionalNonNegativeLong(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isNumber()) {
            return null;
        }
        long number = value.asLong();
        if (number < 0) {
            throw new IllegalArgumentException(field + " must be non-negative");
        }
        return number;
    }

    /**
     * Same as the non-negative variant except that zero is also rejected.
     */
    private Long readOptionalPositiveLong(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isNumber()) {
            return null;
        }
        long number = value.asLong();
        if (number <= 0) {
            throw new IllegalArgumentException(field + " must be positive");
        }
        return number;
    }

    /**
     * The first textual field wins even when it is invalid; later names are not tried and an
     * exception is thrown. Only when no name holds text does it fall back to now.
     */
    private Instant readInstant(JsonNode node, String... fieldNames) {
        for (String field : fieldNames) {
            JsonNode value = node.path(field);
            if (value.isTextual()) {
                try {
                    return Instant.parse(value.asText());
                } catch (Exception ex) {
                    throw new IllegalArgumentException(field + " must be an ISO-8601 instant");
                }
            }
        }
        return Instant.now();
    }

    /**
     * A non-object node yields UNKNOWN. Otherwise the url defaults to unknown, and the identifier
     * and event id may be null.
     */
    private RelayMetadata parseRelay(JsonNode node) {
        if (!node.isObject()) {
            return RelayMetadata.UNKNOWN;
        }
        String url = readString(node, "url").orElse("unknown");
        String identifier = readString(node, "identifier", "id").orElse(null);
        String eventId = readString(node, "event_id", "eventId").orElse(null);
        return new RelayMetadata(url, identifier, eventId);
    }

    private void logUnknownTopLevelFields(ObjectNode root) {
        // Must list every top-level field that deserialize reads; a field read but missing here
        // would be logged as ignored.
        Set<String> known = Set.of("schema", "exported_at", "exportedAt", "tokens", "history", "quarantined",
                "vouchers", "encrypted_mnemonic", "deterministic_mode");
        Iterator<String> fieldNames = root.fieldNames();
        while (fieldNames.hasNext()) {
            String field = fieldNames.next();
            if (!known.contains(field)) {
                LOGGER.debug("wallet_state field_ignored name={}", field);
            }
        }
    }

    /**
     * Carries both the parsed and the quarantined events out of a single pass over the history
     * array.
     */
    private record ParseHistoryResult(List<WalletHistoryEvent> events, List<QuarantinedHistoryEvent> quarantined) {
    }
}
