/*
 * Checks that VoucherLedgerAdapter publishes a voucher and a later status change through
 * NostrGatewayService and reads the voucher back with the newest status. The gateway is a Mockito
 * mock backed by a list: publish appends to it, and queryEvents returns all of it whatever the
 * filter. The adapter must therefore pick out the voucher and its latest status among every stored
 * event.
 */
package xyz.lanlevio.wallet.core.nostr.voucher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * A voucher published to the ledger comes back through {@link VoucherConverter} with its fields
 * and its latest status.
 */
class VoucherLedgerAdapterRoundTripTest {

    @Test
    void publishedVoucherComesBackWithLatestStatus(@TempDir Path home) {
        // The "relay" keeps every published event and answers every query with all of them.
        List<NostrEvent> relay = new CopyOnWriteArrayList<>();
        NostrGatewayService gateway = Mockito.mock(NostrGatewayService.class);
        // One configured relay URL, for code in the adapter that reads the relay list.
        Mockito.when(gateway.getConfiguredRelayUrls()).thenReturn(List.of("ws://localhost:7777"));
        Mockito.doAnswer(inv -> relay.add(inv.getArgument(0))).when(gateway).publish(any(NostrEvent.class));
        // List.copyOf returns a snapshot, so later publishes cannot change a result already handed
        // out.
        Mockito.when(gateway.queryEvents(any(), any())).thenAnswer(inv -> List.copyOf(relay));
        VoucherLedgerAdapter ledger = new VoucherLedgerAdapter(gateway, new IdentityKeyService(home));

        // The signature and public key fields are 128 and 64 hex characters; the five trailing
        // nulls leave the optional fields empty.
        StoredVoucher voucher = new StoredVoucher(UUID.randomUUID().toString(), "issuer", "EUR",
                2500L, 2, 1_900_000_000L, "gift", BackingStrategy.PROPORTIONAL, 1.0, Map.of(),
                "ab".repeat(64), "cd".repeat(32), Instant.now(), "issued",
                null, null, null, null, null);
        ledger.publishVoucher(voucher, VoucherStatus.ISSUED);
        // The status change is published after the ISSUED record, and the query must prefer it.
        ledger.updateStatus(voucher.voucherId(), VoucherStatus.REDEEMED);

        StoredVoucher back = ledger.queryVoucher(voucher.voucherId()).orElseThrow();
        // Status comes back in lower-case text form, the same form the voucher was built with.
        assertThat(back.status()).isEqualTo("redeemed");
        // Only these fields are compared; the creation time and the trailing optional fields are
        // left out.
        assertThat(back).usingRecursiveComparison()
                .comparingOnlyFields("voucherId", "issuerId", "unit", "faceValue", "faceDecimals",
                        "expiresAt", "memo", "backingStrategy", "issuanceRatio",
                        "issuerSignature", "issuerPublicKey")
                .isEqualTo(voucher);
        // queryEvents still returns every stored event here, so exists must check the voucher id
        // itself to report an unknown one as absent.
        assertThat(ledger.exists(UUID.randomUUID().toString())).isFalse();
    }
}
