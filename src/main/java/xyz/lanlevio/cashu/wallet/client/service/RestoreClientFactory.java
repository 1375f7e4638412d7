/*
 * Makes a RequestRestore from a base URL, keyset and restore request; it has one method, so a
 * lambda can implement it.
 */
package xyz.lanlevio.cashu.wallet.client.service;

import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.entities.rest.PostRestoreRequest;
import xyz.lanlevio.cashu.wallet.client.impl.RequestRestore;

@FunctionalInterface
public interface RestoreClientFactory {
    RequestRestore create(String baseUrl, KeySet keySet, PostRestoreRequest request);
}
