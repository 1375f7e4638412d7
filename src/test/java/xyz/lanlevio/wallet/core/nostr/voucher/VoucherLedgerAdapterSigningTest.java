/*
 * Builds a VoucherLedgerAdapter from a mocked gateway and a real key service kept in a temporary
 * directory. It then reads the adapter's private ledger port by reflection and checks that the
 * port holds an issuer identity whose public key contains the wallet's own key hex.
 */
package xyz.lanlevio.wallet.core.nostr.voucher;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/**
 * Checks that {@link VoucherLedgerAdapter} builds its ledger port with a signing
 * identity, and that this identity carries the wallet's own public key.
 */
class VoucherLedgerAdapterSigningTest {

    @Test
    @DisplayName("the ledger is constructed with a signing identity, not just a pubkey")
    void ledgerCanSign(@TempDir Path home) throws Exception {
        NostrGatewayService gateway = Mockito.mock(NostrGatewayService.class);
        // Without this stub, the mock would return an empty list of relays.
        Mockito.when(gateway.getConfiguredRelayUrls()).thenReturn(List.of("ws://localhost:7777"));

        IdentityKeyService keys = identityKeyServiceIn(home);
        // The key is loaded first so the test has the expected public key to compare against.
        IdentityKey identity = keys.loadOrCreate();

        VoucherLedgerAdapter adapter = new VoucherLedgerAdapter(gateway, keys);

        // Fields are read by name, so renaming ledgerPort or issuerIdentity makes this throw
        // NoSuchFieldException.
        Object ledger = readField(adapter, "ledgerPort");
        Object issuerIdentity = readField(ledger, "issuerIdentity");

        Assertions.assertThat(issuerIdentity)
                .as("a ledger with no identity cannot publish, and fails once per voucher")
                .isNotNull();
        Object pubKey = issuerIdentity.getClass().getMethod("getPublicKey").invoke(issuerIdentity);
        // The check ignores case, so upper- and lower-case hex output both match.
        Assertions.assertThat(pubKey.toString())
                .as("the ledger must sign as this wallet, not as an unrelated key")
                .containsIgnoringCase(identity.publicKeyHex());
    }

    private IdentityKeyService identityKeyServiceIn(Path home) {
        // Keys are kept in a throwaway directory.
        return new IdentityKeyService(home);
    }

    private static Object readField(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself and never its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static final String IDENTITY_FIELD = "issuerIdentity";
}
