package xyz.lanlevio.cashu.wallet.proto.service;

import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;

/**
 * Low-level client for state verification operations.
 */
public interface CheckStateClient {
    /**
     * Checks the state of the given token secrets.
     */
    PostCheckStateResponse checkState(String mintUrl, PostCheckStateRequest request);
}
