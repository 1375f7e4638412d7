/*
 * A generic re-export of the nut04 mint request that keeps T bounded by Secret. Its full
 * constructor forwards the quote id, blinded messages, secrets and blinding factors to the
 * superclass in that order, with no checks here.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Secret;

public class PostMintRequest<T extends Secret> extends xyz.lanlevio.cashu.entities.rest.nut04.PostMintRequest<T> {
    public PostMintRequest() {
        super();
    }

    public PostMintRequest(String quoteId, List<BlindedMessage> blindedMessages,
                           List<T> secrets,
                           List<byte[]> blindingFactors) {
        super(quoteId, blindedMessages, secrets, blindingFactors);
    }
}
