// Stand-in for the nostr-java library type nostr.event.tag.AddressTag: the NIP-01 "a" tag,
// "<kind>:<pubkey hex>:<d identifier>" with an optional relay URL.
package nostr.event.tag;

import java.util.ArrayList;
import java.util.List;

import nostr.base.PublicKey;
import nostr.base.Relay;
import nostr.event.BaseTag;

public class AddressTag extends BaseTag {

    public static final String CODE = "a";

    private final Integer kind;
    private final PublicKey publicKey;
    private final IdentifierTag identifierTag;
    private final Relay relay;

    public AddressTag(Integer kind, PublicKey publicKey, IdentifierTag identifierTag, Relay relay) {
        this.kind = kind;
        this.publicKey = publicKey;
        this.identifierTag = identifierTag;
        this.relay = relay;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    /** The address coordinate "kind:pubkey:identifier". */
    public String getCoordinate() {
        return kind + ":" + publicKey.toHexString() + ":"
                + (identifierTag != null && identifierTag.getUuid() != null ? identifierTag.getUuid() : "");
    }

    @Override
    public List<String> getTagValues() {
        List<String> values = new ArrayList<>();
        values.add(getCoordinate());
        if (relay != null) {
            values.add(relay.getUri());
        }
        return values;
    }
}
