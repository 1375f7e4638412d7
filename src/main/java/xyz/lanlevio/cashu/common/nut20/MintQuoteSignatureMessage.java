package xyz.lanlevio.cashu.common.nut20;

import java.nio.charset.StandardCharsets;
import java.util.List;

import xyz.lanlevio.cashu.common.BlindedMessage;

/**
 * The NUT-20 message a wallet signs to prove it holds a locked mint quote:
 * {@code quote + B_0 + ... + B_(n-1)}, the hex of each output's blinded message, UTF-8 encoded.
 * The signature is over its SHA-256.
 */
public final class MintQuoteSignatureMessage {

    private MintQuoteSignatureMessage() {
    }

    public static byte[] forQuote(String quoteId, List<BlindedMessage> outputs) {
        // No separators are added between the quote and the outputs, or between outputs.
        StringBuilder message = new StringBuilder(quoteId);
        for (BlindedMessage output : outputs) {
            // Lowercase hex from BaseKey.toString. Outputs are appended in list order, so
            // reordering them changes the signed message.
            message.append(output.getBlindedMessage().toString());
        }
        return message.toString().getBytes(StandardCharsets.UTF_8);
    }
}
