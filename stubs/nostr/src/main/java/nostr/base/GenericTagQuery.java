// Stand-in for the nostr-java library type nostr.base.GenericTagQuery: a NIP-01 tag query, a
// "#x" key with the value it matches.
package nostr.base;

public class GenericTagQuery {

    private final String tagName;
    private final String value;

    public GenericTagQuery(String tagName, String value) {
        this.tagName = tagName;
        this.value = value;
    }

    /** The query key as given, e.g. "#t". */
    public String getTagName() {
        return tagName;
    }

    public String getValue() {
        return value;
    }
}
