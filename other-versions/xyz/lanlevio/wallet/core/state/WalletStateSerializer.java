/*
 * Writes a WalletState as one JSON object through Jackson's streaming generator. The keys come out
 * in a fixed order: a nested "schema" object, "exported_at", then the "tokens", "history",
 * "quarantined" and "vouchers" arrays. Each private writer opens and closes its own object, so the
 * writers can nest: tokens, history events and quarantined entries each embed a "relay" object.
 * Optional values are left out entirely rather than written as JSON null. Voucher keys are
 * camelCase while every other section uses snake_case.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/** Canonical serializer that encodes wallet state with schema negotiation metadata. */
class WalletStateSerializer extends StdSerializer<WalletState> {

    WalletStateSerializer() {
        // Registers WalletState.class with StdSerializer as the handled type that Jackson reports
        // for this serializer.
        super(WalletState.class);
    }

    @Override
    public void serialize(WalletState value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Each of the four arrays is written even when its collection is empty, producing []
        // rather than a missing key.
        gen.writeStartObject();
        writeSchema(value.schema(), gen);
        gen.writeStringField("exported_at", value.exportedAt().toString());
        gen.writeArrayFieldStart("tokens");
        for (var token : value.tokens()) {
            writeToken(token, gen);
        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("history");
        for (var event : value.history()) {
            writeHistoryEvent(event, gen);
        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("quarantined");
        for (var entry : value.quarantined()) {
            writeQuarantined(entry, gen);
        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("vouchers");
        for (var voucher : value.vouchers()) {
            writeVoucher(voucher, gen);
        }
        gen.writeEndArray();
        gen.writeEndObject();
    }

    /**
     * expiresAt and memo are the only voucher fields that are dropped when null. Every other field
     * is written unconditionally, so a null issuedAt fails at toString().
     */
    private void writeVoucher(StoredVoucher voucher, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("voucherId", voucher.voucherId());
        gen.writeStringField("issuerId", voucher.issuerId());
        gen.writeStringField("unit", voucher.unit());
        gen.writeNumberField("faceValue", voucher.faceValue());
        if (voucher.expiresAt() != null) {
            gen.writeNumberField("expiresAt", voucher.expiresAt());
        }
        if (voucher.memo() != null) {
            gen.writeStringField("memo", voucher.memo());
        }
        gen.writeStringField("issuerSignature", voucher.issuerSignature());
        gen.writeStringField("issuerPublicKey", voucher.issuerPublicKey());
        gen.writeStringField("issuedAt", voucher.issuedAt().toString());
        gen.writeStringField("status", voucher.status());
        gen.writeEndObject();
    }

    /**
     * Versions are written through toString() in the iteration order of each collection. The
     * remote minimum and advertised versions sit beside the negotiated one, so a reader can see
     * what the negotiation chose from.
     */
    private void writeSchema(WalletSchemaMetadata schema, JsonGenerator gen) throws IOException {
        gen.writeObjectFieldStart("schema");
        gen.writeStringField("negotiated", schema.negotiated().toString());
        gen.writeStringField("advertised", schema.remoteAdvertised().toString());
        gen.writeStringField("minimum", schema.remoteMinimum().toString());
        gen.writeArrayFieldStart("remote_supported");
        for (SchemaVersion version : schema.remoteSupported()) {
            gen.writeString(version.toString());
        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("local_supported");
        for (SchemaVersion version : schema.localSupported()) {
            gen.writeString(version.toString());
        }
        gen.writeEndArray();
        gen.writeEndObject();
    }

    /**
     * Proofs are written as plain strings in list order, followed by the nested relay object.
     */
    private void writeToken(WalletToken token, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("mint_url", token.mintUrl());
        gen.writeStringField("token_id", token.tokenId());
        gen.writeNumberField("amount", token.amount());
        gen.writeStringField("unit", token.unit());
        gen.writeStringField("issued_at", token.issuedAt().toString());
        gen.writeArrayFieldStart("proofs");
        for (String proof : token.proofs()) {
            gen.writeString(proof);
        }
        gen.writeEndArray();
        writeRelay(token.relay(), gen);
        gen.writeEndObject();
    }

    /**
     * Writes a field name ("relay"), so it must be called while an enclosing object is open. url
     * is always present. identifier and event_id are omitted when null.
     */
    private void writeRelay(RelayMetadata relay, JsonGenerator gen) throws IOException {
        gen.writeObjectFieldStart("relay");
        gen.writeStringField("url", relay.url());
        if (relay.identifier() != null) {
            gen.writeStringField("identifier", relay.identifier());
        }
        if (relay.eventId() != null) {
            gen.writeStringField("event_id", relay.eventId());
        }
        gen.writeEndObject();
    }

    /**
     * Common fields and the relay are written first, then fields for the matching subtype. An
     * event that is none of the three subtypes ends with only kind, occurred_at and relay.
     */
    private void writeHistoryEvent(WalletHistoryEvent event, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("kind", event.kind());
        gen.writeStringField("occurred_at", event.occurredAt().toString());
        writeRelay(event.relay(), gen);
        if (event instanceof MintHistoryEvent mint) {
            gen.writeNumberField("amount", mint.amount());
            gen.writeStringField("unit", mint.unit());
            // Only the mint memo is optional. The melt invoice and the swap fields are always
            // written.
            if (mint.memo() != null) {
                gen.writeStringField("memo", mint.memo());
            }
        } else if (event instanceof MeltHistoryEvent melt) {
            gen.writeNumberField("amount", melt.amount());
            gen.writeStringField("unit", melt.unit());
            gen.writeStringField("invoice", melt.invoice());
        } else if (event instanceof SwapHistoryEvent swap) {
            gen.writeNumberField("sent", swap.sent());
            gen.writeNumberField("received", swap.received());
            gen.writeStringField("unit", swap.unit());
        }
        gen.writeEndObject();
    }

    private void writeQuarantined(QuarantinedHistoryEvent entry, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("reason", entry.reason());
        // The raw event is stored as a single string value, not as nested JSON.
        gen.writeStringField("raw_event", entry.rawEvent());
        writeRelay(entry.relay(), gen);
        gen.writeEndObject();
    }
}
