package xyz.lanlevio.wallet.nip60;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.VoucherTransaction;

/**
 * Tracks voucher transactions and publishes them to NIP-60 relays.
 *
 * <p>This service provides:
 * <ul>
 *   <li>Publishing voucher transaction events</li>
 *   <li>Local transaction history tracking</li>
 *   <li>Transaction listener notifications</li>
 * </ul>
 *
 * @see Nip60ProofPublisher
 * @see VoucherTransaction
 */
public class VoucherTransactionTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherTransactionTracker.class);

    private final Nip60ProofPublisher proofPublisher;
    private final String ownerPrivateKey;
    private final String ownerPublicKey;
    private final List<String> relays;
    private final String defaultWalletDTag;

    /** Local transaction log (event ID -> transaction) */
    private final ConcurrentHashMap<String, VoucherTransaction> transactionLog = new ConcurrentHashMap<>();

    /** Transaction listeners */
    private final CopyOnWriteArrayList<TransactionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates a voucher transaction tracker.
     *
     * @param proofPublisher  the proof publisher for NIP-60 events
     * @param ownerPrivateKey the owner's private key (hex)
     * @param ownerPublicKey  the owner's public key (hex)
     * @param relays          Nostr relay URLs
     * @param defaultWalletDTag the default wallet d-tag
     */
    public VoucherTransactionTracker(
            Nip60ProofPublisher proofPublisher,
            String ownerPrivateKey,
            String ownerPublicKey,
            List<String> relays,
            String defaultWalletDTag) {
        this.proofPublisher = proofPublisher;
        this.ownerPrivateKey = ownerPrivateKey;
        this.ownerPublicKey = ownerPublicKey;
        this.relays = relays;
        // A null d-tag falls back to "default", so published events always carry a wallet
        // reference.
        this.defaultWalletDTag = defaultWalletDTag != null ? defaultWalletDTag : "default";
    }

    /**
     * Records a voucher receipt transaction.
     *
     * @param voucherId     the voucher ID
     * @param tokenAmount   the token balance received
     * @param faceValue     the face value
     * @param faceUnit      the unit
     * @param faceDecimals  decimal places
     * @param issuerId      issuer ID
     * @param issuerName    issuer name
     * @param senderPubkey  sender's public key
     * @param senderName    sender's display name
     * @param memo          transaction memo
     * @param proofEventId  related proof event ID
     * @return the created transaction
     */
    public VoucherTransaction recordReceived(
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String senderPubkey,
            String senderName,
            String memo,
            String proofEventId) {

        return recordTransaction(
                VoucherTransaction.TransactionType.RECEIVED,
                VoucherTransaction.Direction.IN,
                voucherId,
                tokenAmount,
                faceValue,
                faceUnit,
                faceDecimals,
                issuerId,
                issuerName,
                senderPubkey,
                senderName,
                memo,
                proofEventId);
    }

    /**
     * Records a voucher send transaction.
     *
     * @param voucherId    the voucher ID
     * @param tokenAmount  the token balance sent
     * @param faceValue    the face value
     * @param faceUnit     the unit
     * @param faceDecimals decimal places
     * @param issuerId     issuer ID
     * @param issuerName   issuer name
     * @param recipientPubkey recipient's public key
     * @param recipientName   recipient's display name
     * @param memo         transaction memo
     * @param proofEventId related proof event ID
     * @return the created transaction
     */
    public VoucherTransaction recordSent(
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String recipientPubkey,
            String recipientName,
            String memo,
            String proofEventId) {

        return recordTransaction(
                VoucherTransaction.TransactionType.SENT,
                VoucherTransaction.Direction.OUT,
                voucherId,
                tokenAmount,
                faceValue,
                faceUnit,
                faceDecimals,
                issuerId,
                issuerName,
                recipientPubkey,
                recipientName,
                memo,
                proofEventId);
    }

    /**
     * Records a voucher split transaction.
     *
     * @param voucherId    the voucher ID
     * @param tokenAmount  the original token balance
     * @param faceValue    the face value
     * @param faceUnit     the unit
     * @param faceDecimals decimal places
     * @param issuerId     issuer ID
     * @param issuerName   issuer name
     * @param memo         transaction memo
     * @param proofEventId related proof event ID
     * @return the created transaction
     */
    public VoucherTransaction recordSplit(
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String memo,
            String proofEventId) {

        return recordTransaction(
                VoucherTransaction.TransactionType.SPLIT,
                VoucherTransaction.Direction.INTERNAL,
                voucherId,
                tokenAmount,
                faceValue,
                faceUnit,
                faceDecimals,
                issuerId,
                issuerName,
                null,
                null,
                memo != null ? memo : "Voucher split",
                proofEventId);
    }

    /**
     * Records a voucher redemption transaction.
     *
     * @param voucherId    the voucher ID
     * @param tokenAmount  the token balance redeemed
     * @param faceValue    the face value
     * @param faceUnit     the unit
     * @param faceDecimals decimal places
     * @param issuerId     issuer ID
     * @param issuerName   issuer name
     * @param memo         transaction memo
     * @param proofEventId related proof event ID
     * @return the created transaction
     */
    public VoucherTransaction recordRedeemed(
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String memo,
            String proofEventId) {

        return recordTransaction(
                VoucherTransaction.TransactionType.REDEEMED,
                VoucherTransaction.Direction.OUT,
                voucherId,
                tokenAmount,
                faceValue,
                faceUnit,
                faceDecimals,
                issuerId,
                issuerName,
                issuerId,
                issuerName,
                memo != null ? memo : "Redeemed at merchant",
                proofEventId);
    }

    /**
     * Records that a voucher has expired.
     *
     * @param voucherId    the voucher ID
     * @param tokenAmount  the token balance (forfeited)
     * @param faceValue    the face value
     * @param faceUnit     the unit
     * @param faceDecimals decimal places
     * @param issuerId     issuer ID
     * @param issuerName   issuer name
     * @param memo         transaction memo
     * @return the created transaction
     */
    public VoucherTransaction recordExpired(
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String memo) {

        return recordTransaction(
                VoucherTransaction.TransactionType.EXPIRED,
                VoucherTransaction.Direction.OUT,
                voucherId,
                tokenAmount,
                faceValue,
                faceUnit,
                faceDecimals,
                issuerId,
                issuerName,
                null,
                null,
                memo != null ? memo : "Voucher expired",
                null);
    }

    /**
     * Records a transaction and publishes it to NIP-60 relays.
     */
    private VoucherTransaction recordTransaction(
            VoucherTransaction.TransactionType txType,
            VoucherTransaction.Direction direction,
            String voucherId,
            long tokenAmount,
            long faceValue,
            String faceUnit,
            int faceDecimals,
            String issuerId,
            String issuerName,
            String counterparty,
            String counterpartyName,
            String memo,
            String proofEventId) {

        // The same second-level timestamp goes on both the published and the local copy, so the
        // two agree.
        long timestamp = Instant.now().getEpochSecond();

        LOGGER.info("nip60_tx_tracker recording_transaction type={} voucher={} amount={}",
                txType.getValue(), voucherId, tokenAmount);

        // Build proof event reference
        List<Nip60History.ProofEventRef> proofRefs = new ArrayList<>();
        if (proofEventId != null) {
            // IN marks the proof event as created; OUT and INTERNAL mark it destroyed, and on sync
            // a destroyed proof is dropped from the active set.
            String status = direction == VoucherTransaction.Direction.IN ? "created" : "destroyed";
            proofRefs.add(new Nip60History.ProofEventRef(proofEventId, status));
        }

        // Publish to NIP-60
        String eventId = null;
        try {
            VoucherTransaction tx = VoucherTransaction.builder()
                    .txType(txType)
                    .direction(direction)
                    .tokenAmount(tokenAmount)
                    .voucherId(voucherId)
                    .faceValue(faceValue)
                    .faceUnit(faceUnit)
                    .faceDecimals(faceDecimals)
                    .issuerId(issuerId)
                    .issuerName(issuerName)
                    .counterparty(counterparty)
                    .counterpartyName(counterpartyName)
                    .memo(memo)
                    .timestamp(timestamp)
                    .build();

            // Publishing happens on the caller's thread and blocks it until the publisher returns
            // or throws.
            eventId = proofPublisher.publishVoucherTransaction(
                    tx,
                    defaultWalletDTag,
                    proofRefs,
                    ownerPrivateKey,
                    ownerPublicKey,
                    relays);

            LOGGER.info("nip60_tx_tracker transaction_published event_id={} type={}",
                    eventId, txType.getValue());
        } catch (Exception e) {
            LOGGER.warn("nip60_tx_tracker publish_failed type={} error={}",
                    txType.getValue(), e.getMessage());
            // Generate local ID even if publish fails
            eventId = "local-" + System.currentTimeMillis();
        }

        // Build local transaction
        VoucherTransaction transaction = VoucherTransaction.builder()
                .eventId(eventId)
                .txType(txType)
                .direction(direction)
                .tokenAmount(tokenAmount)
                .voucherId(voucherId)
                .faceValue(faceValue)
                .faceUnit(faceUnit)
                .faceDecimals(faceDecimals)
                .issuerId(issuerId)
                .issuerName(issuerName)
                .counterparty(counterparty)
                .counterpartyName(counterpartyName)
                .memo(memo)
                .timestamp(timestamp)
                .build();

        // Store locally
        transactionLog.put(eventId, transaction);

        // Notify listeners
        notifyListeners(transaction);

        return transaction;
    }

    /**
     * Gets all tracked transactions.
     *
     * @return list of transactions sorted by timestamp (newest first)
     */
    public List<VoucherTransaction> getTransactions() {
        // Sorting is newest first by second; order among equal timestamps is not fixed.
        return transactionLog.values().stream()
                .sorted((a, b) -> Long.compare(b.timestamp(), a.timestamp()))
                .toList();
    }

    /**
     * Gets transactions by type.
     *
     * @param txType the transaction type
     * @return list of transactions of that type
     */
    public List<VoucherTransaction> getTransactionsByType(VoucherTransaction.TransactionType txType) {
        return transactionLog.values().stream()
                .filter(tx -> tx.txType() == txType)
                .sorted((a, b) -> Long.compare(b.timestamp(), a.timestamp()))
                .toList();
    }

    /**
     * Gets transactions for a specific voucher.
     *
     * @param voucherId the voucher ID
     * @return list of transactions for that voucher
     */
    public List<VoucherTransaction> getTransactionsForVoucher(String voucherId) {
        return transactionLog.values().stream()
                .filter(tx -> voucherId.equals(tx.voucherId()))
                .sorted((a, b) -> Long.compare(b.timestamp(), a.timestamp()))
                .toList();
    }

    /**
     * Gets a transaction by event ID.
     *
     * @param eventId the event ID
     * @return the transaction or null
     */
    public VoucherTransaction getTransaction(String eventId) {
        return transactionLog.get(eventId);
    }

    /**
     * Gets the transaction count.
     *
     * @return transaction count
     */
    public int getTransactionCount() {
        return transactionLog.size();
    }

    /**
     * Adds a transaction listener.
     *
     * @param listener the listener
     */
    public void addListener(TransactionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a transaction listener.
     *
     * @param listener the listener
     */
    public void removeListener(TransactionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies listeners of a new transaction.
     */
    private void notifyListeners(VoucherTransaction transaction) {
        // CopyOnWriteArrayList lets listeners be added or removed while this loop runs without
        // causing a ConcurrentModificationException.
        for (TransactionListener listener : listeners) {
            try {
                listener.onTransaction(transaction);
            } catch (Exception e) {
                LOGGER.warn("nip60_tx_tracker listener_error error={}", e.getMessage());
            }
        }
    }

    /**
     * Clears the local transaction log.
     * Does not affect published NIP-60 events.
     */
    public void clearLocalLog() {
        transactionLog.clear();
        LOGGER.debug("nip60_tx_tracker local_log_cleared");
    }

    /**
     * Imports a transaction from an external source (e.g., sync).
     *
     * @param transaction the transaction to import
     */
    public void importTransaction(VoucherTransaction transaction) {
        // Transactions with no event ID are dropped, because the log is keyed by event ID; an
        // import with an ID already in the log replaces that entry.
        if (transaction.eventId() != null) {
            // Imports do not notify listeners and are not published.
            transactionLog.put(transaction.eventId(), transaction);
        }
    }

    /**
     * Imports multiple transactions.
     *
     * @param transactions the transactions to import
     */
    public void importTransactions(List<VoucherTransaction> transactions) {
        for (VoucherTransaction tx : transactions) {
            importTransaction(tx);
        }
        LOGGER.debug("nip60_tx_tracker imported_transactions count={}", transactions.size());
    }

    /**
     * Listener interface for transaction events.
     */
    @FunctionalInterface
    public interface TransactionListener {
        /**
         * Called when a new transaction is recorded.
         *
         * @param transaction the transaction
         */
        void onTransaction(VoucherTransaction transaction);
    }
}
