package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * NUT-00 random secret: 32 random bytes written as a 64-character hex string. The string is the
 * secret; its UTF-8 bytes are what is hashed to the curve.
 */
public class RandomStringSecret implements Secret {

    /**
     * One shared generator for every secret created.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private byte[] data;

    private RandomStringSecret(byte[] data) {
        // Not copied; create always passes a freshly built array.
        this.data = data;
    }

    public static RandomStringSecret create() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        // 32 random bytes become 64 hex characters. The data is the UTF-8 of those characters, not
        // the random bytes, because the string is what gets hashed.
        return new RandomStringSecret(Hex.toHexString(random).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public void setData(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public byte[] toBytes() {
        return data.clone();
    }

    /** The hex secret as it goes on the wire. */
    @JsonValue
    @Override
    public String toString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RandomStringSecret that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
