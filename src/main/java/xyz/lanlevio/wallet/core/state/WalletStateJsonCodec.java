package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Factory for creating {@link ObjectMapper} instances configured for wallet state serialization.
 * 
 * <p>The configuration disables FAIL_ON_UNKNOWN_PROPERTIES.
 */
public final class WalletStateJsonCodec {

    private WalletStateJsonCodec() {
    }

    /**
     * Creates a new {@link ObjectMapper} configured for wallet state serialization.
     * 
     * <p>The mapper is configured with:
     * <ul>
     *   <li>{@link WalletStateModule} for custom serialization logic</li>
     *   <li>FAIL_ON_UNKNOWN_PROPERTIES disabled</li>
     * </ul>
     * 
     * @return a configured ObjectMapper instance
     */
    public static ObjectMapper newObjectMapper() {
        // Unknown properties are tolerated, so newer exports with extra fields can still be read
        // by this mapper.
        return JsonMapper.builder()
                .addModule(new WalletStateModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }
}
