/*
 * Lists decrypted Nostr direct messages. Command-line options become a DmService.DmQuery,
 * dmService.list runs it, and the results are printed. With the parent --json flag the output is a
 * JSON array; otherwise each message gets a header line followed by its indented content.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;

@Command(name = "dm-list", description = "List decrypted Nostr direct messages (NIP-04)")
public class DmListCmd implements Runnable {

    @ParentCommand
    WalletMain parent;

    private final DmService dmService;

    @Option(names = "--since", description = "Lower bound timestamp (epoch seconds)")
    Long since;

    @Option(names = "--until", description = "Upper bound timestamp (epoch seconds)")
    Long until;

    /**
     * Passed straight into the query. Without --limit the value is 50.
     */
    @Option(names = "--limit", description = "Max messages to return (default: 50)")
    int limit = 50;

    @Option(names = "--authors", description = "Comma-separated sender pubkeys (hex)")
    String authors;

    @Option(names = "--recipients", description = "Comma-separated recipient pubkeys (hex)")
    String recipients;

    public DmListCmd(DmService dmService) {
        // The service is required at construction, so a null DmService fails right away instead of
        // at run time.
        this.dmService = Objects.requireNonNull(dmService);
    }

    @Override
    public void run() {
        List<String> authorList = splitOpt(authors);
        List<String> recipientList = splitOpt(recipients);
        // An absent --since or --until becomes a null bound, and a given one is read as epoch
        // seconds. For example 1700000000 gives Instant.ofEpochSecond(1700000000).
        DmService.DmQuery query = new DmService.DmQuery(
                since != null ? Instant.ofEpochSecond(since) : null,
                until != null ? Instant.ofEpochSecond(until) : null,
                limit,
                authorList,
                recipientList
        );
        List<DmMessage> messages = dmService.list(query);
        // As in BalanceCmd, JSON is used only when a WalletMain parent exists and its --json flag
        // is set.
        if (parent != null && parent.jsonOutput) {
            // Only the content field goes through escape, and every other field is inserted as it
            // is. createdAt is written as a bare number of epoch seconds.
            String json = messages.stream()
                    .map(m -> "{\"eventId\":\"" + m.eventId() + "\",\"sender\":\"" + m.senderPubkeyHex() +
                            "\",\"recipient\":\"" + m.recipientPubkeyHex() + "\",\"content\":\"" + escape(m.content()) +
                            "\",\"createdAt\":" + m.createdAt().getEpochSecond() + "}")
                    .collect(Collectors.joining(",", "[", "]"));
            System.out.println(json);
        } else {
            // Text mode prints the Instant in ISO form, then the sender, recipient and event id,
            // and puts the content on a second, indented line.
            for (DmMessage m : messages) {
                System.out.println(m.createdAt() + " sender=" + m.senderPubkeyHex() +
                        " recipient=" + m.recipientPubkeyHex() + " id=" + m.eventId() + "\n  " + m.content());
            }
        }
    }

    /**
     * Null or blank input gives an empty list. Otherwise the value is split on commas, each part
     * is trimmed and empty parts are dropped, so " a, ,b " gives [a, b].
     */
    private static List<String> splitOpt(String v) {
        if (v == null || v.isBlank()) return List.of();
        return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Other control characters such as \r or \t are left unchanged.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
