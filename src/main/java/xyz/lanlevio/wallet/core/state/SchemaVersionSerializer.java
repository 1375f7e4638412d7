/*
 * Jackson serializer that writes a schema version as a single JSON string.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

class SchemaVersionSerializer extends StdSerializer<SchemaVersion> {

    SchemaVersionSerializer() {
        super(SchemaVersion.class);
    }

    @Override
    public void serialize(SchemaVersion value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // toString yields "major.minor", so V1_1 becomes "1.1", the form the deserializer parses
        // back.
        gen.writeString(value.toString());
    }
}
