package xyz.lanlevio.wallet.core.nostr.voucher;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.PublicKey;

import xyz.lanlevio.cashu.voucher.app.ports.VoucherLedgerPort;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;
import xyz.lanlevio.cashu.voucher.nostr.NostrVoucherLedgerRepository;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Wallet-side adapter for publishing and querying vouchers on the Nostr ledger.
 *
 * <p>This adapter provides high-level operations for:</p>
 * <ul>
 *   <li>Publishing vouchers when they're issued</li>
 *   <li>Updating voucher status (when redeemed, expired, revoked)</li>
 *   <li>Querying voucher status from the public ledger</li>
 *   <li>Converting between wallet and library voucher models</li>
 * </ul>
 *
 * <p>Supports asynchronous publishing on a dedicated background thread.</p>
 */
@Slf4j
public class VoucherLedgerAdapter {

    /**
     * The gateway and identity service are kept here as well as inside the client adapter, and
     * both adapters share the same instances.
     */
    private final NostrGatewayService nostrGateway;
    private final IdentityKeyService identityKeyService;
    private final VoucherLedgerPort ledgerPort;
    private final ExecutorService ledgerExecutor;

    /**
     * Creates a new voucher ledger adapter.
     *
     * @param nostrGateway Nostr connection manager
     * @param identityKeyService identity key service for issuer signing
     * @throws NullPointerException if any parameter is null
     */
    public VoucherLedgerAdapter(@NonNull NostrGatewayService nostrGateway,
                                @NonNull IdentityKeyService identityKeyService) {
        // Lombok's @NonNull already checks these arguments; requireNonNull repeats the check with
        // the parameter name as the message.
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");

        // Create Nostr client adapter for library's ledger repository
        var nostrClientAdapter = new WalletNostrClientAdapter(nostrGateway, identityKeyService);

        // Get issuer public key
        var identity = identityKeyService.loadOrCreate();
        // loadOrCreate may create a key on first use, so building this adapter can create the
        // wallet identity as a side effect.
        var issuerPublicKey = new PublicKey(identity.publicKeyEncoded());

        // Create ledger repository
        this.ledgerPort = new NostrVoucherLedgerRepository(nostrClientAdapter, issuerPublicKey);

        // Create single-threaded executor so async publishes run in order
        this.ledgerExecutor = Executors.newSingleThreadExecutor(
                r -> {
                    // Every async publish runs on this one thread, so publishes run in the order
                    // they were submitted, and a slow publish delays all later ones.
                    var t = new Thread(r, "voucher-ledger-publisher");
                    // A daemon thread does not keep the JVM alive at shutdown, so queued publishes
                    // that have not run yet can be lost. The executor is never shut down here.
                    t.setDaemon(true);
                    return t;
                }
        );

        log.info("VoucherLedgerAdapter initialized: issuerPubkey={}",
                identity.publicKeyHex());
    }

    /**
     * Publishes a voucher to the Nostr ledger synchronously.
     *
     * @param voucher the stored voucher to publish
     * @param status initial status
     * @throws NullPointerException if voucher or status is null
     * @throws RuntimeException if publish fails
     */
    public void publishVoucher(@NonNull StoredVoucher voucher, @NonNull VoucherStatus status) {
        log.info("voucher_ledger publishing_voucher voucher_id={} status={}",
                voucher.voucherId(), status);

        // Conversion errors, which arrive as IllegalArgumentException, and ledger errors are both
        // rethrown as a plain RuntimeException after being logged once here.
        try {
            // Convert to library model
            var signedVoucher = VoucherConverter.toSignedVoucher(voucher);

            // Publish to ledger
            ledgerPort.publish(signedVoucher, status);

            log.info("voucher_ledger publish_success voucher_id={} status={}",
                    voucher.voucherId(), status);

        } catch (Exception e) {
            log.error("voucher_ledger publish_failed voucher_id={} status={} error={}",
                    voucher.voucherId(), status, e.getMessage(), e);
            throw new RuntimeException("Failed to publish voucher to ledger: " + e.getMessage(), e);
        }
    }

    /**
     * Publishes a voucher to the Nostr ledger asynchronously.
     *
     * <p>This method returns immediately and publishes in the background.
     * Errors are logged and complete the returned future exceptionally.</p>
     *
     * @param voucher the stored voucher to publish
     * @param status initial status
     * @return future that completes when publish finishes (success or failure)
     * @throws NullPointerException if voucher or status is null
     */
    public CompletableFuture<Void> publishVoucherAsync(@NonNull StoredVoucher voucher,
                                                        @NonNull VoucherStatus status) {
        log.debug("voucher_ledger scheduling_async_publish voucher_id={} status={}",
                voucher.voucherId(), status);

        // The task logs and rethrows any exception, so the returned future completes
        // exceptionally when the publish fails.
        return CompletableFuture.runAsync(() -> {
            try {
                // publishVoucher already logs the failure at error level with the stack trace, so
                // the warning below is a second, shorter record of the same failure.
                publishVoucher(voucher, status);
            } catch (Exception e) {
                log.warn("voucher_ledger async_publish_failed voucher_id={} error={}",
                        voucher.voucherId(), e.getMessage());
                // Failures are logged and rethrown
                throw e;
            }
        }, ledgerExecutor);
    }

    /**
     * Queries the status of a voucher from the Nostr ledger.
     *
     * @param voucherId the voucher ID to query
     * @return Optional containing the latest status, or empty if not found
     * @throws NullPointerException if voucherId is null
     * @throws RuntimeException if query fails
     */
    public Optional<VoucherStatus> queryStatus(@NonNull String voucherId) {
        log.debug("voucher_ledger querying_status voucher_id={}", voucherId);

        try {
            // An empty Optional means the ledger has no status for this ID; it is not an error.
            // Only exceptions are wrapped below.
            var status = ledgerPort.queryStatus(voucherId);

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
     * Updates the status of a voucher on the Nostr ledger.
     *
     * <p>Used when:</p>
     * <ul>
     *   <li>Voucher is redeemed (ISSUED to REDEEMED)</li>
     *   <li>Voucher expires</li>
     *   <li>Voucher is revoked</li>
     * </ul>
     *
     * @param voucherId the voucher ID to update
     * @param newStatus the new status
     * @throws NullPointerException if voucherId or newStatus is null
     * @throws RuntimeException if update fails
     */
    public void updateStatus(@NonNull String voucherId, @NonNull VoucherStatus newStatus) {
        log.info("voucher_ledger updating_status voucher_id={} new_status={}",
                voucherId, newStatus);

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
     * Checks if a voucher exists on the ledger.
     *
     * @param voucherId the voucher ID to check
     * @return true if voucher exists on ledger, false otherwise
     * @throws NullPointerException if voucherId is null
     */
    public boolean exists(@NonNull String voucherId) {
        log.debug("voucher_ledger checking_exists voucher_id={}", voucherId);

        // Unlike the other queries, exceptions from the port are not caught or logged here and
        // reach the caller unchanged.
        boolean exists = ledgerPort.exists(voucherId);

        log.debug("voucher_ledger exists_result voucher_id={} exists={}", voucherId, exists);

        return exists;
    }

    /**
     * Queries a voucher's full details from the Nostr ledger.
     *
     * <p>The status is taken from the ledger (defaulting to "issued") and the
     * issue time is set to the current time.</p>
     *
     * @param voucherId the voucher ID to query
     * @return Optional containing the stored voucher, or empty if not found
     * @throws NullPointerException if voucherId is null
     * @throws RuntimeException if query fails
     */
    public Optional<StoredVoucher> queryVoucher(@NonNull String voucherId) {
        log.debug("voucher_ledger querying_voucher voucher_id={}", voucherId);

        try {
            // Query the ledger for the signed voucher
            var signedVoucherOpt = ledgerPort.queryVoucher(voucherId);

            // A missing voucher returns empty before the second ledger query, so a not-found
            // lookup costs one round trip.
            if (signedVoucherOpt.isEmpty()) {
                log.debug("voucher_ledger voucher_not_found voucher_id={}", voucherId);
                return Optional.empty();
            }

            // Query status
            var statusOpt = ledgerPort.queryStatus(voucherId);
            // The status name is lower-cased to fit the string form StoredVoucher uses, for
            // example REDEEMED becomes "redeemed"; if no status event is found, "issued" is
            // assumed.
            var status = statusOpt
                    .map(Enum::name)
                    .map(String::toLowerCase)
                    .orElse("issued");

            // Convert to StoredVoucher
            var storedVoucher = VoucherConverter.toStoredVoucher(
                    signedVoucherOpt.get(),
                    status,
                    Instant.now()
            );

            log.debug("voucher_ledger query_voucher_success voucher_id={}", voucherId);

            return Optional.of(storedVoucher);

        } catch (Exception e) {
            log.error("voucher_ledger query_voucher_failed voucher_id={} error={}",
                    voucherId, e.getMessage(), e);
            throw new RuntimeException("Failed to query voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the underlying library ledger port.
     *
     * <p>Advanced use only - prefer high-level methods above.</p>
     *
     * @return the library ledger port
     */
    public VoucherLedgerPort getLedgerPort() {
        // Calls made directly on the port skip the logging and exception wrapping that the methods
        // above add.
        return ledgerPort;
    }
}
