package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The secret x of a Cashu proof. Its string form is what goes on the wire and what
 * hash_to_curve hashes (as UTF-8).
 */
public interface Secret {

    /** The secret's bytes as they are hashed to the curve. */
    byte[] getData();

    /**
     * Implementations here store a copy, so the caller may reuse its array.
     */
    void setData(byte[] data);

    /** The secret's bytes as they are hashed to the curve. */
    byte[] toBytes();

    /** The secret as it is written on the wire, which is also its JSON value. */
    @JsonValue
    @Override
    String toString();
}
