// Stand-in for the nostr-java library type nostr.base.Kind: named NIP-01 event kinds with their
// numeric values.
package nostr.base;

/**
 * This stub names only two kinds; the library's enum names many more, so valueOf may give null
 * here for numbers it names.
 */
public enum Kind {
    TEXT_NOTE(1),
    CONTACT_LIST(3);

    private final int value;

    Kind(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The named kind for a number, or {@code null} when the number has no name here. */
    public static Kind valueOf(int value) {
        for (Kind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        return null;
    }
}
