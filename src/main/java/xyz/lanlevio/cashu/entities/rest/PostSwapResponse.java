/*
 * Re-exports the nut03 swap response here; the list constructor hands the blind signatures to the
 * superclass unchanged.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.BlindSignature;

public class PostSwapResponse extends xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse {
    public PostSwapResponse() {
        super();
    }

    public PostSwapResponse(List<BlindSignature> blindSignatures) {
        super(blindSignatures);
    }
}
