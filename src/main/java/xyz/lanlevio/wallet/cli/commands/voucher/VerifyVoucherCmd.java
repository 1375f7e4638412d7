/*
 * Checks one voucher's signature and expiry through the service and prints the results, optionally
 * followed by a status refreshed through the service's online lookup. run loads the config and
 * initialises the service first. It then prints the offline result, the optional online section,
 * and finally a verdict. The verdict depends only on the offline result, so the online section is
 * informational.
 */
package xyz.lanlevio.wallet.cli.commands.voucher;

import java.util.Optional;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.commands.WalletServiceCommand;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Command to verify a voucher using NUT-11 BIP-340 Schnorr signature validation.
 *
 * <p>Usage: verify &lt;voucher-id&gt; [--online]
 */
@CommandLine.Command(
        name = "verify",
        description = "Verify a voucher with BIP-340 Schnorr signature validation (NUT-11)"
)
public class VerifyVoucherCmd extends WalletServiceCommand<VoucherService> {

    @CommandLine.Parameters(index = "0", description = "Voucher ID to verify")
    String voucherId;

    /**
     * When set, a refreshStatus call follows the offline check. Its outcome is printed but does
     * not change the final verdict.
     */
    @CommandLine.Option(names = "--online", description = "Query Nostr ledger for online verification")
    boolean online;

    public VerifyVoucherCmd(VoucherService service) {
        super(service);
    }

    @Override
    public void run() {
        // The service must be initialised with the loaded config before verifyVoucher or
        // refreshStatus is called.
        WalletConfig config = WalletConfig.load();
        service.init(config);

        try {
            // Verify cryptographic signature (NUT-11)
            VoucherService.VerifyVoucherResult result = service.verifyVoucher(
                    new VoucherService.VerifyVoucherRequest(voucherId));

            System.out.println("Cryptographic Verification");
            System.out.println("===========================");
            System.out.println("Voucher ID:       " + result.voucherId());
            System.out.println("Signature Valid:  " + (result.signatureValid() ? "Yes ✅" : "No ❌"));
            System.out.println("Expired:          " + (result.expired() ? "Yes ❌" : "No ✅"));
            System.out.println("Status:           " + result.status());

            if (online) {
                System.out.println();
                System.out.println("Online Verification");
                System.out.println("===================");

                // UnsupportedOperationException is caught here so the offline verdict below is
                // still printed. Other exceptions fall through to the outer handlers.
                try {
                    Optional<StoredVoucher> refreshed = service.refreshStatus(voucherId);
                    if (refreshed.isPresent()) {
                        StoredVoucher updated = refreshed.get();
                        System.out.println("Ledger Status: " + updated.status());
                        System.out.println("Valid:         " + (updated.isActive() ? "Yes ✅" : "No ❌"));
                    } else {
                        // An empty result means no refreshed voucher was returned, and the command
                        // continues rather than failing.
                        System.err.println("⚠ Could not query Nostr ledger");
                    }
                } catch (UnsupportedOperationException e) {
                    System.err.println("⚠ Online verification not yet implemented");
                    System.err.println(e.getMessage());
                }
            }

            System.out.println();
            // Validity comes from the offline result; when it is invalid, its message gives the
            // reason.
            if (result.isValid()) {
                System.out.println("✅ Voucher is VALID and can be redeemed");
            } else {
                System.out.println("❌ Voucher is INVALID (cannot be redeemed)");
                System.out.println("   Reason: " + result.message());
            }

        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised inside the try, including one from the online
            // step, is reported as a missing voucher and wrapped with its cause.
            System.err.println("❌ Voucher not found: " + voucherId);
            throw new CommandLine.ExecutionException(
                    new CommandLine(this),
                    "Voucher not found",
                    e
            );
        } catch (Exception e) {
            // All other failures print their message and are wrapped in an ExecutionException.
            System.err.println("❌ Failed to verify voucher: " + e.getMessage());
            throw new CommandLine.ExecutionException(
                    new CommandLine(this),
                    "Failed to verify voucher",
                    e
            );
        }
    }
}
