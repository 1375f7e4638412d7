/*
 * A generic re-export of the nut03 swap request with T bounded by Secret; the constructor passes
 * the input proofs and the blinded output messages to the superclass unchanged.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

public class PostSwapRequest<T extends Secret> extends xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest<T> {
    public PostSwapRequest() {
        super();
    }

    public PostSwapRequest(List<Proof<T>> proofs, List<BlindedMessage> blindedMessages) {
        super(proofs, blindedMessages);
    }
}
