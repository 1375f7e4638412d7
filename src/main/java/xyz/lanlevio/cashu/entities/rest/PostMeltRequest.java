/*
 * A generic re-export of the nut05 melt request; the type parameter T, bounded by Secret, passes
 * through so the proofs keep their secret type.
 */
package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

public class PostMeltRequest<T extends Secret> extends xyz.lanlevio.cashu.entities.rest.nut05.PostMeltRequest<T> {
    public PostMeltRequest() {
        super();
    }

    public PostMeltRequest(String quoteId, List<Proof<T>> proofs) {
        super(quoteId, proofs);
    }
}
