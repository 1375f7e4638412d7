// Stand-in for the nostrdb binding type Note: one stored Nostr event (NIP-01 fields) as read back from the store.
package xyz.lanlevio.nostrdb;

import java.util.List;

/**
 * A stored note. {@code createdAt} is in epoch seconds; {@code tags} holds each tag as its list
 * of strings, name first.
 */
public record Note(String id, String pubkey, long createdAt, int kind, List<List<String>> tags,
                   String content, String sig) {
}
