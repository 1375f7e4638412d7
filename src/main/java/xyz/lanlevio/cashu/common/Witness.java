package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NUT-11 witness. On the wire it is a string holding the JSON object
 * {@code {"signatures": ["<hex>", ...]}}.
 */
public class Witness {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<String> signatures = new ArrayList<>();

    public void addSignature(String signatureHex) {
        signatures.add(signatureHex);
    }

    public List<String> getSignatures() {
        // A copy, so signatures can be added only through addSignature.
        return List.copyOf(signatures);
    }

    /** The witness string as it is written into a proof. */
    @JsonValue
    @Override
    public String toString() {
        try {
            // Written as a JSON string, so a proof holds the witness as a quoted, escaped string
            // rather than a nested object.
            return JSON.writeValueAsString(Map.of("signatures", signatures));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("witness could not be written", e);
        }
    }
}
