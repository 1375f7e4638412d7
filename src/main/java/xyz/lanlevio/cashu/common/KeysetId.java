package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A NUT-02 keyset id: a hex string whose first byte is the version ("00" for the sha256-derived
 * ids). Kept exactly as the mint wrote it.
 */
public final class KeysetId {

    /**
     * The whole string must be pairs of hex digits: "0a1b" passes and "0a1" fails, so the value
     * always decodes to whole bytes.
     */
    private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})+");

    private final String value;

    private KeysetId(String value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException when the id is missing or not an even-length hex string
     */
    @JsonCreator
    public static KeysetId fromString(String value) {
        if (value == null || !HEX.matcher(value).matches()) {
            throw new IllegalArgumentException("keyset id is not a hex string: " + value);
        }
        return new KeysetId(value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Case-sensitive because the value is kept as written, so "00AB" and "00ab" are different
        // ids.
        return other instanceof KeysetId that && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
