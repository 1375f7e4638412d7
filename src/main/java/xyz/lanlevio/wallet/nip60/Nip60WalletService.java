package xyz.lanlevio.wallet.nip60;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.nip60.model.Nip60Wallet;
import xyz.lanlevio.wallet.nip60.model.VoucherTransaction;

/**
 * Service for managing NIP-60 wallet lifecycle.
 * Handles creation and saving of wallets, proofs, and history.
 */
public class Nip60WalletService {
    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60WalletService.class);

    private final Nip60ProofPublisher publisher;
    private final String ownerPrivateKey;
    private final String ownerPublicKey;
    private final Collection<String> relayUrls;

    public Nip60WalletService(
        Nip60ProofPublisher publisher,
        String ownerPrivateKey,
        String ownerPublicKey
    ) {
        // A null relay list is passed straight to the publisher and makes createWallet store an
        // empty relay list.
        this(publisher, ownerPrivateKey, ownerPublicKey, null);
    }

    public Nip60WalletService(
        Nip60ProofPublisher publisher,
        String ownerPrivateKey,
        String ownerPublicKey,
        Collection<String> relayUrls
    ) {
        this.publisher = publisher;
        this.ownerPrivateKey = ownerPrivateKey;
        this.ownerPublicKey = ownerPublicKey;
        this.relayUrls = relayUrls;
    }

    /**
     * Saves a NIP-60 wallet to Nostr relays.
     *
     * @param wallet The wallet to save
     * @return The event ID of the published wallet
     */
    public String saveWallet(Nip60Wallet wallet) {
        LOGGER.info("Saving wallet: dTag={}, name={}", wallet.dTag(), wallet.name());
        return publisher.publishWallet(wallet, ownerPrivateKey, ownerPublicKey, relayUrls);
    }

    /**
     * Creates a new wallet with the given parameters.
     */
    public Nip60Wallet createWallet(String name, String unit, List<String> mints) {
        String dTag = generateDTag();
        // No eventId or createdAt is set here. The id returned by saveWallet is discarded, so the
        // returned wallet carries no event id.
        Nip60Wallet wallet = Nip60Wallet.builder()
            .dTag(dTag)
            .name(name)
            .unit(unit)
            .mints(mints)
            .relays(relayUrls != null ? new ArrayList<>(relayUrls) : List.of())
            .build();
        // The wallet is published before being returned. If publishing throws, the caller gets no
        // wallet even though a dTag was generated.
        saveWallet(wallet);
        return wallet;
    }

    /**
     * Stores new proofs in the wallet.
     *
     * @param walletDTag The wallet's d tag
     * @param mintUrl The mint URL
     * @param proofs The proofs to store
     * @return The event ID of the published proof event
     */
    public String storeProofs(
        String walletDTag,
        String mintUrl,
        List<Nip60Proof.ProofData> proofs
    ) {
        LOGGER.info("Storing {} proofs for wallet {} from mint {}", proofs.size(), walletDTag, mintUrl);
        // createdAt is in epoch seconds, matching the getEpochSecond values produced when parsing
        // during sync.
        Nip60Proof proof = Nip60Proof.builder()
            .eventId(null)
            .walletDTag(walletDTag)
            .mintUrl(mintUrl)
            .proofs(proofs)
            .createdAt(System.currentTimeMillis() / 1000)
            .build();

        // The proof is published first because the history record must reference the returned
        // event id.
        String eventId = publisher.publishProof(proof, ownerPrivateKey, ownerPublicKey, relayUrls);

        // Record history for the proof creation
        recordProofCreation(walletDTag, eventId, calculateTotalAmount(proofs));

        return eventId;
    }

    /**
     * Sends proofs to a recipient via encrypted NIP-60 proof event.
     *
     * @param recipientPubkey Recipient's public key
     * @param walletDTag The wallet's d tag
     * @param mintUrl The mint URL
     * @param proofs The Cashu proofs to send
     * @return The event ID of the published encrypted proof event
     */
    public String sendProofsToRecipient(
        String recipientPubkey,
        String walletDTag,
        String mintUrl,
        List<Nip60Proof.ProofData> proofs
    ) {
        LOGGER.info("Sending {} proofs to recipient {} for wallet {}",
            proofs.size(), recipientPubkey.substring(0, 8) + "...", walletDTag);

        Nip60Proof proof = Nip60Proof.builder()
            .eventId(null)
            .walletDTag(walletDTag)
            .mintUrl(mintUrl)
            .proofs(proofs)
            .createdAt(System.currentTimeMillis() / 1000)
            .build();

        // No history is recorded for proofs sent to a recipient. Callers needing an "out" record
        // must call recordHistory or recordProofDestruction themselves.
        return publisher.publishProofForRecipient(
            proof, ownerPrivateKey, ownerPublicKey, recipientPubkey, relayUrls);
    }

    /**
     * Records a transaction in the wallet's history.
     *
     * @param walletDTag The wallet's d tag
     * @param direction "in" or "out"
     * @param amount The transaction amount
     * @param proofRefs References to the proof events involved
     * @return The event ID of the published history event
     */
    public String recordHistory(
        String walletDTag,
        String direction,
        long amount,
        List<Nip60History.ProofEventRef> proofRefs
    ) {
        Nip60History history = Nip60History.builder()
            .eventId(null)
            .walletDTag(walletDTag)
            .direction(direction)
            .amount(amount)
            .unit("sat")
            .proofEventRefs(proofRefs)
            .createdAt(System.currentTimeMillis() / 1000)
            .build();

        return publisher.publishHistory(history, ownerPrivateKey, ownerPublicKey, relayUrls);
    }

    /**
     * Records a voucher transaction in the wallet's history.
     *
     * @param transaction The voucher transaction details
     * @param walletDTag The wallet's d tag
     * @param proofRefs References to the proof events involved
     * @return The event ID of the published history event
     */
    public String recordVoucherTransaction(
        VoucherTransaction transaction,
        String walletDTag,
        List<Nip60History.ProofEventRef> proofRefs
    ) {
        return publisher.publishVoucherTransaction(
            transaction, walletDTag, proofRefs, ownerPrivateKey, ownerPublicKey, relayUrls);
    }

    /**
     * Records the creation of a new proof.
     */
    private void recordProofCreation(String walletDTag, String proofEventId, long amount) {
        List<Nip60History.ProofEventRef> refs = List.of(
            new Nip60History.ProofEventRef(proofEventId, "created")
        );
        recordHistory(walletDTag, "in", amount, refs);
    }

    /**
     * Records that a proof has been destroyed (spent).
     *
     * @param proofEventId The event ID of the proof that was destroyed
     * @param walletDTag The wallet's d tag
     * @param amount The amount of the proof
     * @return The event ID of the history record
     */
    public String recordProofDestruction(String walletDTag, String proofEventId, long amount) {
        // The "destroyed" status written here is exactly what Nip60SyncService.reconcileProofs
        // matches to drop a proof from the active set.
        List<Nip60History.ProofEventRef> refs = List.of(
            new Nip60History.ProofEventRef(proofEventId, "destroyed")
        );
        return recordHistory(walletDTag, "out", amount, refs);
    }

    /**
     * Generates a unique wallet d tag.
     */
    private String generateDTag() {
        // Uses the first 8 hex characters of a random UUID, giving 32 bits of randomness.
        // Uniqueness is likely but not checked against existing wallets.
        return "wallet-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Calculates total amount from proofs.
     */
    private long calculateTotalAmount(List<Nip60Proof.ProofData> proofs) {
        // The sum is unchecked, so a long overflow wraps silently.
        return proofs.stream()
            .mapToLong(Nip60Proof.ProofData::amount)
            .sum();
    }

    /**
     * Gets the owner's public key.
     */
    public String getOwnerPublicKey() {
        return ownerPublicKey;
    }

    /**
     * Gets relay URLs.
     */
    public Collection<String> getRelayUrls() {
        return relayUrls;
    }
}
