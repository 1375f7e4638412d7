/*
 * Describes a bodiless GET of one keyset's public keys, read into GetKeySetsResponse; execute on
 * the base class performs the call.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.springframework.web.util.UriUtils;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for the public keys of one keyset (NUT-01), GET /keys/{keyset_id}.
 */
@Nut(value = 1)
public class RequestKeySetPublicKey extends AbstractRequestBase<GetKeySetsResponse, Void> {

    public RequestKeySetPublicKey(@NonNull String baseUrl, @NonNull String keysetId) {
        // The keyset ID is percent-encoded as one path segment, so a reserved character such as /
        // or ? in it cannot split or end the path.
        super(baseUrl, "/keys/" + UriUtils.encodePathSegment(keysetId, StandardCharsets.UTF_8), "GET", null,
                GetKeySetsResponse.class);
    }

}
