/*
 * Describes a POST asking for the states of proofs, with the request entity serialized as the JSON
 * body and the answer read into PostCheckStateResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for the states of proofs (NUT-07), POST /checkstate.
 */
@Nut(value = 7)
public class RequestCheckState extends AbstractRequestBase<PostCheckStateResponse, PostCheckStateRequest> {

    public RequestCheckState(@NonNull String baseUrl, @NonNull PostCheckStateRequest postCheckStateRequest) {
        // The payload is never null here, so the base class always adds a JSON Content-Type
        // header.
        super(baseUrl, "/checkstate", "POST", postCheckStateRequest, PostCheckStateResponse.class);
    }

}
