/*
 * Describes a bodiless GET of the mint's keyset list; execute on the base class sends it and reads
 * the JSON answer into GetActiveKeySetsResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for the keysets of a mint (NUT-02), GET /keysets.
 */
@Nut(value = 2)
public class RequestActiveKeysets extends AbstractRequestBase<GetActiveKeySetsResponse, Void> {

    public RequestActiveKeysets(@NonNull String baseUrl) {
        super(baseUrl, "/keysets", "GET", null, GetActiveKeySetsResponse.class);
    }

}
