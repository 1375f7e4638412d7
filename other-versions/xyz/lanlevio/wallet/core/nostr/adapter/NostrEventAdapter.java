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
 * Utility class for converting between wallet's {@link NostrEvent} record
 * and nostr-java's {@link GenericEvent} class.
 *
 * <p>This enables interoperability between the wallet's immutable event
 * representation and nostr-java's mutable vendor types.</p>
 */
public class NostrEventAdapter {

    // GenericTag keeps its code in a non-public field; read it reflectively
    private static final Field GENERIC_TAG_CODE_FIELD;

    static {
        try {
            // Failing here aborts class initialisation, so a GenericTag without a code field
            // surfaces on first use of this adapter.
            GENERIC_TAG_CODE_FIELD = GenericTag.class.getDeclaredField("code");
            GENERIC_TAG_CODE_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Missing GenericTag.code field", e);
        }
    }

    private NostrEventAdapter() {
        // Throwing also blocks reflective instantiation, not just direct construction.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Converts wallet {@link NostrEvent} to nostr-java's {@link GenericEvent}.
     *
     * <p>Tags are converted to {@link GenericTag} instances carrying the raw
     * code and attribute values.</p>
     *
     * @param walletEvent The wallet's event representation (may be null).
     * @return nostr-java event, or null if input is null.
     */
    public static GenericEvent toNostrJavaEvent(NostrEvent walletEvent) {
        if (walletEvent == null) {
            // Null input returns null rather than throwing.
            return null;
        }

        GenericEvent event = new GenericEvent();

        // Set event ID (if present)
        if (walletEvent.id() != null) {
            // A null id is left unset so the event can still be built before it is hashed.
            event.setId(walletEvent.id());
        }

        // Set public key
        event.setPubKey(new PublicKey(walletEvent.pubkey()));

        // Set kind
        event.setKind(walletEvent.kind());

        // Set content
        event.setContent(walletEvent.content());

        // Set timestamp
        event.setCreatedAt(walletEvent.createdAt().getEpochSecond());

        // Set tags (convert List<List<String>> to List<BaseTag>)
        event.setTags(convertTagsToNostrJava(walletEvent.tags()));

        // Set signature (if present)
        if (walletEvent.sig() != null) {
            // Unsigned events keep no signature; a present one must parse via
            // Signature.fromString.
            event.setSignature(Signature.fromString(walletEvent.sig()));
        }

        return event;
    }

    /**
     * Converts nostr-java's {@link GenericEvent} to wallet {@link NostrEvent}.
     *
     * <p>Extracts all fields from the nostr-java event and constructs
     * an immutable wallet event record.</p>
     *
     * @param nostrEvent The nostr-java event (may be null).
     * @return wallet event, or null if input is null.
     */
    public static NostrEvent toWalletEvent(GenericEvent nostrEvent) {
        // A null event maps to null rather than throwing, matching toNostrJavaEvent.
        if (nostrEvent == null) {
            return null;
        }

        // Extract fields
        String id = nostrEvent.getId();
        // Throws NullPointerException when the event has no public key; only id and signature may
        // be absent.
        String pubkey = nostrEvent.getPubKey().toString();
        int kind = nostrEvent.getKind();
        String content = nostrEvent.getContent();
        // Seconds only: an Instant with nanos, e.g. 1.9 s, round-trips through the other direction
        // as 1 s.
        Instant createdAt = Instant.ofEpochSecond(nostrEvent.getCreatedAt());

        // Convert tags (List<BaseTag> to List<List<String>>)
        List<List<String>> tags = convertTagsToWallet(nostrEvent.getTags());

        // Extract signature
        String sig = nostrEvent.getSignature() != null
            ? nostrEvent.getSignature().toString()
            : null;

        // The wallet record is built in a single call; it is never filled in afterwards.
        return new NostrEvent(id, pubkey, kind, content, createdAt, tags, sig);
    }

    /**
     * Converts wallet's tag format (List of List of String) to nostr-java's
     * {@code List<BaseTag>} using {@link GenericTag} wrappers.
     *
     * <p>Each inner list is interpreted as code followed by attribute values,
     * named {@code attr0}, {@code attr1}, ... in order.</p>
     *
     * @param walletTags Tags in wallet format (may be null or empty).
     * @return List of nostr-java {@code BaseTag} instances.
     */
    private static List<BaseTag> convertTagsToNostrJava(List<List<String>> walletTags) {
        // Returns a fresh mutable list even for null or empty input.
        if (walletTags == null || walletTags.isEmpty()) {
            return new ArrayList<>();
        }

        List<BaseTag> result = new ArrayList<>(walletTags.size());

        for (List<String> tagElements : walletTags) {
            if (tagElements == null || tagElements.isEmpty()) {
                // Null or empty inner lists still yield a tag, so tag count and order stay aligned
                // with the input.
                result.add(new GenericTag(""));
                continue;
            }

            // Null elements become empty strings, so a wallet tag [null, "x"] becomes code "" with
            // attr0 "x".
            String code = normalizeElement(tagElements.get(0));
            // Attribute names are positional (attr0, attr1, ...); reading back relies on list
            // order, not on these names.
            List<ElementAttribute> attributes = new ArrayList<>(Math.max(0, tagElements.size() - 1));

            for (int i = 1; i < tagElements.size(); i++) {
                // For ["p", "abc", "wss"], "abc" becomes attr0 and "wss" becomes attr1.
                attributes.add(new ElementAttribute("attr" + (i - 1), normalizeElement(tagElements.get(i))));
            }

            result.add(new GenericTag(code, attributes));
        }

        return result;
    }

    /**
     * Converts nostr-java's {@code List<BaseTag>} to wallet's tag format
     * (List of List of String) using {@link BaseTag#getSupportedFields()} (or
     * attributes for generic tags) to recover raw values.
     *
     * @param nostrTags nostr-java tags (may be null or empty).
     * @return List of List of String, where each tag is [code, value1, value2, ...].
     */
    private static List<List<String>> convertTagsToWallet(List<BaseTag> nostrTags) {
        if (nostrTags == null || nostrTags.isEmpty()) {
            // This empty result is immutable, unlike the list built below.
            return List.of();
        }

        List<List<String>> result = new ArrayList<>(nostrTags.size());

        for (BaseTag tag : nostrTags) {
            // A null tag becomes an empty list rather than being dropped, keeping positions
            // aligned with the source tags.
            if (tag == null) {
                result.add(List.of());
                continue;
            }

            List<String> elements = new ArrayList<>();

            if (tag instanceof GenericTag genericTag) {
                // GenericTag exposes no code accessor, so the code is read through the reflective
                // field.
                elements.add(extractGenericTagCode(genericTag));
                List<ElementAttribute> attributes = genericTag.getAttributes();
                if (attributes != null) {
                    for (ElementAttribute attribute : attributes) {
                        Object attrValue = attribute != null ? attribute.value() : null;
                        // Null attributes and null values become empty strings so each element
                        // keeps its slot.
                        elements.add(attrValue != null ? attrValue.toString() : "");
                    }
                }
            } else {
                elements.add(Optional.ofNullable(tag.getCode()).orElse(""));

                List<Field> supportedFields = tag.getSupportedFields();
                // Tags without supported fields come back as just [code].
                if (supportedFields == null || supportedFields.isEmpty()) {
                    result.add(elements);
                    continue;
                }

                for (Field field : supportedFields) {
                    // Missing field values become "" so later values keep their positions.
                    Optional<String> value = tag.getFieldValue(field);
                    elements.add(value.orElse(""));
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
            // An access failure yields an empty code instead of an exception.
            Object raw = GENERIC_TAG_CODE_FIELD.get(genericTag);
            return raw != null ? raw.toString() : "";
        } catch (IllegalAccessException ignored) {
            return "";
        }
    }
}
