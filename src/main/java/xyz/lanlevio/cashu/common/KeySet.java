package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-01 keyset {@code {"id", "unit", "keys": {"<amount>": "<pubkey hex>", ...}}}: the mint's
 * public key for each amount it signs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeySet {

    /**
     * A plain String, unlike KeysetId, so the id is not checked as hex here.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("unit")
    private String unit;

    @JsonProperty("keys")
    private Keys keys;

    /**
     * The amount-to-key map, ascending by amount. Amounts are arbitrary-size integers since mints
     * publish keys up to 2^63, beyond a signed long.
     */
    public static final class Keys {

        private final Map<BigInteger, PublicKey> values;

        @JsonCreator
        public Keys(Map<BigInteger, PublicKey> values) {
            // Copied into a TreeMap so iteration and JSON run in numeric order of amount: 2 comes
            // before 16, not after it as strings would sort. The copy is unmodifiable, so
            // getValues can return it directly.
            this.values = Collections.unmodifiableMap(new TreeMap<>(values));
        }

        @JsonValue
        public Map<BigInteger, PublicKey> getValues() {
            return values;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Keys that && values.equals(that.values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
