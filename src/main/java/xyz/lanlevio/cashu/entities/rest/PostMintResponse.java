/*
 * Re-exports the nut04 mint response here; the list constructor hands the blind signatures to the
 * superclass unchanged.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.BlindSignature;

public class PostMintResponse extends xyz.lanlevio.cashu.entities.rest.nut04.PostMintResponse {
    public PostMintResponse() {
        super();
    }

    public PostMintResponse(List<BlindSignature> blindSignatures) {
        super(blindSignatures);
    }
}
