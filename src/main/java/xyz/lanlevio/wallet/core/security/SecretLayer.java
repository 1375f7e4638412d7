package xyz.lanlevio.wallet.core.security;

/**
 * How many encryption layers currently protect one stored proof secret.
 */
public enum SecretLayer {

    /** A single layer of the current configuration; the steady state. */
    ONE_LAYER("one_layer"),

    /** Encrypted twice. */
    DOUBLE_ENCRYPTED("double_encrypted"),

    /** A readable secret stored without encryption. */
    PLAINTEXT("plaintext"),

    /** Neither a decryptable secret nor a readable one. */
    UNREADABLE("unreadable");

    /**
     * Labels stay fixed even if constants are renamed; reports and deviation lines print these
     * values.
     */
    private final String label;

    SecretLayer(String label) {
        this.label = label;
    }

    /** Stable label used in reports and scan diagnostics. */
    public String label() {
        return label;
    }
}
