// Stand-in for the nsec-bunker-java admin key manager: key create/import/list/unlock/delete on the bunker.
package xyz.lanlevio.nsecbunker.admin.key;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;

public class KeyManager {

    private final NsecBunkerAdminClient client;

    public KeyManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    /** Creates a new key in the bunker. */
    public CompletableFuture<BunkerKey> createKey(String name, String passphrase) {
        return client.call(b -> b.createKey(name, null, passphrase));
    }

    /** Creates a key from existing key material (nsec or hex). */
    public CompletableFuture<BunkerKey> createKey(String name, String nsec, String passphrase) {
        return client.call(b -> b.createKey(name, nsec, passphrase));
    }

    public CompletableFuture<List<BunkerKey>> listKeys() {
        return client.call(b -> b.listKeys());
    }

    public CompletableFuture<BunkerKey> getKeyDetails(String name) {
        return client.call(b -> b.getKey(name));
    }

    public CompletableFuture<Boolean> unlockKey(String name, String passphrase) {
        return client.call(b -> b.unlockKey(name, passphrase));
    }

    public CompletableFuture<Boolean> deleteKey(String name) {
        return client.call(b -> b.deleteKey(name));
    }
}
