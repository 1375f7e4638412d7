package xyz.lanlevio.wallet.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.OptionalInt;

/**
 * Extracts the cashu-protocol error code from a mint rejection body, if present.
 *
 * <p>The code is read from a numeric {@code "code"} field of a JSON body; anything else yields
 * an empty result.</p>
 */
public final class MintErrorBody {

    /**
     * Uses its own mapper so no shared configuration changes how error bodies are read.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private MintErrorBody() { }

    /**
     * Null, blank or non-JSON bodies give an empty result instead of throwing.
     */
    public static OptionalInt code(final String body) {
        if (body == null || body.isBlank()) {
            return OptionalInt.empty();
        }
        try {
            final JsonNode code = JSON.readTree(body).get("code");
            // Both checks are needed: canConvertToInt alone accepts 12.0, and isIntegralNumber
            // alone accepts values beyond int range.
            return code != null && code.canConvertToInt() && code.isIntegralNumber()
                    ? OptionalInt.of(code.intValue())
                    : OptionalInt.empty();
        } catch (final IOException notJson) {
            return OptionalInt.empty();
        }
    }
}
