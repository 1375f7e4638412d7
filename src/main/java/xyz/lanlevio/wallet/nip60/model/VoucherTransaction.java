/*
 * Describes one voucher movement as an immutable record and turns it into display text. The two
 * nested enums map each constant to a lowercase string and back again. formatMessage builds on
 * formatFaceValue for the amount and on truncatePubkey for any party that has no display name. A
 * fluent Builder fills the fourteen components and defaults faceDecimals to 2.
 */
package xyz.lanlevio.wallet.nip60.model;

/**
 * Voucher transaction model.
 * Tracks received, sent, split, redeemed, and expired vouchers.
 */
public record VoucherTransaction(
    String eventId,
    TransactionType txType,
    Direction direction,
    long tokenAmount,
    String voucherId,
    long faceValue,
    String faceUnit,
    int faceDecimals,
    String issuerId,
    String issuerName,
    String counterparty,
    String counterpartyName,
    String memo,
    long timestamp
) {
    /**
     * Transaction type enumeration
     */
    public enum TransactionType {
        RECEIVED("voucher_received"),
        SENT("voucher_sent"),
        SPLIT("voucher_split"),
        REDEEMED("voucher_redeemed"),
        EXPIRED("voucher_expired");

        private final String value;

        TransactionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Scans the constants in a case-sensitive exact match. For example, "voucher_split" gives
         * SPLIT, while "Voucher_Split", null or any other text throws IllegalArgumentException.
         */
        public static TransactionType fromValue(String value) {
            for (TransactionType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown transaction type: " + value);
        }
    }

    /**
     * Transaction direction enumeration
     */
    public enum Direction {
        IN("in"),      // Receiving
        OUT("out"),    // Sending
        INTERNAL("internal");  // Split/internal operations

        private final String value;

        Direction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Uses the same exact, case-sensitive lookup as TransactionType.fromValue. Any text other
         * than "in", "out" or "internal", including null, throws IllegalArgumentException.
         */
        public static Direction fromValue(String value) {
            for (Direction dir : values()) {
                if (dir.value.equals(value)) {
                    return dir;
                }
            }
            throw new IllegalArgumentException("Unknown direction: " + value);
        }
    }

    /**
     * Format the face value as a currency string
     * @return Formatted string (e.g., "$50.00", "€30.00")
     */
    public String formatFaceValue() {
        // faceValue is an integer in minor units, scaled down by 10^faceDecimals. For example,
        // 5000 with decimals 2 gives 50.0 and prints "$50.00", and 1234 with decimals 3 gives
        // 1.234 and prints as 1.23. String.format uses the default locale, so the decimal
        // separator can be a comma.
        double amount = faceValue / Math.pow(10, faceDecimals);
        String symbol = getCurrencySymbol(faceUnit);
        return String.format("%s%.2f", symbol, amount);
    }

    /**
     * Format a user-friendly transaction message
     * @return Human-readable transaction message
     */
    public String formatMessage() {
        String value = formatFaceValue();
        // When a display name is null, the raw key is shortened instead. When both the name and
        // the key are null, the text reads "Unknown".
        String merchant = issuerName != null ? issuerName : truncatePubkey(issuerId);
        String party = counterpartyName != null ? counterpartyName : truncatePubkey(counterparty);

        // The switch covers every constant, so it needs no default branch. A null txType makes the
        // switch throw NullPointerException.
        return switch (txType) {
            case RECEIVED -> String.format("You received a %s voucher for %s from %s",
                                          value, merchant, party);
            case SENT -> String.format("You sent a %s voucher for %s to %s",
                                       value, merchant, party);
            // The split message mentions neither the issuer nor the counterparty, although both
            // are still resolved above.
            case SPLIT -> String.format("You split a %s voucher", value);
            case REDEEMED -> String.format("You redeemed a %s voucher at %s", value, merchant);
            case EXPIRED -> String.format("Your %s voucher for %s has expired", value, merchant);
        };
    }

    /**
     * Get currency symbol from a unit code
     */
    private static String getCurrencySymbol(String unit) {
        if (unit == null) return "";
        // Matching is case-insensitive, so "sats" and "SAT" both give "₿". An unlisted code such
        // as "jpy" falls to the default branch and is returned in its original case plus a space,
        // giving "jpy 12.00".
        return switch (unit.toUpperCase()) {
            case "USD" -> "$";
            case "EUR" -> "€";
            case "GBP" -> "£";
            // Letter-based prefixes carry a trailing space so the amount does not run into them,
            // giving "CHF 30.00".
            case "CHF" -> "CHF ";
            case "SAT", "SATS" -> "₿";
            default -> unit + " ";
        };
    }

    /**
     * Truncate public key for display
     */
    private static String truncatePubkey(String pubkey) {
        // Keys longer than 16 characters keep their first 8 and last 4 characters around "...". A
        // 64-character key therefore becomes 15 characters, while a key of 16 characters or fewer
        // is returned whole.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 4);
        }
        return pubkey != null ? pubkey : "Unknown";
    }

    /**
     * Builder for VoucherTransaction
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String eventId;
        private TransactionType txType;
        private Direction direction;
        private long tokenAmount;
        private String voucherId;
        private long faceValue;
        private String faceUnit;
        /**
         * A default of 2 means faceValue is read as hundredths unless faceDecimals() sets another
         * value.
         */
        private int faceDecimals = 2;
        private String issuerId;
        private String issuerName;
        private String counterparty;
        private String counterpartyName;
        private String memo;
        private long timestamp;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder txType(TransactionType txType) {
            this.txType = txType;
            return this;
        }

        public Builder direction(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder tokenAmount(long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder faceValue(long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        public Builder faceDecimals(int faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder issuerName(String issuerName) {
            this.issuerName = issuerName;
            return this;
        }

        public Builder counterparty(String counterparty) {
            this.counterparty = counterparty;
            return this;
        }

        public Builder counterpartyName(String counterpartyName) {
            this.counterpartyName = counterpartyName;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Nothing is checked here. A transaction built without txType is still created, but
         * formatMessage on it throws.
         */
        public VoucherTransaction build() {
            return new VoucherTransaction(
                eventId, txType, direction, tokenAmount, voucherId,
                faceValue, faceUnit, faceDecimals, issuerId, issuerName,
                counterparty, counterpartyName, memo, timestamp
            );
        }
    }
}
