// Stand-in for the nostr-java library type nostr.event.tag.GenericTag: a tag with any code and a
// list of positional attribute values.
package nostr.event.tag;

import java.util.ArrayList;
import java.util.List;

import nostr.base.ElementAttribute;
import nostr.event.BaseTag;

public class GenericTag extends BaseTag {

    private final String code;
    private final List<ElementAttribute> attributes;

    public GenericTag(String code) {
        this(code, new ArrayList<>());
    }

    public GenericTag(String code, List<ElementAttribute> attributes) {
        this.code = code;
        this.attributes = attributes != null ? new ArrayList<>(attributes) : new ArrayList<>();
    }

    /** A tag with the given code whose attributes are the params, in order. */
    public static GenericTag of(String code, String... params) {
        List<ElementAttribute> attributes = new ArrayList<>(params.length);
        for (int i = 0; i < params.length; i++) {
            attributes.add(new ElementAttribute("param" + i, params[i]));
        }
        return new GenericTag(code, attributes);
    }

    @Override
    public String getCode() {
        return code;
    }

    public List<ElementAttribute> getAttributes() {
        return attributes;
    }

    /** The attribute values as strings, in order. */
    public List<String> getParams() {
        List<String> params = new ArrayList<>(attributes.size());
        for (ElementAttribute attribute : attributes) {
            Object value = attribute != null ? attribute.value() : null;
            params.add(value != null ? value.toString() : null);
        }
        return params;
    }

    @Override
    public List<String> getTagValues() {
        List<String> values = new ArrayList<>();
        for (String param : getParams()) {
            values.add(param != null ? param : "");
        }
        return values;
    }
}
