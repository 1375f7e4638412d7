/*
 * Turns a JSON wallet export into a WalletState by reading the whole document as a tree and then
 * parsing the schema block, export time, tokens, history, stored quarantine entries and vouchers
 * in turn. Parsing is lenient: a bad token or voucher is logged and dropped, a history event that
 * fails becomes a quarantined entry carrying its raw JSON, and missing values fall back to
 * defaults such as the latest schema version or the current time. The schema is settled first so
 * that its negotiated version can be passed into history parsing. Many fields accept a snake_case
 * or camelCase name, and the first name that holds a value wins.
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

/**
 * Lenient JSON deserializer that enforces schema negotiation and event validation.
 */
class WalletStateDeserializer extends StdDeserializer<WalletState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletStateDeserializer.class);

    /**
     * Built once in the constructor and used only by parseSchema to settle the schema version.
     */
    private final WalletSchemaNegotiator negotiator;

    WalletStateDeserializer() {
        super(WalletState.class);
        this.negotiator = new WalletSchemaNegotiator();
    }

    /**
     * Only the schema has to come before the history, because the history parse takes the
     * negotiated version. An exported_at value that is absent or unreadable becomes the current
     * time, so two reads of the same input can differ there.
     */
    @Override
    public WalletState deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        ObjectCodec codec = parser.getCodec();
        ObjectNode root = codec.readTree(parser);

        WalletSchemaMetadata schema = parseSchema(root.path("schema"));
        Instant exportedAt = parseInstant(root.path("exported_at"), root.path("exportedAt"));

        List<WalletToken> tokens = parseTokens(root.path("tokens"));
        ParseHistoryResult history = parseHistory(root.path("history"), schema.negotiated());
        // The history result lists come from List.copyOf and cannot be changed, so they are copied
        // into a new ArrayList before addAll. Entries quarantined during this parse come before
        // the stored ones.
        List<QuarantinedHistoryEvent> quarantined = new ArrayList<>(history.quarantined());
        quarantined.addAll(parseQuarantined(root.path("quarantined")));

        List<StoredVoucher> vouchers = parseVouchers(root.path("vouchers"));

        // Unknown top-level fields are only logged at debug level and never cause a failure.
        logUnknownTopLevelFields(root);
        return new WalletState(schema, exportedAt, tokens, history.events(), quarantined, null, null, null, vouchers, null);
    }

    /**
     * A schema value that is not an object uses the latest version for every role. Otherwise the
     * advertised version comes from the first of advertised, version or current that parses, and
     * the minimum defaults to that advertised version. Supported versions come from supported,
     * then remote_supported, then the advertised version alone. The assembled metadata goes to the
     * negotiator, and its result is what deserialize uses.
     */
    private WalletSchemaMetadata parseSchema(JsonNode node) {
        if (!node.isObject()) {
            SchemaVersion fallback = SchemaVersion.latest();
            return negotiator.advertisedMetadata(fallback, fallback, List.of(fallback));
        }

        SchemaVersion advertised = readVersion(node, List.of("advertised", "version", "current"), SchemaVersion.latest());
        SchemaVersion minimum = readVersion(node, List.of("minimum", "min"), advertised);

        List<SchemaVersion> remoteSupported = readVersions(node.path("supported"));
        if (remoteSupported.isEmpty()) {
            remoteSupported = readVersions(node.path("remote_supported"));
        }
        if (remoteSupported.isEmpty()) {
            remoteSupported = List.of(advertised);
        }

        WalletSchemaMetadata advertisedMetadata = new WalletSchemaMetadata(
                advertised,
                advertised,
                minimum,
                remoteSupported,
                WalletSchemaNegotiator.LOCAL_PREFERENCE);

        return negotiator.negotiate(advertisedMetadata);
    }

    /**
     * Tries each field name in order. A text value that will not parse is logged and the next name
     * is tried, so {"version":"bad","current":<valid>} yields the current value. Non-text values
     * are passed over silently.
     */
    private SchemaVersion readVersion(JsonNode node, List<String> fieldNames, SchemaVersion fallback) {
        for (String field : fieldNames) {
            JsonNode valueNode = node.path(field);
            if (valueNode.isTextual()) {
                try {
                    return SchemaVersion.parse(valueNode.asText());
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("wallet_state schema_field_invalid field={} reason=invalid_format provided={} fallback={}",
                            field,
                            valueNode.asText(),
                            fallback);
                }
            }
        }
        return fallback;
    }

    /**
     * A LinkedHashSet drops repeated versions and keeps first-seen order, so two identical entries
     * give one version. Non-text items are skipped without a log. If nothing parses, the result is
     * empty, and parseSchema then moves on to its next source.
     */
    private List<SchemaVersion> readVersions(JsonNode arrayNode) {
        if (!arrayNode.isArray()) {
            return List.of();
        }
        Set<SchemaVersion> versions = new LinkedHashSet<>();
        for (JsonNode item : arrayNode) {
            if (item.isTextual()) {
                try {
                    versions.add(SchemaVersion.parse(item.asText()));
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("wallet_state schema_version_skipped reason=invalid_format value={}",
                            item.asText());
                }
            }
        }
        return List.copyOf(versions);
    }

    /**
     * The secondary node is used only when the primary is missing or JSON null. With
     * {"exported_at":123,"exportedAt":<valid text>}, the number is chosen, is not text, and the
     * result is the current time.
     */
    private Instant parseInstant(JsonNode primary, JsonNode secondary) {
        JsonNode source = !primary.isMissingNode() && !primary.isNull() ? primary : secondary;
        if (source.isTextual()) {
            try {
                return Instant.parse(source.asText());
            } catch (Exception ex) {
                LOGGER.warn("wallet_state exported_at_invalid reason=invalid_timestamp value={}",
                        source.asText());
            }
        }
        return Instant.now();
    }

    /**
     * Only IllegalArgumentException is caught per entry, so any other exception stops the whole
     * deserialize. For the log, the mint URL comes from mint_url, then mintUrl, then "unknown".
     */
    private List<WalletToken> parseTokens(JsonNode tokensNode) {
        if (!tokensNode.isArray()) {
            return List.of();
        }
        List<WalletToken> tokens = new ArrayList<>();
        for (JsonNode tokenNode : tokensNode) {
            try {
                tokens.add(parseToken(tokenNode));
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("wallet_token skipped_invalid reason={} mintUrl={}",
                        ex.getMessage(),
                        tokenNode.path("mint_url").asText(tokenNode.path("mintUrl").asText("unknown")));
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * Requires mint_url and token_id as text, a positive amount, and a proofs array with at least
     * one text entry; unit defaults to "sat". A missing issued time becomes now, but a malformed
     * one throws, so the token is dropped.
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

        // Non-text entries inside proofs are ignored, so an array holding only numbers fails as
        // empty.
        List<String> proofs = readStringArray(tokenNode.path("proofs"));
        RelayMetadata relay = parseRelay(tokenNode.path("relay"));

        return new WalletToken(mintUrl, tokenId, amount, unit, issuedAt, proofs, relay);
    }

    /**
     * Same drop-and-log handling as parseTokens. The log reads only the camelCase voucherId, since
     * voucher fields have no snake_case names here.
     */
    private List<StoredVoucher> parseVouchers(JsonNode vouchersNode) {
        if (!vouchersNode.isArray()) {
            return List.of();
        }
        List<StoredVoucher> vouchers = new ArrayList<>();
        for (JsonNode voucherNode : vouchersNode) {
            try {
                vouchers.add(parseVoucher(voucherNode));
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("wallet_voucher skipped_invalid reason={} voucherId={}",
                        ex.getMessage(),
                        voucherNode.path("voucherId").asText("unknown"));
            }
        }
        return List.copyOf(vouchers);
    }

    /**
     * Required fields are voucherId, issuerId, issuerSignature and issuerPublicKey as text, plus a
     * positive faceValue. Numeric extras count only when they are JSON numbers, so a string "2"
     * for faceDecimals gives 0. A malformed issuedAt throws and drops the voucher, while an absent
     * one becomes now.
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
        int faceDecimals = voucherNode.path("faceDecimals").isNumber() ? voucherNode.path("faceDecimals").asInt() : 0;
        Long expiresAt = voucherNode.path("expiresAt").isNumber() ? voucherNode.path("expiresAt").asLong() : null;
        String memo = readString(voucherNode, "memo").orElse(null);

        BackingStrategy backingStrategy = readBackingStrategy(voucherNode);
        // Defaults to 1.0 when issuanceRatio is absent or not a JSON number.
        double issuanceRatio = voucherNode.path("issuanceRatio").isNumber() ? voucherNode.path("issuanceRatio").asDouble() : 1.0;

        // Parse merchant metadata
        Map<String, Object> merchantMetadata = readMerchantMetadata(voucherNode);

        String issuerSignature = readString(voucherNode, "issuerSignature")
                .orElseThrow(() -> new IllegalArgumentException("issuerSignature is required"));
        String issuerPublicKey = readString(voucherNode, "issuerPublicKey")
                .orElseThrow(() -> new IllegalArgumentException("issuerPublicKey is required"));
        Instant issuedAt = readInstant(voucherNode, "issuedAt");

        // Optional fields with defaults
        String status = readString(voucherNode, "status").orElse("issued");
        String token = readString(voucherNode, "token").orElse(null);
        Long tokenAmount = voucherNode.path("tokenAmount").isNumber() ? voucherNode.path("tokenAmount").asLong() : null;

        // Optional provenance fields
        List<ParentContribution> parentContributions = readParentContributions(voucherNode);
        Long originalFaceValue = voucherNode.path("originalFaceValue").isNumber() ? voucherNode.path("originalFaceValue").asLong() : null;
        Long originalTokenAmount = voucherNode.path("originalTokenAmount").isNumber() ? voucherNode.path("originalTokenAmount").asLong() : null;

        return new StoredVoucher(voucherId, issuerId, unit, faceValue, faceDecimals, expiresAt,
                memo, backingStrategy, issuanceRatio, merchantMetadata, issuerSignature, issuerPublicKey, issuedAt,
                status, token, tokenAmount, parentContributions, originalFaceValue, originalTokenAmount);
    }

    /**
     * Entries that are not objects, that lack a text parentVoucherId, or whose contributedSats is
     * not above zero are skipped. A missing contributedSats reads as 0 through asLong(0), so that
     * entry is dropped. The result is never null and is empty when nothing qualifies.
     */
    private List<ParentContribution> readParentContributions(JsonNode node) {
        JsonNode parentsNode = node.path("parentContributions");
        if (!parentsNode.isArray()) {
            return List.of();
        }
        List<ParentContribution> contributions = new ArrayList<>();
        for (JsonNode parentNode : parentsNode) {
            if (!parentNode.isObject()) continue;
            String parentVoucherId = readString(parentNode, "parentVoucherId").orElse(null);
            if (parentVoucherId == null) continue;
            long contributedSats = parentNode.path("contributedSats").asLong(0);
            Long contributedFaceValue = parentNode.path("contributedFaceValue").isNumber()
                    ? parentNode.path("contributedFaceValue").asLong() : null;
            if (contributedSats > 0) {
                contributions.add(new ParentContribution(parentVoucherId, contributedSats, contributedFaceValue));
            }
        }
        return contributions.isEmpty() ? List.of() : List.copyOf(contributions);
    }

    /**
     * Upper-casing with Locale.ROOT makes "minimal" match MINIMAL and keeps locale-specific case
     * rules out of the lookup. A strategy that is absent, not text, or unknown falls back to
     * MINIMAL, and only the unknown case is logged.
     */
    private BackingStrategy readBackingStrategy(JsonNode node) {
        String value = readString(node, "backingStrategy").orElse(null);
        if (value == null) {
            return BackingStrategy.MINIMAL;
        }
        try {
            return BackingStrategy.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("wallet_voucher unknown_backing_strategy strategy={} using_default=MINIMAL", value);
            return BackingStrategy.MINIMAL;
        }
    }

    /**
     * Keeps only scalar values, so nested objects, arrays and nulls are dropped without a log.
     * numberValue keeps the parsed numeric type rather than forcing one. The map keeps field order
     * and cannot be changed.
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
            if (valueNode.isTextual()) {
                metadata.put(field.getKey(), valueNode.asText());
            } else if (valueNode.isNumber()) {
                metadata.put(field.getKey(), valueNode.numberValue());
            } else if (valueNode.isBoolean()) {
                metadata.put(field.getKey(), valueNode.asBoolean());
            }
        }
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Throws when the node is not an array or has no text entries. The messages name proofs
     * because parseToken is its only caller.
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
     * Each history entry either parses or is quarantined, so one bad event never drops the rest.
     * An unknown kind is stored with reason "unknown_kind:<kind>" and a malformed one with
     * "malformed:<message>". Both keep the event's raw JSON text. A non-array history gives two
     * empty lists.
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
                        unknown.kind(),
                        schemaVersion,
                        unknown.relay().url(),
                        unknown.relay().identifier());
                quarantined.add(new QuarantinedHistoryEvent(
                        unknown.relay(),
                        "unknown_kind:" + unknown.kind(),
                        eventNode.toString()));
            } catch (MalformedEventException malformed) {
                // Falls back to RelayMetadata.UNKNOWN when the exception carries no relay, so the
                // log and the quarantine entry always have one.
                RelayMetadata relay = malformed.relay() == null ? RelayMetadata.UNKNOWN : malformed.relay();
                LOGGER.warn("wallet_history_event quarantined_malformed reason={} schema={} relayUrl={} relayId={}",
                        malformed.getMessage(),
                        schemaVersion,
                        relay.url(),
                        relay.identifier());
                quarantined.add(new QuarantinedHistoryEvent(
                        relay,
                        "malformed:" + malformed.getMessage(),
                        eventNode.toString()));
            }
        }

        return new ParseHistoryResult(List.copyOf(events), List.copyOf(quarantined));
    }

    /**
     * Checks run in order: object shape, then a text kind (its error already carries the parsed
     * relay), then the relay. Inside the try, any IllegalArgumentException from the field readers
     * is rethrown as MalformedEventException with the event's relay, which sends it to quarantine
     * instead of dropping it.
     */
    private WalletHistoryEvent parseHistoryEvent(JsonNode eventNode, SchemaVersion schemaVersion) {
        if (!eventNode.isObject()) {
            throw new MalformedEventException("event must be an object", RelayMetadata.UNKNOWN);
        }

        String kind = readString(eventNode, "kind")
                .orElseThrow(() -> new MalformedEventException("kind missing", parseRelay(eventNode.path("relay"))));

        RelayMetadata relay = parseRelay(eventNode.path("relay"));

        try {
            // A malformed timestamp is quarantined with the event's relay. An absent one becomes now.
            Instant occurredAt = readInstant(eventNode, "occurred_at", "occurredAt");
            // Kind matching ignores case, so "MINT" and "Mint" both select the mint branch.
            return switch (kind.toLowerCase(Locale.ROOT)) {
                case "mint" -> {
                    long amount = readPositiveLong(eventNode, "amount");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    String memo = readString(eventNode, "memo").orElse(null);
                    yield new MintHistoryEvent(relay, occurredAt, amount, unit, memo);
                }
                // A melt needs a text invoice besides a positive amount; without one the event is
                // quarantined as malformed.
                case "melt" -> {
                    long amount = readPositiveLong(eventNode, "amount");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    String invoice = readString(eventNode, "invoice")
                            .orElseThrow(() -> new MalformedEventException("invoice missing", relay));
                    yield new MeltHistoryEvent(relay, occurredAt, amount, unit, invoice);
                }
                // Both sent and received must be positive, so a swap with received 0 is
                // quarantined.
                case "swap" -> {
                    long sent = readPositiveLong(eventNode, "sent");
                    long received = readPositiveLong(eventNode, "received");
                    String unit = readString(eventNode, "unit").orElse("sat");
                    yield new SwapHistoryEvent(relay, occurredAt, sent, received, unit);
                }
                // Any kind other than mint, melt or swap is passed to parseHistory, which
                // quarantines it under the unknown_kind reason.
                default -> throw new UnknownEventKindException(kind, relay);
            };
        } catch (IllegalArgumentException ex) {
            throw new MalformedEventException(ex.getMessage(), relay);
        }
    }

    /**
     * Reads quarantine entries stored in an earlier export. Non-object entries are skipped. Reason
     * defaults to "unknown", and raw defaults to the entry's own JSON text when raw_event and
     * rawEvent are both absent.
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
     * Returns the first named field holding JSON text. Numbers, booleans, nulls and missing fields
     * all count as absent, so a numeric mint_url gives empty.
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
     * A missing or non-numeric node fails the first check, and so does a number outside long
     * range. A value of 0 or -3 passes that check but fails the second. Both failures give the
     * same message.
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
     * The first field holding text decides the result: a malformed issued_at throws even when
     * issuedAt holds a valid instant. When no name holds text, the current time is returned.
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
     * A relay value that is not an object gives RelayMetadata.UNKNOWN. Otherwise the url defaults
     * to "unknown", the identifier comes from identifier then id, and the event id comes from
     * event_id then eventId, each null when absent.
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
        // Must list every top-level name that deserialize reads, including both exported_at
        // spellings, or read fields would be logged as ignored.
        Set<String> known = Set.of("schema", "exported_at", "exportedAt", "tokens", "history", "quarantined", "vouchers");
        Iterator<String> fieldNames = root.fieldNames();
        while (fieldNames.hasNext()) {
            String field = fieldNames.next();
            if (!known.contains(field)) {
                LOGGER.debug("wallet_state field_ignored name={}", field);
            }
        }
    }

    /**
     * Carries the parsed events and the events quarantined during the same pass back to
     * deserialize together.
     */
    private record ParseHistoryResult(List<WalletHistoryEvent> events,
                                       List<QuarantinedHistoryEvent> quarantined) {}
}
