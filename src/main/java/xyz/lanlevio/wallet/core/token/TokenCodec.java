package xyz.lanlevio.wallet.core.token;

/**
 * Wallet-core internal codec abstraction for token serialization/deserialization.
 *
 * <p>This interface operates on {@link TokenEnvelope}, not SDK-native classes
 * like {@code TokenV3}. Implementations convert between the envelope and their
 * specific wire format.
 */
public interface TokenCodec {
    String encode(TokenEnvelope envelope) throws TokenDecodingException;

    /**
     * Implementations reject null, blank or malformed input with TokenDecodingException rather
     * than returning null or a partial envelope.
     */
    TokenEnvelope decode(String serialized) throws TokenDecodingException;
}
