/*
 * Re-exports the nut07 check-state request in the rest package, passing both constructors straight
 * to the nut07 superclass.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.HashToCurveSecret;

public class PostCheckStateRequest extends xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest {
    public PostCheckStateRequest() {
        super();
    }

    public PostCheckStateRequest(List<HashToCurveSecret> hashToCurveSecrets) {
        super(hashToCurveSecrets);
    }
}
