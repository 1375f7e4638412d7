// Stand-in for the nostr-java library type nostr.event.BaseTag: an event tag, written in NIP-01 JSON
// as an array of strings whose first element is the tag code.
package nostr.event;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import nostr.base.BaseKey;
import nostr.base.Relay;
import nostr.event.tag.GenericTag;

public abstract class BaseTag {

    /** The tag code, the first element of the tag array (e.g. "p", "e", "d"). */
    public abstract String getCode();

    /** A generic tag with the given code and string values. */
    public static BaseTag create(String code, String... params) {
        return GenericTag.of(code, params);
    }

    /** The value fields of this tag type, in the order they are written after the code. */
    public List<Field> getSupportedFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The string form of one value field, empty when it is unset. */
    public Optional<String> getFieldValue(Field field) {
        try {
            field.setAccessible(true);
            return Optional.ofNullable(field.get(this)).map(BaseTag::stringValue);
        } catch (IllegalAccessException e) {
            return Optional.empty();
        }
    }

    /** The elements written after the code in the tag's JSON array. */
    public List<String> getTagValues() {
        List<String> values = new ArrayList<>();
        for (Field field : getSupportedFields()) {
            getFieldValue(field).ifPresent(values::add);
        }
        return values;
    }

    /** The whole tag array: code followed by the values. */
    public List<String> toList() {
        List<String> list = new ArrayList<>();
        list.add(getCode());
        list.addAll(getTagValues());
        return list;
    }

    protected static String stringValue(Object value) {
        if (value instanceof BaseKey key) {
            return key.toHexString();
        }
        if (value instanceof Relay relay) {
            return relay.getUri();
        }
        if (value instanceof BaseTag tag) {
            List<String> values = tag.getTagValues();
            return values.isEmpty() ? "" : values.get(0);
        }
        return String.valueOf(value);
    }
}
