package xyz.lanlevio.wallet.nip60.codec;

/**
 * Thrown when NIP-60 event content cannot be decoded: a compressed payload that does not
 * decompress, invalid base64, or an unsupported version prefix.
 */
public class Nip60CodecException extends RuntimeException {

    /**
     * Unchecked, so callers need no throws clause; this form carries no cause.
     */
    public Nip60CodecException(String message) {
        super(message);
    }

    public Nip60CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
