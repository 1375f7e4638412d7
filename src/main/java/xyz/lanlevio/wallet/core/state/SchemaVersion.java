/*
 * Two-part wallet state schema version that orders by major, then minor, and travels in JSON as a
 * "major.minor" string through the paired serializer and deserializer. For well-formed input,
 * parse and toString are inverses. V1_0 and V1_1 mark the earliest and latest known versions.
 */
package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

@JsonSerialize(using = SchemaVersionSerializer.class)
@JsonDeserialize(using = SchemaVersionDeserializer.class)
public record SchemaVersion(
    @Min(0) int major,
    @Min(0) int minor
) implements Comparable<SchemaVersion>, Serializable {
    public static final SchemaVersion V1_0 = new SchemaVersion(1, 0);
    public static final SchemaVersion V1_1 = new SchemaVersion(1, 1);

    public static SchemaVersion parse(@NotNull String value) {
        Objects.requireNonNull(value, "value");
        // Splits on a literal dot; "1.1.5" yields three parts, and only the first two are used.
        final String[] parts = value.split("\\.");
        // "1" or "1." leaves one part, since split drops trailing empty strings.
        if (parts.length < 2) {
            throw new IllegalArgumentException("Schema version must be in 'major.minor' format: " + value);
        }
        // Non-numeric parts such as "1.x" throw NumberFormatException from Integer.parseInt.
        return new SchemaVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public static SchemaVersion of(int major, int minor) {
        return new SchemaVersion(major, minor);
    }

    public static SchemaVersion latest() {
        return V1_1;
    }

    public static SchemaVersion earliest() {
        return V1_0;
    }

    @Override
    public int compareTo(SchemaVersion other) {
        // Major decides first, so 2.0 exceeds 1.9; with equal majors, 1.1 exceeds 1.0 by minor.
        final int majorCompare = Integer.compare(this.major, other.major);
        if (majorCompare != 0) {
            return majorCompare;
        }
        return Integer.compare(this.minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
