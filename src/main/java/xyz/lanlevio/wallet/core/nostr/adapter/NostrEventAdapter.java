/*
 * Converts between the wallet's NostrEvent record and nostr-java's GenericEvent in both directions
 * through two static entry points, each of which hands its tags to a private helper. A wallet tag
 * is a list of strings: its first element becomes the tag code, and the remaining elements become
 * attributes named attr0, attr1 and so on. The reverse direction flattens each tag back into its
 * code followed by its values. Null strings inside tags become "", so a round trip turns nulls
 * into empty strings.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import nostr.base.ElementAttribute;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Bidirectional converter between the wallet-facing {@link NostrEvent} record and the
 * canonical {@link GenericEvent} and {@link BaseTag} types exposed by nostr-java.
 * <p>
 * The adapter keeps tag payloads intact by mapping the first element of each wallet tag
 * to the underlying tag code and the remaining values to attribute slots.
 */
public class NostrEventAdapter {

    /**
     * This handle is made accessible once in the static block. If GenericTag has no declared field
     * named code, class initialization fails with IllegalStateException and no conversion can run.
     */
    private static final Field GENERIC_TAG_CODE_FIELD;

    static {
        try {
            GENERIC_TAG_CODE_FIELD = GenericTag.class.getDeclaredField("code");
            GENERIC_TAG_CODE_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Missing GenericTag.code field", e);
        }
    }

    /**
     * The constructor throws so that the class can only be used through its static methods, even
     * when reached by reflection.
     */
    private NostrEventAdapter() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Converts a wallet-based {@link NostrEvent} into a {@link GenericEvent} consumed by nostr-java.
     *
     * @param walletEvent wallet event or {@code null}
     * @return nostr-java generic event or {@code null} when input is {@code null}
     */
    public static GenericEvent toNostrJavaEvent(NostrEvent walletEvent) {
        if (walletEvent == null) {
            return null;
        }

        GenericEvent event = new GenericEvent();
        // A null id is left unset on the target instead of being copied across.
        if (walletEvent.id() != null) {
            event.setId(walletEvent.id());
        }
        event.setPubKey(new PublicKey(walletEvent.pubkey()));
        event.setKind(walletEvent.kind());
        event.setContent(walletEvent.content());
        // Fractional seconds are dropped here. createdAt cannot be null, because the record
        // constructor fills in the current time when it is.
        event.setCreatedAt(walletEvent.createdAt().getEpochSecond());
        event.setTags(convertTagsToNostrJava(walletEvent.tags()));
        if (walletEvent.sig() != null) {
            event.setSignature(Signature.fromString(walletEvent.sig()));
        }
        return event;
    }

    /**
     * Converts a nostr-java generic event into the wallet record.
     *
     * @param nostrEvent nostr-java event or {@code null}
     * @return wallet event or {@code null} when input is {@code null}
     */
    public static NostrEvent toWalletEvent(GenericEvent nostrEvent) {
        if (nostrEvent == null) {
            return null;
        }

        String id = nostrEvent.getId();
        String pubkey = nostrEvent.getPubKey().toString();
        int kind = nostrEvent.getKind();
        String content = nostrEvent.getContent();
        // The Instant is rebuilt from whole epoch seconds, so precision lost in toNostrJavaEvent
        // is not recovered.
        Instant createdAt = Instant.ofEpochSecond(nostrEvent.getCreatedAt());
        List<List<String>> tags = convertTagsToWallet(nostrEvent.getTags());
        String sig = nostrEvent.getSignature() != null ? nostrEvent.getSignature().toString() : null;

        return new NostrEvent(id, pubkey, kind, content, createdAt, tags, sig);
    }

    private static List<BaseTag> convertTagsToNostrJava(List<List<String>> walletTags) {
        if (walletTags == null || walletTags.isEmpty()) {
            return new ArrayList<>();
        }

        List<BaseTag> result = new ArrayList<>(walletTags.size());
        for (List<String> tagElements : walletTags) {
            // A null or empty wallet tag still produces one tag with an empty code, so the output
            // keeps the input's length and order.
            if (tagElements == null || tagElements.isEmpty()) {
                result.add(new GenericTag(""));
                continue;
            }

            String code = normalizeElement(tagElements.get(0));
            List<ElementAttribute> attributes = new ArrayList<>(Math.max(0, tagElements.size() - 1));
            for (int i = 1; i < tagElements.size(); i++) {
                attributes.add(new ElementAttribute(
                        "attr" + (i - 1),
                        normalizeElement(tagElements.get(i))
                ));
            }
            result.add(new GenericTag(code, attributes));
        }
        return result;
    }

    private static List<List<String>> convertTagsToWallet(List<BaseTag> nostrTags) {
        if (nostrTags == null || nostrTags.isEmpty()) {
            return List.of();
        }

        List<List<String>> result = new ArrayList<>(nostrTags.size());
        for (BaseTag tag : nostrTags) {
            // A null tag becomes an empty list so that positions still line up with the source
            // list.
            if (tag == null) {
                result.add(List.of());
                continue;
            }

            List<String> elements = new ArrayList<>();
            if (tag instanceof GenericTag genericTag) {
                // The code is read through the reflective field handle rather than taken from
                // getCode.
                elements.add(extractGenericTagCode(genericTag));
                List<ElementAttribute> attributes = genericTag.getAttributes();
                if (attributes != null) {
                    for (ElementAttribute attribute : attributes) {
                        Object attrValue = attribute != null ? attribute.value() : null;
                        elements.add(attrValue != null ? attrValue.toString() : "");
                    }
                }
            } else {
                // For other tag types, the code comes first, then each supported field's value in
                // the order getSupportedFields returns them. Absent values become "".
                elements.add(Optional.ofNullable(tag.getCode()).orElse(""));
                List<Field> supportedFields = tag.getSupportedFields();
                if (supportedFields != null && !supportedFields.isEmpty()) {
                    for (Field field : supportedFields) {
                        Optional<String> value = tag.getFieldValue(field);
                        elements.add(value.orElse(""));
                    }
                }
            }
            result.add(elements);
        }
        return result;
    }

    private static String normalizeElement(String value) {
        return value != null ? value : "";
    }

    private static String extractGenericTagCode(GenericTag genericTag) {
        try {
            // If access is refused, the code reads as "", so the element list still starts with a
            // code slot.
            Object raw = GENERIC_TAG_CODE_FIELD.get(genericTag);
            return raw != null ? raw.toString() : "";
        } catch (IllegalAccessException ignored) {
            return "";
        }
    }
}
