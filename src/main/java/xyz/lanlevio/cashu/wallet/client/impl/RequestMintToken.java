/*
 * Describes a POST that mints the outputs of a quote; the type parameter fixes the secret type
 * carried by the request body, and the answer is read into PostMintResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.util.Locale;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request minting the outputs of a paid quote (NUT-04), POST /mint/{method}.
 */
@Nut(value = 4)
public class RequestMintToken<T extends Secret> extends AbstractRequestBase<PostMintResponse, PostMintRequest<T>> {

    public RequestMintToken(@NonNull String baseUrl, @NonNull PaymentMethod paymentMethod,
                            @NonNull PostMintRequest<T> postMintRequest) {
        // Uses the same Locale.ROOT lowercasing as the mint quote path, so one PaymentMethod
        // always yields the same method segment in both calls.
        super(baseUrl, "/mint/" + paymentMethod.name().toLowerCase(Locale.ROOT), "POST", postMintRequest,
                PostMintResponse.class);
    }

}
