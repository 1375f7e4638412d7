/*
 * Jackson deserializer that reads a schema version from its string form through
 * SchemaVersion.parse.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

class SchemaVersionDeserializer extends StdDeserializer<SchemaVersion> {

    SchemaVersionDeserializer() {
        super(SchemaVersion.class);
    }

    @Override
    public SchemaVersion deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        final String value = p.getValueAsString();
        // When the parser offers no string value, the latest version is assumed instead of
        // failing; malformed strings still throw from parse.
        if (value == null) {
            return SchemaVersion.latest();
        }
        return SchemaVersion.parse(value);
    }
}
