/*
 * Prints one stored voucher, looked up by its ID, either as labelled plain-text fields or as
 * pretty-printed JSON. run loads the wallet config and initialises the shared service before the
 * lookup, then picks one printer from the --json flag. The plain printer uses two helpers to
 * derive the status label and to shorten the signature. Every failure prints a message on stderr
 * and ends as a picocli ExecutionException.
 */
package xyz.lanlevio.wallet.cli.commands.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Instant;
import java.util.Optional;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.commands.WalletServiceCommand;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Command to show detailed information about a specific voucher.
 *
 * <p>Usage: show &lt;voucher-id&gt; [--json]
 */
@CommandLine.Command(
        name = "show",
        description = "Show details of a specific voucher"
)
public class ShowVoucherCmd extends WalletServiceCommand<VoucherService> {

    /**
     * First positional argument; the ID is passed unchanged to the service lookup and echoed in
     * the not-found message.
     */
    @CommandLine.Parameters(index = "0", description = "Voucher ID")
    String voucherId;

    @CommandLine.Option(names = "--json", description = "Output JSON")
    boolean jsonOutput;

    /**
     * The service is handed to the base command, which exposes it as the service field that run
     * relies on.
     */
    public ShowVoucherCmd(VoucherService service) {
        super(service);
    }

    @Override
    public void run() {
        // The config must be loaded and passed to init before getVoucher is called, because the
        // lookup runs on the initialised service.
        WalletConfig config = WalletConfig.load();
        service.init(config);

        try {
            Optional<StoredVoucher> voucherOpt = service.getVoucher(voucherId);

            // A missing voucher prints to stderr and throws without a cause. The
            // ExecutionException catch below rethrows it as is, so it is not rewrapped as a
            // generic failure.
            if (voucherOpt.isEmpty()) {
                System.err.println("❌ Voucher not found: " + voucherId);
                throw new CommandLine.ExecutionException(
                        new CommandLine(this),
                        "Voucher not found"
                );
            }

            StoredVoucher voucher = voucherOpt.get();

            if (jsonOutput) {
                printJsonOutput(voucher);
            } else {
                printPlainOutput(voucher);
            }

        } catch (CommandLine.ExecutionException e) {
            // This also passes through the serialization failure raised by printJsonOutput, which
            // keeps its own message.
            throw e;
        } catch (Exception e) {
            // Any other exception from the lookup or the plain printer is reported with its
            // message and wrapped, keeping the original as the cause.
            System.err.println("❌ Failed to show voucher: " + e.getMessage());
            throw new CommandLine.ExecutionException(
                    new CommandLine(this),
                    "Failed to show voucher",
                    e
            );
        }
    }

    private void printPlainOutput(StoredVoucher voucher) {
        System.out.println("Voucher Details");
        System.out.println("===============");
        System.out.println();
        System.out.println("ID:              " + voucher.voucherId());
        System.out.println("Issuer:          " + voucher.issuerId());
        System.out.println("Amount:          " + voucher.faceValue() + " " + voucher.unit());
        System.out.println("Status:          " + formatStatus(voucher));
        System.out.println("Issued:          " + voucher.issuedAt());

        // expiresAt is read as epoch seconds; a null value means the voucher has no expiry.
        if (voucher.expiresAt() != null) {
            Instant expiry = Instant.ofEpochSecond(voucher.expiresAt());
            System.out.println("Expires:         " + expiry +
                    (voucher.isExpired() ? " (EXPIRED)" : ""));
        } else {
            System.out.println("Expires:         Never");
        }

        if (voucher.memo() != null) {
            System.out.println("Memo:            " + voucher.memo());
        }

        System.out.println();
        System.out.println("Cryptographic Details");
        System.out.println("---------------------");
        System.out.println("Issuer Pubkey:   " + voucher.issuerPublicKey());
        // Only the first 32 characters of the signature are shown. A null signature prints just
        // the ellipsis.
        System.out.println("Signature:       " + truncate(voucher.issuerSignature(), 32) + "…");
        System.out.println();
        System.out.println("Active:          " + (voucher.isActive() ? "Yes" : "No"));
    }

    private void printJsonOutput(StoredVoucher voucher) {
        try {
            ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
            System.out.println(mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(voucher));
        } catch (Exception e) {
            throw new CommandLine.ExecutionException(
                    new CommandLine(this),
                    "Failed to serialize voucher to JSON",
                    e
            );
        }
    }

    /**
     * Expiry takes precedence over the stored status, so an expired voucher reads EXPIRED whatever
     * its status string. Otherwise the status is upper-cased, e.g. active becomes ACTIVE.
     */
    private String formatStatus(StoredVoucher voucher) {
        if (voucher.isExpired()) {
            return "EXPIRED";
        }
        return voucher.status().toUpperCase();
    }

    /**
     * Returns an empty string for null and at most maxLen leading characters otherwise. For
     * example, a 40-character string with maxLen 32 keeps its first 32 characters.
     */
    private String truncate(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        return s.length() > maxLen ? s.substring(0, maxLen) : s;
    }
}
