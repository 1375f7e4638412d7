/*
 * Sends one encrypted direct message through the injected DmService, built from the --to and
 * --content options, and prints the resulting event id. The id is printed as a one-field JSON
 * object when the parent command's JSON flag is set, and as a plain line otherwise.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.Objects;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendResult;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;

@Command(name = "dm-send", description = "Send an encrypted Nostr direct message (NIP-04)")
public class DmSendCmd implements Runnable {

    @ParentCommand
    WalletMain parent;

    private final DmService dmService;

    @Option(names = "--to", required = true, description = "Recipient Nostr pubkey (x-only hex)")
    String recipient;

    @Option(names = "--content", required = true, description = "Message content to encrypt and send")
    String content;

    public DmSendCmd(DmService dmService) {
        this.dmService = Objects.requireNonNull(dmService);
    }

    @Override
    public void run() {
        // Any exception thrown by send propagates out of run, so neither output line is printed
        // when sending fails.
        DmSendResult result = dmService.send(DmSendRequest.now(recipient, content));
        // picocli only injects parent when this runs as a subcommand; a null parent falls back to
        // plain text output.
        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"eventId\":\"" + result.eventId() + "\"}");
        } else {
            System.out.println("DM sent, eventId=" + result.eventId());
        }
    }
}
