/*
 * Sets up a POST request to the "/restore" path for the given base URL, sending a
 * PostRestoreRequest and expecting a PostRestoreResponse.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.PostRestoreResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request to restore wallet state
 */
@Nut(value = 9)
public class RequestRestore extends AbstractRequestBase<PostRestoreResponse, PostRestoreRequest> {

    public RequestRestore(@NonNull String baseUrl, @NonNull PostRestoreRequest postRestoreRequest) {
        // The response type goes in as a Class object because the generic type argument is erased
        // at runtime.
        super(baseUrl, "/restore", "POST", postRestoreRequest, PostRestoreResponse.class);
    }

}
