package xyz.lanlevio.wallet.core.ports;

/**
 * Transfer message abstraction consumed by {@link TransferPublisher}.
 */
public interface TransferMessage {

    /**
     * Gets the transfer ID.
     *
     * @return transfer ID
     */
    String getTransferId();

    /**
     * Gets the recipient identifier.
     *
     * @return recipient (npub or token destination)
     */
    String getRecipient();

    /**
     * Gets the transfer amount.
     *
     * @return amount in minor units
     */
    long getAmount();

    /**
     * Gets the currency unit.
     *
     * @return unit string (e.g., "sat")
     */
    String getUnit();

    /**
     * Gets optional memo/note.
     *
     * @return memo string (may be null)
     */
    String getMemo();

    /**
     * Gets the transfer payload (encrypted or plain).
     *
     * @return payload bytes
     */
    byte[] getPayload();
}
