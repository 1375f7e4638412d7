/*
 * Describes a POST that swaps proofs for new outputs; the type parameter fixes the secret type of
 * the proofs in the JSON body, and the answer is read into PostSwapResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request swapping proofs for new outputs (NUT-03), POST /swap.
 */
@Nut(value = 3)
public class RequestSwapToken<T extends Secret> extends AbstractRequestBase<PostSwapResponse, PostSwapRequest<T>> {

    public RequestSwapToken(@NonNull String baseUrl, @NonNull PostSwapRequest<T> postSwapRequest) {
        // The path has no method segment, unlike the mint and melt paths.
        super(baseUrl, "/swap", "POST", postSwapRequest, PostSwapResponse.class);
    }

}
