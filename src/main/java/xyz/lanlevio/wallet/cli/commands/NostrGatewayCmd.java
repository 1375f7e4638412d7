/*
 * Defines a picocli command tree for Nostr relay work: a root `nostr` command that only prints
 * usage, and subcommands that list relays, publish an ad hoc event, open timed subscriptions, and
 * publish or fetch Cashu wallet snapshots and history. Each leaf command takes a
 * NostrGatewayService in its constructor and routes its work through it, either directly or
 * through CashuNipPublisher and CashuNipReader. Comma-separated options are split, trimmed and
 * stripped of blank items. When no relay list is given, calls go to the service overloads that
 * take no targets. Subscription commands open a closeable subscription, sleep for at least one
 * second while a callback prints what arrives, and then close it.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nostr.base.Kind;
import nostr.base.PublicKey;

import picocli.CommandLine;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistory;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryType;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.service.CashuNipPublisher;
import xyz.lanlevio.wallet.core.nostr.cashu.service.CashuNipReader;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;

/**
 * Root of the command tree: picocli routes the first argument to one of the listed subcommands,
 * and mixinStandardHelpOptions adds the help and version flags.
 */
@CommandLine.Command(name = "nostr",
        description = "Inspect and interact with configured Nostr relays.",
        mixinStandardHelpOptions = true,
        subcommands = {
                NostrGatewayCmd.ListRelays.class,
                NostrGatewayCmd.Publish.class,
                NostrGatewayCmd.Subscribe.class,
                NostrGatewayCmd.SubscribeAdv.class,
                NostrGatewayCmd.CashuCmd.class
        })
public class NostrGatewayCmd implements Runnable {

    @Override
    public void run() {
        // Runs only when no subcommand is given, so the root just prints its usage, including the
        // subcommand list, to standard output.
        CommandLine.usage(this, System.out);
    }

    @CommandLine.Command(name = "list", description = "List configured relay endpoints and authentication state.")
    public static class ListRelays implements Runnable {
        private final NostrGatewayService gatewayService;

        /**
         * There is no no-arg constructor, so picocli can build this class only through a factory
         * that supplies the gateway service; the same holds for every leaf command here.
         */
        public ListRelays(NostrGatewayService gatewayService) {
            this.gatewayService = gatewayService;
        }

        @Override
        public void run() {
            List<NostrRelayOption> options = gatewayService.activeRelayOptions();
            // The emptiness check uses the active relay options, while the listing below comes
            // from a separate relayAuthStates call and prints one line per map entry in that map's
            // iteration order.
            if (options.isEmpty()) {
                System.out.println("No relays configured. Set NOSTR_RELAYS or nostr.relays in config.properties.");
                return;
            }
            System.out.println("Configured Nostr relays:");
            gatewayService.relayAuthStates().forEach(
                    (url, auth) -> System.out.printf(" - %s (auth=%s)%n", url, auth));
        }
    }

    @CommandLine.Command(name = "publish", description = "Publish a test event to configured relays.")
    public static class Publish implements Runnable {
        @CommandLine.Option(names = "--kind", description = "Nostr event kind", defaultValue = "27235")
        int kind;

        @CommandLine.Option(names = "--content", required = true, description = "Event content")
        String content;

        @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs to target")
        String relays;

        private final NostrGatewayService gatewayService;

        public Publish(NostrGatewayService gatewayService) {
            this.gatewayService = gatewayService;
        }

        @Override
        public void run() {
            // The event id is a random UUID string, the author is the hex public key of the wallet
            // signing key, the timestamp is now, the tag list is empty and the last field is null.
            NostrEvent event = new NostrEvent(
                    UUID.randomUUID().toString(),
                    gatewayService.walletSigningKey().publicKeyHex(),
                    kind,
                    content,
                    Instant.now(),
                    List.of(),
                    null
            );
            List<String> targets = relayList();
            // An empty target list selects the overload without targets; otherwise only the listed
            // relay URLs are passed to publish.
            if (targets.isEmpty()) {
                gatewayService.publish(event);
            } else {
                gatewayService.publish(event, targets);
            }
            // Prints the literal text "all configured" instead of a count when no targets were
            // given; two targets print "2 relays".
            System.out.printf("Published event %s to %s relays.%n",
                    event.id(), (targets.isEmpty() ? "all configured" : targets.size()));
        }

        /**
         * Splits --relays on commas, trims each part and drops empty ones, so "a , ,b" yields [a,
         * b]; null or blank input yields an immutable empty list.
         */
        private List<String> relayList() {
            if (relays == null || relays.isBlank()) {
                return List.of();
            }
            return Arrays.stream(relays.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }
    }

    @CommandLine.Command(name = "subscribe", description = "Subscribe for events for a limited duration and print matches.")
    public static class Subscribe implements Runnable {
        @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs to target")
        String relays;

        @CommandLine.Option(names = "--seconds", description = "How long to keep the subscription open", defaultValue = "2")
        int seconds;

        private final NostrGatewayService gatewayService;

        public Subscribe(NostrGatewayService gatewayService) {
            this.gatewayService = gatewayService;
        }

        @Override
        public void run() {
            // Accepts every event, so everything the relays deliver on this subscription reaches
            // printEvent.
            Predicate<NostrEvent> filter = ev -> true;
            var subscription = new NostrSubscription("cli-subscription", filter);
            List<String> targets = relayList();
            // Try-with-resources closes the subscription once the sleep ends or fails, so it stays
            // open only for the wait.
            try (var ignored = targets.isEmpty()
                    ? gatewayService.subscribe(subscription, this::printEvent)
                    : gatewayService.subscribe(targets, subscription, this::printEvent)) {
                // Waits at least one second: --seconds 0 or a negative value still waits 1 second,
                // while 5 waits 5.
                TimeUnit.SECONDS.sleep(Math.max(1, seconds));
            } catch (Exception e) {
                // Any failure, including an interrupted sleep or an exception from opening or
                // closing the subscription, is wrapped in picocli's ExecutionException with a new
                // CommandLine built on this instance.
                throw new CommandLine.ExecutionException(new CommandLine(this), "Subscription failed", e);
            }
        }

        /**
         * Subscription callback for each delivered event; prints only creation time, kind and
         * content.
         */
        private void printEvent(NostrEvent event) {
            System.out.printf("[%s] kind=%d content=%s%n", event.createdAt(), event.kind(), event.content());
        }

        private List<String> relayList() {
            if (relays == null || relays.isBlank()) {
                return List.of();
            }
            return Arrays.stream(relays.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }
    }

    @CommandLine.Command(name = "subscribe-adv", description = "Subscribe using server-side filters (authors, kinds, tags, since/until).")
    public static class SubscribeAdv implements Runnable {
        @CommandLine.Option(names = "--name", description = "Subscription name", defaultValue = "cli-adv")
        String name;

        @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs to target")
        String relays;

        @CommandLine.Option(names = "--seconds", description = "How long to keep the subscription open", defaultValue = "2")
        int seconds;

        @CommandLine.Option(names = "--authors", description = "Comma separated author pubkeys (x-only hex)")
        String authors;

        @CommandLine.Option(names = "--kinds", description = "Comma separated kinds (ints)")
        String kinds;

        @CommandLine.Option(names = "--since", description = "Since (epoch seconds)")
        Long since;

        @CommandLine.Option(names = "--until", description = "Until (epoch seconds)")
        Long until;

        @CommandLine.Option(names = "--ids", description = "Comma separated event ids")
        String ids;

        @CommandLine.Option(names = "--e", description = "Comma separated referenced event ids (#e)")
        String eRefs;

        @CommandLine.Option(names = "--p", description = "Comma separated referenced pubkeys (#p)")
        String pRefs;

        @CommandLine.Option(names = "--d", description = "Comma separated identifiers (#d)")
        String identifiers;

        @CommandLine.Option(names = "--a-kind", description = "Address kind for #a")
        Integer aKind;

        @CommandLine.Option(names = "--a-author", description = "Address author pubkey hex for #a")
        String aAuthor;

        @CommandLine.Option(names = "--a-id", description = "Address identifier for #a")
        String aId;

        @CommandLine.Option(names = "--a-relay", description = "Address relay URL for #a (optional)")
        String aRelay;

        @CommandLine.Option(names = "--tags", description = "Comma separated hashtags (#t) without the '#'")
        String hashtags;

        @CommandLine.Option(names = "--limit", description = "Filters limit", defaultValue = "100")
        int limit;

        private final NostrGatewayService gatewayService;
        /**
         * Starts as accept-all and is replaced in run() before the subscription opens; printEvent
         * reads it for every delivered event.
         */
        private Predicate<NostrEvent> localFilter = ev -> true;

        public SubscribeAdv(NostrGatewayService gatewayService) {
            this.gatewayService = gatewayService;
        }

        @Override
        public void run() {
            var b = NostrFilterBuilder.newBuilder();
            // Authors are normalized to lowercase hex, with npub values decoded, and entries that
            // yield nothing are dropped; the same normalized list feeds the local predicate later.
            java.util.List<String> authorsList = csv(authors).stream()
                    .map(NostrGatewayCmd::normalizePubkey)
                    .filter(Objects::nonNull)
                    .toList();
            if (!authorsList.isEmpty()) {
                b.authors(authorsList.toArray(String[]::new));
            }
            // Each kind must parse as an int; a value such as "x" makes Integer.parseInt throw
            // NumberFormatException before any subscription is opened.
            int[] kindsList = csv(kinds).stream()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .mapToInt(Integer::intValue)
                    .toArray();
            if (kindsList.length > 0) {
                b.kinds(kindsList);
            }
            // Epoch-second options become Instants; an absent option leaves that bound unset in
            // the builder.
            if (since != null) {
                b.since(Instant.ofEpochSecond(since));
            }
            if (until != null) {
                b.until(Instant.ofEpochSecond(until));
            }
            // Ids, #e and #p values go through coerceHex, which strips non-hex characters and
            // drops entries with nothing left, e.g. "0xAB-cd" becomes "ABcd" with its case kept.
            List<String> idsList = csv(ids).stream()
                    .map(NostrGatewayCmd::coerceHex)
                    .filter(Objects::nonNull)
                    .toList();
            if (!idsList.isEmpty()) {
                b.ids(idsList.toArray(String[]::new));
            }
            List<String> eList = csv(eRefs).stream()
                    .map(NostrGatewayCmd::coerceHex)
                    .filter(Objects::nonNull)
                    .toList();
            if (!eList.isEmpty()) {
                b.referencedEvents(eList.toArray(String[]::new));
            }
            List<String> pList = csv(pRefs).stream()
                    .map(NostrGatewayCmd::coerceHex)
                    .filter(Objects::nonNull)
                    .toList();
            if (!pList.isEmpty()) {
                b.referencedPubKeys(pList.toArray(String[]::new));
            }
            // Identifiers and hashtags are only split and trimmed, not hex-coerced.
            java.util.List<String> dList = csv(identifiers);
            if (!dList.isEmpty()) {
                b.identifiers(dList.toArray(String[]::new));
            }
            // The #a address is added only when kind, author and id are all given and the author
            // still contains hex after coercion; the relay part is included only when non-blank.
            if (aKind != null && aAuthor != null && aId != null) {
                String coercedAuthor = coerceHex(aAuthor);
                if (coercedAuthor != null) {
                    if (aRelay != null && !aRelay.isBlank()) b.address(aKind, coercedAuthor, aId, aRelay);
                    else b.address(aKind, coercedAuthor, aId);
                }
            }
            java.util.List<String> tags = csv(hashtags);
            if (!tags.isEmpty()) {
                b.hashtags(tags.toArray(String[]::new));
            }
            // Clamps the limit to at least 1, so --limit 0 or -5 sends a limit of 1.
            b.limit(Math.max(1, limit));

            // Repeats the conditions above to tell whether any filter was set; the #a term re-runs
            // the coercion check so that an author with no hex digits counts as unset, and
            // hashtags count when the raw option string is non-blank.
            boolean anyConfigured = !authorsList.isEmpty() || kindsList.length > 0 || since != null || until != null
                    || !idsList.isEmpty() || !eList.isEmpty() || !pList.isEmpty() || !dList.isEmpty()
                    || (aKind != null && aAuthor != null && aId != null && coerceHex(aAuthor) != null)
                    || (hashtags != null && !hashtags.isBlank());
            // With no filter option at all, the server filter falls back to the text-note kind
            // instead of leaving the kinds open.
            if (!anyConfigured) {
                b.kinds(Kind.TEXT_NOTE);
            }

            NostrServerSideFilter serverFilter = b.build();
            // The local predicate must be assigned before subscribing, because events delivered
            // earlier would be checked against the accept-all default.
            this.localFilter = buildPredicate(authorsList, kindsList, idsList);

            List<String> targets = relayList();
            // Without targets the service receives the name and filter directly; with targets they
            // are wrapped in a NostrSubscription for the targeted overload.
            try (var ignored = targets.isEmpty()
                    ? gatewayService.subscribe(name, serverFilter, this::printEvent)
                    : gatewayService.subscribe(targets, new NostrSubscription(name, serverFilter), this::printEvent)) {
                TimeUnit.SECONDS.sleep(Math.max(1, seconds));
            } catch (Exception e) {
                throw new CommandLine.ExecutionException(new CommandLine(this), "Advanced subscription failed", e);
            }
        }

        private void printEvent(NostrEvent event) {
            // Events failing the local predicate are still reported, but only by creation time and
            // id.
            if (!localFilter.test(event)) {
                System.out.printf("[%s] filtered event id=%s%n", event.createdAt(), event.id());
                return;
            }
            System.out.printf("[%s] kind=%d pubkey=%s content=%s%n",
                    event.createdAt(), event.kind(), event.pubkey(), event.content());
        }

        private List<String> relayList() {
            if (relays == null || relays.isBlank()) return List.of();
            return Arrays.stream(relays.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }

        /**
         * Same splitting rule as relayList, applied to every comma-separated filter option; null
         * or blank input gives an empty list.
         */
        private List<String> csv(String value) {
            if (value == null || value.isBlank()) return List.of();
            return Arrays.stream(value.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }

        /**
         * Builds a client-side check from authors, kinds and ids only; time bounds, tag
         * references, the address and hashtags are left to the relays. Each empty argument adds no
         * condition, so three empty arguments give accept-all.
         */
        private Predicate<NostrEvent> buildPredicate(List<String> authors,
                                                     int[] kinds,
                                                     List<String> ids) {
            Predicate<NostrEvent> predicate = ev -> true;
            if (!authors.isEmpty()) {
                Set<String> authorSet = authors.stream().collect(Collectors.toSet());
                predicate = predicate.and(ev -> {
                    // The event pubkey is normalized the same way as the option values, so "AB12"
                    // on the event matches "ab12" from the option, and a pubkey that normalizes to
                    // null never matches.
                    String normalized = normalizePubkey(ev.pubkey());
                    return normalized != null && authorSet.contains(normalized);
                });
            }
            if (kinds.length > 0) {
                Set<Integer> kindSet = Arrays.stream(kinds).boxed().collect(Collectors.toSet());
                predicate = predicate.and(ev -> kindSet.contains(ev.kind()));
            }
            if (!ids.isEmpty()) {
                // Ids are lowercased on both sides, which makes the comparison case-insensitive;
                // an event with a null id never matches.
                Set<String> idSet = ids.stream().map(String::toLowerCase).collect(Collectors.toSet());
                predicate = predicate.and(ev -> {
                    var id = ev.id();
                    return id != null && idSet.contains(id.toLowerCase());
                });
            }
            return predicate;
        }
    }

    // Groups the wallet snapshot and history commands and only prints usage when run bare; the
    // static relayList and parseBalances helpers below serve its nested commands.
    @CommandLine.Command(name = "cashu", description = "Publish and fetch Cashu NIP-60/61 data",
            subcommands = {
                    CashuCmd.PublishSnapshot.class,
                    CashuCmd.PublishHistory.class,
                    CashuCmd.FetchSnapshot.class,
                    CashuCmd.FetchHistory.class
            })
    public static class CashuCmd implements Runnable {
        @Override
        public void run() { CommandLine.usage(this, System.out); }

        @CommandLine.Command(name = "publish-snapshot", description = "Publish a NIP-60 wallet snapshot")
        public static class PublishSnapshot implements Runnable {
            @CommandLine.Option(names = "--author", required = true, description = "Author pubkey (x-only hex)")
            String author;
            @CommandLine.Option(names = "--id", description = "Snapshot identifier (#d)")
            String identifier;
            @CommandLine.Option(names = "--version", description = "Schema version", defaultValue = "1")
            String version;
            @CommandLine.Option(names = "--balances", required = true, description = "Comma list unit:amount (e.g., sat:100,msat:0)")
            String balances;
            @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs")
            String relays;

            private final NostrGatewayService gatewayService;

            public PublishSnapshot(NostrGatewayService gatewayService) {
                this.gatewayService = gatewayService;
            }

            @Override
            public void run() {
                // Balances are parsed before the publisher is created, so a malformed list fails
                // without any publish call.
                List<WalletSnapshotEntry> entries = parseBalances(balances);
                // The snapshot carries the author, the optional identifier, the version, the
                // current time and the parsed entries in input order.
                var snap = new WalletSnapshot(author, identifier, version, Instant.now(), entries);
                CashuNipPublisher publisher = new CashuNipPublisher(gatewayService);
                List<String> rs = relayList(relays);
                try {
                    // An empty --relays list uses the publisher overload without targets;
                    // otherwise only the listed relays are passed.
                    if (rs.isEmpty()) publisher.publishSnapshot(snap); else publisher.publishSnapshot(snap, rs);
                } catch (IllegalStateException e) {
                    // If no relays are configured and none were provided via --relays, exit quietly.
                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("no relays configured")) {
                        // Returning here skips the success message below, so the command prints
                        // nothing and exits normally.
                        return;
                    }
                    // Any other IllegalStateException propagates to picocli unchanged, as do
                    // exceptions of other types.
                    throw e;
                }
                // Reports the number of parsed balance entries, not how many relays were reached.
                System.out.println("Published snapshot balances=" + entries.size());
            }
        }

        @CommandLine.Command(name = "publish-history", description = "Publish a NIP-61 wallet history (single entry)")
        public static class PublishHistory implements Runnable {
            @CommandLine.Option(names = "--author", required = true, description = "Author pubkey (x-only hex)")
            String author;
            @CommandLine.Option(names = "--id", description = "History identifier (#d)")
            String identifier;
            @CommandLine.Option(names = "--version", description = "Schema version", defaultValue = "1")
            String version;
            @CommandLine.Option(names = "--type", required = true, description = "Entry type (MINT,MELT,SWAP_IN,SWAP_OUT,RECEIVE,SEND)")
            String type;
            @CommandLine.Option(names = "--unit", required = true, description = "Cashu unit")
            String unit;
            @CommandLine.Option(names = "--amount", required = true, description = "Amount (>0)")
            long amount;
            @CommandLine.Option(names = "--memo", description = "Optional memo")
            String memo;
            @CommandLine.Option(names = "--mint", description = "Optional mint URL")
            String mintUrl;
            @CommandLine.Option(names = "--timestamp", description = "Epoch seconds (defaults now)")
            Long ts;
            @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs")
            String relays;

            private final NostrGatewayService gatewayService;

            public PublishHistory(NostrGatewayService gatewayService) { this.gatewayService = gatewayService; }

            @Override
            public void run() {
                // The timestamp defaults to the current time truncated to whole seconds. The type
                // must exactly match a WalletHistoryType constant name, so "mint" throws
                // IllegalArgumentException while "MINT" works.
                var entry = new WalletHistoryEntry(
                        Instant.ofEpochSecond(ts != null ? ts : Instant.now().getEpochSecond()),
                        WalletHistoryType.valueOf(type),
                        unit,
                        amount,
                        memo,
                        mintUrl
                );
                // The published history holds exactly this one entry.
                var history = new WalletHistory(author, identifier, version, java.util.List.of(entry));
                CashuNipPublisher publisher = new CashuNipPublisher(gatewayService);
                List<String> rs = relayList(relays);
                try {
                    if (rs.isEmpty()) publisher.publishHistory(history); else publisher.publishHistory(history, rs);
                } catch (IllegalStateException e) {
                    // If no relays are configured and none were provided via --relays, exit quietly.
                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("no relays configured")) {
                        // Same quiet-exit rule as publish-snapshot: a matching message returns
                        // without the success line.
                        return;
                    }
                    throw e;
                }
                System.out.println("Published history entries=1");
            }
        }

        @CommandLine.Command(name = "fetch-snapshot", description = "Subscribe to NIP-60 snapshots and print matches")
        public static class FetchSnapshot implements Runnable {
            @CommandLine.Option(names = "--author", required = true, description = "Author pubkey (x-only hex)")
            String author;
            @CommandLine.Option(names = "--id", description = "Snapshot identifier (#d)")
            String identifier;
            @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs")
            String relays;
            @CommandLine.Option(names = "--seconds", description = "How long to keep the subscription open", defaultValue = "3")
            int seconds;

            private final NostrGatewayService gatewayService;

            public FetchSnapshot(NostrGatewayService gatewayService) { this.gatewayService = gatewayService; }

            @Override
            public void run() {
                // Opens the subscription under the fixed name "snap-fetch"; each snapshot the
                // reader hands over goes to printSnapshot until the wait ends and
                // try-with-resources closes it.
                CashuNipReader reader = new CashuNipReader(gatewayService);
                List<String> rs = relayList(relays);
                try (var ignored = rs.isEmpty()
                        ? reader.openSnapshotSubscription("snap-fetch", author, identifier, this::printSnapshot)
                        : reader.openSnapshotSubscription(rs, "snap-fetch", author, identifier, this::printSnapshot)) {
                    // Waits at least one second; with no --seconds option the wait is 3 seconds.
                    TimeUnit.SECONDS.sleep(Math.max(1, seconds));
                } catch (Exception e) {
                    throw new CommandLine.ExecutionException(new CommandLine(this), "Snapshot fetch failed", e);
                }
            }

            private void printSnapshot(WalletSnapshot s) {
                // Prints the number of balance entries rather than the entries themselves.
                System.out.printf("snapshot author=%s id=%s version=%s balances=%d%n",
                        s.authorPubkeyHex(), s.identifier(), s.version(), s.balances().size());
            }
        }

        @CommandLine.Command(name = "fetch-history", description = "Subscribe to NIP-61 history and print matches")
        public static class FetchHistory implements Runnable {
            @CommandLine.Option(names = "--author", required = true, description = "Author pubkey (x-only hex)")
            String author;
            @CommandLine.Option(names = "--id", description = "History identifier (#d)")
            String identifier;
            @CommandLine.Option(names = "--since", description = "Since (epoch seconds)")
            Long since;
            @CommandLine.Option(names = "--until", description = "Until (epoch seconds)")
            Long until;
            @CommandLine.Option(names = "--relays", description = "Comma separated relay URLs")
            String relays;
            @CommandLine.Option(names = "--seconds", description = "How long to keep the subscription open", defaultValue = "3")
            int seconds;

            private final NostrGatewayService gatewayService;

            public FetchHistory(NostrGatewayService gatewayService) { this.gatewayService = gatewayService; }

            @Override
            public void run() {
                CashuNipReader reader = new CashuNipReader(gatewayService);
                List<String> rs = relayList(relays);
                // A missing --since or --until is passed on to the reader as null.
                var s = since != null ? Instant.ofEpochSecond(since) : null;
                var u = until != null ? Instant.ofEpochSecond(until) : null;
                // Uses the fixed subscription name "hist-fetch"; the targeted overload takes the
                // relay list as its first argument.
                try (var ignored = rs.isEmpty()
                        ? reader.openHistorySubscription("hist-fetch", author, identifier, s, u, this::printHistory)
                        : reader.openHistorySubscription(rs, "hist-fetch", author, identifier, s, u, this::printHistory)) {
                    TimeUnit.SECONDS.sleep(Math.max(1, seconds));
                } catch (Exception e) {
                    throw new CommandLine.ExecutionException(new CommandLine(this), "History fetch failed", e);
                }
            }

            private void printHistory(WalletHistory h) {
                // Prints the number of history entries rather than their contents.
                System.out.printf("history author=%s id=%s entries=%d%n",
                        h.authorPubkeyHex(), h.identifier(), h.entries().size());
            }
        }

        // Shared by the Cashu subcommands with the same rule as the other relay parsers: split on
        // commas, trim, drop empty parts, and return an empty list for null or blank input.
        private static java.util.List<String> relayList(String s) {
            if (s == null || s.isBlank()) return java.util.List.of();
            return java.util.Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList();
        }

        // Parses comma-separated "unit:amount" pairs and skips blank parts, so "sat:100, msat:0"
        // gives [(sat,100),(msat,0)]. A part without exactly one colon, such as "sat", "sat:" or
        // "a:b:c", throws IllegalArgumentException, and a non-numeric amount makes Long.parseLong
        // throw NumberFormatException. Text around the colon is not trimmed, so "sat :1" keeps the
        // unit "sat ".
        private static java.util.List<WalletSnapshotEntry> parseBalances(String s) {
            java.util.List<WalletSnapshotEntry> out = new java.util.ArrayList<>();
            for (String part : s.split(",")) {
                String p = part.trim(); if (p.isEmpty()) continue;
                String[] kv = p.split(":");
                if (kv.length != 2) {
                    throw new IllegalArgumentException("Invalid balance format: " + p +
                            ". Expected format: 'unit:amount', e.g., 'sat:1000'");
                }
                long amt = Long.parseLong(kv[1]);
                out.add(new WalletSnapshotEntry(kv[0], amt));
            }
            return out;
        }
    }

    // Trims whitespace, removes one leading 0x or 0X, then deletes every non-hex character while
    // keeping case. Returns null for null input or when no hex remains: "0x zz" gives null and "
    // 0xAB:cd " gives "ABcd".
    private static String coerceHex(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.startsWith("0x") || t.startsWith("0X")) {
            t = t.substring(2);
        }
        // Remove any non-hex characters
        String filtered = t.replaceAll("[^0-9a-fA-F]", "");
        return filtered.isEmpty() ? null : filtered;
    }

    // Returns lowercase hex for a public key, or null when none can be derived. Values starting
    // with npub or NPUB are first decoded through PublicKey; if that throws, the value falls
    // through to coerceHex like any other input. Null or blank input returns null.
    private static String normalizePubkey(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("npub") || trimmed.startsWith("NPUB")) {
            try {
                return new PublicKey(trimmed).toHexString().toLowerCase(Locale.ROOT);
            } catch (Exception ignored) {
                // Fall through and attempt hex coercion below
            }
        }
        String coerced = coerceHex(trimmed);
        // Lowercasing with Locale.ROOT makes the result independent of the default locale, so the
        // set lookups in buildPredicate compare consistently.
        return coerced != null ? coerced.toLowerCase(Locale.ROOT) : null;
    }

}
