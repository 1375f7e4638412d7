// Stand-in for the nostr-java library type nostr.encryption.MessageCipher44: NIP-44 version 2
// encryption (HKDF-SHA256 conversation key with salt "nip44-v2", ChaCha20, HMAC-SHA256 over
// nonce||ciphertext, power-of-two padding), written as base64(0x02||nonce||ciphertext||mac).
package nostr.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import nostr.util.NostrUtil;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class MessageCipher44 {

    private static final byte VERSION = 2;
    private static final byte[] SALT = "nip44-v2".getBytes(StandardCharsets.UTF_8);
    private static final int MIN_PLAINTEXT = 1;
    private static final int MAX_PLAINTEXT = 65535;

    private final byte[] senderPrivateKey;
    private final byte[] recipientPublicKey;

    /**
     * @param senderPrivateKey   our 32-byte secret key
     * @param recipientPublicKey the peer's 32-byte x-only public key
     */
    public MessageCipher44(byte[] senderPrivateKey, byte[] recipientPublicKey) {
        this.senderPrivateKey = senderPrivateKey.clone();
        this.recipientPublicKey = recipientPublicKey.clone();
    }

    public String encrypt(String message) {
        return encrypt(message, NostrUtil.createRandomByteArray(32));
    }

    private String encrypt(String message, byte[] nonce) {
        byte[] conversationKey = conversationKey();
        byte[][] keys = messageKeys(conversationKey, nonce);
        byte[] ciphertext = chacha20(keys[0], keys[1], pad(message));
        byte[] mac = hmacAad(keys[2], nonce, ciphertext);
        byte[] payload = new byte[1 + 32 + ciphertext.length + 32];
        payload[0] = VERSION;
        System.arraycopy(nonce, 0, payload, 1, 32);
        System.arraycopy(ciphertext, 0, payload, 33, ciphertext.length);
        System.arraycopy(mac, 0, payload, 33 + ciphertext.length, 32);
        return Base64.getEncoder().encodeToString(payload);
    }

    public String decrypt(String payload) {
        if (payload == null || payload.isEmpty() || payload.charAt(0) == '#') {
            throw new IllegalArgumentException("unknown NIP-44 encryption version");
        }
        if (payload.length() < 132 || payload.length() > 87472) {
            throw new IllegalArgumentException("invalid NIP-44 payload size: " + payload.length());
        }
        byte[] data = Base64.getDecoder().decode(payload);
        if (data.length < 99 || data.length > 65603) {
            throw new IllegalArgumentException("invalid NIP-44 data size: " + data.length);
        }
        if (data[0] != VERSION) {
            throw new IllegalArgumentException("unknown NIP-44 encryption version " + data[0]);
        }
        byte[] nonce = Arrays.copyOfRange(data, 1, 33);
        byte[] ciphertext = Arrays.copyOfRange(data, 33, data.length - 32);
        byte[] mac = Arrays.copyOfRange(data, data.length - 32, data.length);
        byte[][] keys = messageKeys(conversationKey(), nonce);
        if (!MessageDigest.isEqual(mac, hmacAad(keys[2], nonce, ciphertext))) {
            throw new IllegalArgumentException("invalid NIP-44 MAC");
        }
        return unpad(chacha20(keys[0], keys[1], ciphertext));
    }

    /** HKDF-extract(salt = "nip44-v2", ikm = shared x). */
    private byte[] conversationKey() {
        byte[] sharedX = EcdhSharedSecret.sharedX(senderPrivateKey, recipientPublicKey);
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(SALT));
        hmac.update(sharedX, 0, sharedX.length);
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }

    /** HKDF-expand(conversation key, info = nonce, 76): chacha key, chacha nonce, hmac key. */
    private static byte[][] messageKeys(byte[] conversationKey, byte[] nonce) {
        if (nonce.length != 32) {
            throw new IllegalArgumentException("nonce must be 32 bytes");
        }
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(HKDFParameters.skipExtractParameters(conversationKey, nonce));
        byte[] okm = new byte[76];
        hkdf.generateBytes(okm, 0, okm.length);
        return new byte[][] {
            Arrays.copyOfRange(okm, 0, 32),
            Arrays.copyOfRange(okm, 32, 44),
            Arrays.copyOfRange(okm, 44, 76)
        };
    }

    private static byte[] chacha20(byte[] key, byte[] nonce, byte[] input) {
        ChaCha7539Engine engine = new ChaCha7539Engine();
        engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        byte[] out = new byte[input.length];
        engine.processBytes(input, 0, input.length, out, 0);
        return out;
    }

    private static byte[] hmacAad(byte[] key, byte[] aad, byte[] message) {
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(aad, 0, aad.length);
        hmac.update(message, 0, message.length);
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }

    private static int calcPaddedLen(int unpaddedLen) {
        if (unpaddedLen <= 32) {
            return 32;
        }
        int nextPower = 1 << (32 - Integer.numberOfLeadingZeros(unpaddedLen - 1));
        int chunk = nextPower <= 256 ? 32 : nextPower / 8;
        return chunk * ((unpaddedLen - 1) / chunk + 1);
    }

    private static byte[] pad(String plaintext) {
        byte[] unpadded = plaintext.getBytes(StandardCharsets.UTF_8);
        int len = unpadded.length;
        if (len < MIN_PLAINTEXT || len > MAX_PLAINTEXT) {
            throw new IllegalArgumentException("invalid NIP-44 plaintext length: " + len);
        }
        byte[] padded = new byte[2 + calcPaddedLen(len)];
        padded[0] = (byte) (len >>> 8);
        padded[1] = (byte) len;
        System.arraycopy(unpadded, 0, padded, 2, len);
        return padded;
    }

    private static String unpad(byte[] padded) {
        int len = ((padded[0] & 0xff) << 8) | (padded[1] & 0xff);
        if (len < MIN_PLAINTEXT || len > MAX_PLAINTEXT || padded.length != 2 + calcPaddedLen(len)) {
            throw new IllegalArgumentException("invalid NIP-44 padding");
        }
        return new String(padded, 2, len, StandardCharsets.UTF_8);
    }
}
