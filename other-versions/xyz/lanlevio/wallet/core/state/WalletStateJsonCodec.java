package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Utility class for creating {@link ObjectMapper} instances configured for
 * wallet state serialisation.
 */
public final class WalletStateJsonCodec {

    private WalletStateJsonCodec() {
    }

    public static ObjectMapper newObjectMapper() {
        return JsonMapper.builder()
                .addModule(new WalletStateModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }
}
