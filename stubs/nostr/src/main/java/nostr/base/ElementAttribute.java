// Stand-in for the nostr-java library type nostr.base.ElementAttribute: one positional value of a
// generic tag, with an optional name.
package nostr.base;

public record ElementAttribute(String name, Object value) {
}
