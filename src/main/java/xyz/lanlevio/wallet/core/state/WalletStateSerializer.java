/*
 * Writes a WalletState into its JSON export form by driving a Jackson JsonGenerator by hand. The
 * root object is opened in serialize, and each nested piece is handed to a private writer that
 * opens and closes its own object, so the start and end calls stay balanced. One relay writer is
 * shared by tokens, history events and quarantined entries, so each of these carries a nested
 * relay object. Instants and schema versions are written as their toString text. Voucher keys are
 * camelCase while all other keys are snake_case.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a WalletState as one JSON object with keys in a fixed order: schema, exported_at, then
 * the tokens, history, quarantined and vouchers arrays. Each array is always written, as [] when
 * its list is empty. A stored encrypted mnemonic follows, with the deterministic flag.
 */
class WalletStateSerializer extends StdSerializer<WalletState> {

    /**
     * Passes WalletState.class to StdSerializer as the handled type; the class is package-private,
     * so only code in this package can create it.
     */
    WalletStateSerializer() {
        super(WalletState.class);
    }

    @Override
    public void serialize(WalletState value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        writeSchema(value.schema(), gen);
        gen.writeStringField("exported_at", value.exportedAt().toString());

        gen.writeArrayFieldStart("tokens");
        for (WalletToken token : value.tokens()) {
            writeToken(token, gen);
        }
        gen.writeEndArray();

        gen.writeArrayFieldStart("history");
        for (WalletHistoryEvent event : value.history()) {
            writeHistoryEvent(event, gen);
        }
        gen.writeEndArray();

        gen.writeArrayFieldStart("quarantined");
        for (QuarantinedHistoryEvent entry : value.quarantined()) {
            writeQuarantined(entry, gen);
        }
        gen.writeEndArray();

        gen.writeArrayFieldStart("vouchers");
        for (StoredVoucher voucher : value.vouchers()) {
            writeVoucher(voucher, gen);
        }
        gen.writeEndArray();

        // A null mnemonic drops both keys, so deterministic_mode is present only when an encrypted
        // mnemonic is stored.
        if (value.encryptedMnemonic() != null) {
            gen.writeStringField("encrypted_mnemonic", value.encryptedMnemonic());
            gen.writeBooleanField("deterministic_mode", value.deterministicMode());
        }

        gen.writeEndObject();
    }

    private void writeVoucher(StoredVoucher voucher, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("voucherId", voucher.voucherId());
        gen.writeStringField("issuerId", voucher.issuerId());
        gen.writeStringField("unit", voucher.unit());
        // faceValue is written as a JSON number, not as a string like issuedAt.
        gen.writeNumberField("faceValue", voucher.faceValue());
        // expiresAt, memo, token and tokenAmount are the only voucher fields that can be left out.
        // Every other field is written unconditionally, so readers can expect it to be present.
        if (voucher.expiresAt() != null) {
            gen.writeNumberField("expiresAt", voucher.expiresAt());
        }
        if (voucher.memo() != null) {
            gen.writeStringField("memo", voucher.memo());
        }
        if (voucher.token() != null) {
            gen.writeStringField("token", voucher.token());
        }
        if (voucher.tokenAmount() != null) {
            gen.writeNumberField("tokenAmount", voucher.tokenAmount());
        }
        gen.writeStringField("issuerSignature", voucher.issuerSignature());
        gen.writeStringField("issuerPublicKey", voucher.issuerPublicKey());
        // issuedAt is written through toString, so it must be non-null for every voucher.
        gen.writeStringField("issuedAt", voucher.issuedAt().toString());
        gen.writeStringField("status", voucher.status());
        gen.writeEndObject();
    }

    private void writeSchema(WalletSchemaMetadata schema, JsonGenerator gen) throws IOException {
        gen.writeObjectFieldStart("schema");
        // Keys differ from the accessor names: remoteAdvertised is written as advertised and
        // remoteMinimum as minimum.
        gen.writeStringField("negotiated", schema.negotiated().toString());
        gen.writeStringField("advertised", schema.remoteAdvertised().toString());
        gen.writeStringField("minimum", schema.remoteMinimum().toString());
        gen.writeArrayFieldStart("remote_supported");
        // Versions keep the iteration order of each supported list; nothing is sorted or
        // deduplicated.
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

    private void writeToken(WalletToken token, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("mint_url", token.mintUrl());
        gen.writeStringField("token_id", token.tokenId());
        gen.writeNumberField("amount", token.amount());
        gen.writeStringField("unit", token.unit());
        // Instant.toString gives the ISO-8601 UTC form, which Instant.parse can read back.
        gen.writeStringField("issued_at", token.issuedAt().toString());
        gen.writeArrayFieldStart("proofs");
        for (String proof : token.proofs()) {
            gen.writeString(proof);
        }
        gen.writeEndArray();
        // WalletToken swaps a null relay for RelayMetadata.UNKNOWN, so a token's relay is non-null
        // here.
        writeRelay(token.relay(), gen);
        gen.writeEndObject();
    }

    private void writeRelay(RelayMetadata relay, JsonGenerator gen) throws IOException {
        gen.writeObjectFieldStart("relay");
        gen.writeStringField("url", relay.url());
        // url is always written, while identifier and event_id are left out when they are null.
        if (relay.identifier() != null) {
            gen.writeStringField("identifier", relay.identifier());
        }
        if (relay.eventId() != null) {
            gen.writeStringField("event_id", relay.eventId());
        }
        gen.writeEndObject();
    }

    private void writeHistoryEvent(WalletHistoryEvent event, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("kind", event.kind());
        gen.writeStringField("occurred_at", event.occurredAt().toString());
        // The relay is written before the subtype fields, so every event object starts with kind,
        // occurred_at and relay.
        writeRelay(event.relay(), gen);

        // Pattern matching picks the extra fields by subtype; an event of any other type ends
        // after its relay.
        if (event instanceof MintHistoryEvent mint) {
            gen.writeNumberField("amount", mint.amount());
            gen.writeStringField("unit", mint.unit());
            if (mint.memo() != null) {
                gen.writeStringField("memo", mint.memo());
            }
        } else if (event instanceof MeltHistoryEvent melt) {
            gen.writeNumberField("amount", melt.amount());
            gen.writeStringField("unit", melt.unit());
            // Unlike the mint memo, invoice is written even when it is null, which gives an
            // explicit JSON null.
            gen.writeStringField("invoice", melt.invoice());
        } else if (event instanceof SwapHistoryEvent swap) {
            // A swap has sent and received in place of a single amount.
            gen.writeNumberField("sent", swap.sent());
            gen.writeNumberField("received", swap.received());
            gen.writeStringField("unit", swap.unit());
        }

        gen.writeEndObject();
    }

    private void writeQuarantined(QuarantinedHistoryEvent entry, JsonGenerator gen) throws IOException {
        gen.writeStartObject();
        // The quarantined event is stored as its raw text together with the reason it was set
        // aside.
        gen.writeStringField("reason", entry.reason());
        gen.writeStringField("raw_event", entry.rawEvent());
        writeRelay(entry.relay(), gen);
        gen.writeEndObject();
    }
}
