/*
 * Describes a POST that pays a melt quote with proofs; the type parameter fixes the secret type of
 * the proofs in the request body, and the answer is read into PostMeltResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.util.Locale;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request paying a melt quote with proofs (NUT-05), POST /melt/{method}.
 */
@Nut(value = 5)
public class RequestMeltToken<T extends Secret> extends AbstractRequestBase<PostMeltResponse, PostMeltRequest<T>> {

    public RequestMeltToken(@NonNull String baseUrl, @NonNull PaymentMethod paymentMethod,
                            @NonNull PostMeltRequest<T> postMeltRequest) {
        // Uses the same Locale.ROOT lowercasing as the melt quote path, so one PaymentMethod
        // always yields the same method segment in both calls.
        super(baseUrl, "/melt/" + paymentMethod.name().toLowerCase(Locale.ROOT), "POST", postMeltRequest,
                PostMeltResponse.class);
    }

}
