/*
 * Groups ShowVoucherCmd and VerifyVoucherCmd under "voucher"; run on its own, it prints the
 * command's usage to stdout.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.commands.voucher.ShowVoucherCmd;
import xyz.lanlevio.wallet.cli.commands.voucher.VerifyVoucherCmd;

/**
 * Parent of the voucher subcommands; alone it prints usage.
 */
@CommandLine.Command(name = "voucher",
        description = "Inspect and verify stored vouchers.",
        mixinStandardHelpOptions = true,
        subcommands = {
                ShowVoucherCmd.class,
                VerifyVoucherCmd.class
        })
public class VoucherCmd implements Runnable {
    @Override
    public void run() { CommandLine.usage(this, System.out); }
}
