package xyz.lanlevio.wallet.core.nostr.voucher;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.id.Identity;

import xyz.lanlevio.cashu.voucher.app.ports.VoucherLedgerPort;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;
import xyz.lanlevio.cashu.voucher.nostr.NostrVoucherLedgerRepository;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Adapter exposing voucher ledger operations.
 *
 * <p>Provides convenient methods for voucher lifecycle management:
 * <ul>
 *   <li>Publish voucher events to Nostr</li>
 *   <li>Query voucher status from ledger</li>
 *   <li>Update voucher status in the ledger</li>
 * </ul>
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * VoucherLedgerAdapter ledger = new VoucherLedgerAdapter(
 *     nostrGateway,
 *     identityKeyService
 * );
 *
 * // Publish newly issued voucher
 * ledger.publishVoucher(storedVoucher, VoucherStatus.ISSUED);
 *
 * // Query voucher status
 * Optional<VoucherStatus> status = ledger.queryStatus(voucherId);
 * }</pre>
 *
 * @see VoucherLedgerPort
 * @see NostrVoucherLedgerRepository
 * @see WalletNostrClientAdapter
 * @see VoucherConverter
 */
@Slf4j
public class VoucherLedgerAdapter {

    /**
     * The gateway is kept here only to satisfy the null check; all publishing goes through the
     * repository built from it.
     */
    private final NostrGatewayService nostrGateway;
    private final IdentityKeyService identityKeyService;
    private final VoucherLedgerPort ledgerPort;
    private final ExecutorService ledgerExecutor;

    /**
     * Creates a new voucher ledger adapter.
     *
     * <p>Initializes the full voucher ledger infrastructure:
     * <ol>
     *   <li>Creates WalletNostrClientAdapter for event publishing</li>
     *   <li>Derives issuer public key from identity</li>
     *   <li>Creates NostrVoucherLedgerRepository for ledger operations</li>
     *   <li>Initializes async executor for background publishing</li>
     * </ol>
     *
     * @param nostrGateway Nostr gateway for event publishing (non-null)
     * @param identityKeyService Identity service for signing events (non-null)
     * @throws NullPointerException if any parameter is null
     */
    public VoucherLedgerAdapter(@NonNull NostrGatewayService nostrGateway,
                                 @NonNull IdentityKeyService identityKeyService) {
        // Lombok's @NonNull already checks these parameters; requireNonNull repeats the check and
        // names the field in the message.
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");

        // Create Nostr client adapter
        WalletNostrClientAdapter nostrClientAdapter = new WalletNostrClientAdapter(
                nostrGateway,
                identityKeyService
        );

        // Derive issuer public key from identity
        IdentityKey identity = identityKeyService.loadOrCreate();
        // The ledger repository is bound to the identity loaded at construction time, while
        // signing reloads the identity on every event, so both must stay the same key for
        // published events to match this issuer.
        Identity issuerIdentity = Identity.create(identity.getNostrPrivateKey());

        // Create voucher ledger repository
        this.ledgerPort = new NostrVoucherLedgerRepository(
                nostrClientAdapter,
                issuerIdentity
        );

        // Initialize async executor (single thread for ordered publishing)
        this.ledgerExecutor = Executors.newSingleThreadExecutor(r -> {
            // One worker thread means async publishes run one at a time in submission order, so a
            // later status update for a voucher cannot overtake an earlier one.
            Thread t = new Thread(r, "voucher-ledger-publisher");
            // Daemon threads do not hold the JVM open, so tasks still queued at shutdown may be
            // dropped without running.
            t.setDaemon(true);
            return t;
        });

        log.info("VoucherLedgerAdapter initialized: issuerPubkey={}",
                identity.publicKeyHex());
    }

    /**
     * Publishes a voucher to the Nostr ledger.
     *
     * <p>Converts the StoredVoucher to SignedVoucher, then publishes it through the ledger port.
     *
     * @param voucher voucher to publish (non-null)
     * @param status current voucher status (non-null)
     * @throws NullPointerException if any parameter is null
     * @throws RuntimeException if publication fails
     */
    public void publishVoucher(@NonNull StoredVoucher voucher, @NonNull VoucherStatus status) {
        log.info("voucher_ledger publishing_voucher voucher_id={} status={}",
                voucher.voucherId(), status);

        // Both conversion errors and ledger errors are logged once here and rethrown as
        // RuntimeException, so callers see one exception type for every failure.
        try {
            // Convert to SignedVoucher domain model
            var signedVoucher = VoucherConverter.toSignedVoucher(voucher);

            // Publish to Nostr ledger
            ledgerPort.publish(signedVoucher, status);

            log.info("voucher_ledger publish_success voucher_id={} status={}",
                    voucher.voucherId(), status);

        } catch (Exception e) {
            log.error("voucher_ledger publish_failed voucher_id={} status={} error={}",
                    voucher.voucherId(), status, e.getMessage(), e);
            // The original exception is kept as the cause so the conversion or relay error can
            // still be inspected.
            throw new RuntimeException("Failed to publish voucher to ledger: " + e.getMessage(), e);
        }
    }

    /**
     * Publishes a voucher to the Nostr ledger asynchronously.
     *
     * <p>Non-blocking version of {@link #publishVoucher(StoredVoucher, VoucherStatus)}.
     * Publishing is offloaded to a background thread and the method returns immediately.
     *
     * @param voucher voucher to publish (non-null)
     * @param status current voucher status
     * @return CompletableFuture that completes when publication finishes
     * @throws NullPointerException if any parameter is null
     */
    public CompletableFuture<Void> publishVoucherAsync(@NonNull StoredVoucher voucher,
                                                        @NonNull VoucherStatus status) {
        log.debug("voucher_ledger scheduling_async_publish voucher_id={} status={}",
                voucher.voucherId(), status);

        // The task logs and rethrows any exception, so the returned future completes
        // exceptionally when the publish fails.
        return CompletableFuture.runAsync(() -> {
            try {
                publishVoucher(voucher, status);
            } catch (Exception e) {
                // publishVoucher has already logged this failure at error level with the stack
                // trace, so this line only adds a short warning.
                log.warn("voucher_ledger async_publish_failed voucher_id={} error={}",
                        voucher.voucherId(), e.getMessage());
                // Failures are logged and rethrown
                throw e;
            }
        }, ledgerExecutor);
    }

    /**
     * Queries voucher status from the Nostr ledger.
     *
     * @param voucherId voucher ID to query (non-null)
     * @return Optional containing status if found, empty otherwise
     * @throws NullPointerException if voucherId is null
     * @throws RuntimeException if query fails
     */
    public Optional<VoucherStatus> queryStatus(@NonNull String voucherId) {
        log.debug("voucher_ledger querying_status voucher_id={}", voucherId);

        try {
            // An empty Optional means the ledger has no status for this id; a failed query throws
            // instead, so the two cases stay separate for callers.
            Optional<VoucherStatus> status = ledgerPort.queryStatus(voucherId);

            log.debug("voucher_ledger query_complete voucher_id={} status={}",
                    voucherId, status.map(Enum::name).orElse("NOT_FOUND"));

            return status;

        } catch (Exception e) {
            log.error("voucher_ledger query_failed voucher_id={} error={}",
                    voucherId, e.getMessage(), e);
            throw new RuntimeException("Failed to query voucher status: " + e.getMessage(), e);
        }
    }

    /**
     * Updates voucher status in the Nostr ledger.
     *
     * @param voucherId voucher ID to update (non-null)
     * @param newStatus new status to set (non-null)
     * @throws NullPointerException if any parameter is null
     * @throws RuntimeException if update fails
     */
    public void updateStatus(@NonNull String voucherId, @NonNull VoucherStatus newStatus) {
        log.info("voucher_ledger updating_status voucher_id={} new_status={}",
                voucherId, newStatus);

        // The ledger port makes no guarantee that the voucher exists before updating; any failure
        // it raises is wrapped the same way as in publishVoucher.
        try {
            ledgerPort.updateStatus(voucherId, newStatus);

            log.info("voucher_ledger update_success voucher_id={} new_status={}",
                    voucherId, newStatus);

        } catch (Exception e) {
            log.error("voucher_ledger update_failed voucher_id={} new_status={} error={}",
                    voucherId, newStatus, e.getMessage(), e);
            throw new RuntimeException("Failed to update voucher status: " + e.getMessage(), e);
        }
    }

    /**
     * Checks if a voucher exists in the ledger.
     *
     * @param voucherId voucher ID to check (non-null)
     * @return true if voucher exists in ledger
     * @throws NullPointerException if voucherId is null
     */
    public boolean exists(@NonNull String voucherId) {
        log.debug("voucher_ledger checking_exists voucher_id={}", voucherId);

        // Unlike the other queries, this call has no try block, so ledger exceptions reach the
        // caller unwrapped.
        boolean exists = ledgerPort.exists(voucherId);

        log.debug("voucher_ledger exists_result voucher_id={} exists={}",
                voucherId, exists);

        return exists;
    }

    /**
     * Queries a stored voucher from the Nostr ledger.
     *
     * <p>Reconstructs a StoredVoucher from the ledger's signed voucher for the given voucher ID,
     * together with its current status from the ledger.
     *
     * <p><b>Status Handling:</b>
     * <ul>
     *   <li>Queries actual status from ledger</li>
     *   <li>If no status found, defaults to "issued"</li>
     * </ul>
     *
     * @param voucherId voucher ID to query (non-null)
     * @return Optional containing StoredVoucher if found, empty otherwise
     * @throws NullPointerException if voucherId is null
     * @throws RuntimeException if query or conversion fails
     */
    public Optional<StoredVoucher> queryVoucher(@NonNull String voucherId) {
        log.debug("voucher_ledger querying_voucher voucher_id={}", voucherId);

        try {
            // Query SignedVoucher from ledger
            Optional<SignedVoucher> signedVoucher = ledgerPort.queryVoucher(voucherId);
            // A missing voucher returns empty without querying its status, which saves a second
            // ledger round trip.
            if (signedVoucher.isEmpty()) {
                log.debug("voucher_ledger voucher_not_found voucher_id={}", voucherId);
                return Optional.empty();
            }

            // Query actual status from ledger
            Optional<VoucherStatus> ledgerStatus = ledgerPort.queryStatus(voucherId);
            // The enum name is lowercased to match the wallet's status strings; for example ISSUED
            // becomes "issued", which is also the default when the ledger has no status.
            String status = ledgerStatus.map(Enum::name)
                                       .map(String::toLowerCase)
                                       .orElse("issued"); // Default to issued if no status found

            // Convert to StoredVoucher with actual status from ledger
            StoredVoucher stored = VoucherConverter.toStoredVoucher(
                signedVoucher.get(),
                status,
                Instant.now()
            );

            log.debug("voucher_ledger query_voucher_success voucher_id={}", voucherId);
            return Optional.of(stored);

        } catch (Exception e) {
            log.error("voucher_ledger query_voucher_failed voucher_id={} error={}",
                    voucherId, e.getMessage(), e);
            throw new RuntimeException("Failed to query voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the underlying ledger port for advanced operations.
     *
     * <p>Use this for direct access to the VoucherLedgerPort when needed.
     *
     * @return voucher ledger port (non-null)
     */
    public VoucherLedgerPort getLedgerPort() {
        return ledgerPort;
    }
}
