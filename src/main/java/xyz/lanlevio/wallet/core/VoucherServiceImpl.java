package xyz.lanlevio.wallet.core;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;
import xyz.lanlevio.wallet.core.crypto.DigestPool;
import xyz.lanlevio.wallet.core.exception.VoucherImportException;
import xyz.lanlevio.wallet.core.exception.VoucherRedemptionException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.voucher.VoucherLedgerAdapter;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.ParentContribution;
import xyz.lanlevio.wallet.core.state.SchemaVersion;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.state.VoucherBackupState;
import xyz.lanlevio.wallet.core.state.WalletSchemaMetadata;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.voucher.SignedVoucherCodec;

/**
 * Implementation of {@link VoucherService} that coordinates voucher lifecycle management.
 *
 * <p>Responsibilities include issuance, backup, restore, revocation, redemption, verification,
 * and status lookups for wallet-issued vouchers.
 */
@Slf4j
public class VoucherServiceImpl implements VoucherService {

    private static final String DEFAULT_WALLET_ID = "default";

    // Backing amount tiers (sats)
    /**
     * Fixed backing amount for issued vouchers (in satoshis).
     */
    private static final long FIXED_BACKING_SATS = 1L;

    /**
     * Minimal backing amount for issued vouchers (in satoshis).
     */
    private static final long MINIMAL_BACKING_SATS = 10L;

    /**
     * Conversion factor: 1 sat = 1 minor unit (cent) for fiat currencies.
     * This factor is used when converting fiat amounts to sat equivalents.
     */
    private static final long SATS_PER_MINOR_UNIT = 1L;

    private WalletConfig config;
    private final WalletStorage walletStorage;
    private final EncryptionService encryptionService;
    private final VoucherBackupService backupService;
    private final IdentityKeyService identityKeyService;
    private final NostrGatewayService nostrGateway;
    private final SendService sendService;
    private final TokenCodec tokenCodec;
    private VoucherLedgerAdapter ledgerAdapter;

    /**
     * Creates a new voucher service implementation.
     *
     * @param walletStorage storage layer used to persist wallet state
     * @param encryptionService service that handles encryption of sensitive data
     * @param backupService service that manages voucher backups to Nostr relays
     * @param identityKeyService service that manages issuer identity keys
     * @param sendService service responsible for Cashu send operations
     * @param tokenCodec codec used for voucher token encoding
     */
    public VoucherServiceImpl(WalletStorage walletStorage,
                              EncryptionService encryptionService,
                              VoucherBackupService backupService,
                              IdentityKeyService identityKeyService,
                              SendService sendService,
                              TokenCodec tokenCodec) {
        this(walletStorage, encryptionService, backupService, identityKeyService, null, sendService, tokenCodec);
    }

    /**
     * Creates a new voucher service implementation with an explicit Nostr gateway.
     *
     * @param walletStorage storage layer used to persist wallet state
     * @param encryptionService service that handles encryption of sensitive data
     * @param backupService service that manages voucher backups to Nostr relays
     * @param identityKeyService service that manages issuer identity keys
     * @param nostrGateway optional Nostr gateway used for ledger interactions (may be {@code null})
     * @param sendService service responsible for Cashu send operations
     * @param tokenCodec codec used for voucher token encoding
     */
    public VoucherServiceImpl(WalletStorage walletStorage,
                              EncryptionService encryptionService,
                              VoucherBackupService backupService,
                              IdentityKeyService identityKeyService,
                              NostrGatewayService nostrGateway,
                              SendService sendService,
                              TokenCodec tokenCodec) {
        this.walletStorage = Objects.requireNonNull(walletStorage, "walletStorage");
        this.encryptionService = Objects.requireNonNull(encryptionService, "encryptionService");
        this.backupService = Objects.requireNonNull(backupService, "backupService");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");
        this.nostrGateway = nostrGateway;
        this.sendService = Objects.requireNonNull(sendService, "sendService");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
    }

    @Override
    public void init(WalletConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // The send service is initialized first, because issuance depends on its balance and proof
        // selection.
        this.sendService.init(config);

        // Initialize wallet state if not present
        if (!walletStorage.exists(DEFAULT_WALLET_ID)) {
            initializeEmptyState();
        }

        log.info("voucher_service initialized mint={} send_service_initialized=true",
                config.defaultMintUrl());
    }

    /**
     * Initializes an empty wallet state if one does not already exist.
     */
    private void initializeEmptyState() {
        // Create minimal valid state
        SchemaVersion v1_0 = SchemaVersion.V1_0;
        WalletSchemaMetadata schema = new WalletSchemaMetadata(
                v1_0,
                v1_0,
                v1_0,
                java.util.List.of(v1_0),
                java.util.List.of(v1_0)
        );

        WalletState initialState = new WalletState(
                schema,
                Instant.now(),
                java.util.List.of(),
                java.util.List.of(),
                java.util.List.of()
        );

        walletStorage.save(DEFAULT_WALLET_ID, initialState);
        log.debug("voucher_service initialized_empty_state wallet_id={}", DEFAULT_WALLET_ID);
    }

    @Override
    public Balance balance() {
        // Return a zero balance
        return new Balance(Map.of(config != null && config.defaultUnit() != null ? config.defaultUnit() : "sat", 0L));
    }

    /**
     * Calculate the token backing amount using the configured strategy.
     *
     * @param backingStrategy the backing strategy to use
     * @param faceValue the voucher face value
     * @return backing amount in sats
     */
    private long calculateBackingAmount(BackingStrategy backingStrategy, long faceValue) {
        if (backingStrategy == null) {
            backingStrategy = BackingStrategy.MINIMAL;
        }

        return switch (backingStrategy) {
            case FIXED -> FIXED_BACKING_SATS;
            case MINIMAL -> MINIMAL_BACKING_SATS;
            // PROPORTIONAL backs one sat per minor unit of face value. Example: face 250 cents
            // gives 250 sats.
            case PROPORTIONAL -> faceValue * SATS_PER_MINOR_UNIT; // 1 cent = 1 sat
        };
    }

    @Override
    public IssueVoucherResult issueAndBackup(IssueVoucherRequest request) throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(request, "request");

        log.info("voucher_service issuing_voucher amount={} unit={} mint={}",
                request.amount(), request.unit(), request.mintUrl());

        SendService.PreparedP2pkSend preparedSend = null;
        boolean proofsSwapped = false;

        try {
            // Validate unit
            if (!isValidUnit(request.unit())) {
                throw new IllegalArgumentException(
                        "Invalid unit: " + request.unit() + ". Must be 'sat', 'msat', 'btc', " +
                                "or a valid 3-letter ISO currency code.");
            }

            // Calculate token backing amount using backing strategy
            BackingStrategy backingStrategy = request.backingStrategy() != null
                    ? request.backingStrategy()
                    : BackingStrategy.MINIMAL; // Default

            // The backing comes from the strategy, not the face value. Under MINIMAL, a face value
            // of 500 is backed by only 10 sats of the request unit.
            long tokenBackingAmount = calculateBackingAmount(backingStrategy, request.amount());

            log.info("voucher_service backing_calculated face_value={} backing_strategy={} token_amount={}",
                    request.amount(), backingStrategy, tokenBackingAmount);

            // Validate sufficient balance for backing amount (not face value)
            Balance balance = sendService.balance();
            // A unit missing from the balance counts as 0 available, so an unfunded unit always
            // fails this check.
            Long availableBalance = balance.totalsByUnit().get(request.unit());
            if (availableBalance == null || availableBalance < tokenBackingAmount) {
                throw new IllegalStateException(
                        "Insufficient balance for voucher issuance. " +
                                "Required: " + tokenBackingAmount + " " + request.unit() +
                                " (backing for face value " + request.amount() + "), " +
                                "Available: " + (availableBalance != null ? availableBalance : 0) + " " +
                                request.unit());
            }

            // Ensure issuer identity key exists
            var identity = identityKeyService.loadOrCreate();
            String issuerPubkeyHex = identity.publicKeyHex();
            String issuerPrivkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());

            // Generate voucher metadata
            String voucherId = generateVoucherId();
            Instant issuedAt = Instant.now();
            Long expiresAt = null;
            if (request.expiresInDays() != null) {
                // expiresInDays is converted to epoch seconds. Example: 30 days adds 30*24*3600 =
                // 2,592,000 seconds to issuedAt. A null value means no expiry.
                expiresAt = issuedAt.plusSeconds(request.expiresInDays() * 24L * 3600L)
                        .getEpochSecond();
            }

            // STEP 1: Select proofs and prepare (reserve but don't commit)
            log.debug("voucher_service selecting_proofs token_backing_amount={} unit={} mint={}",
                    tokenBackingAmount, request.unit(), request.mintUrl());

            preparedSend = sendService.prepareP2pkSend(
                    new SendService.P2pkSendRequest(tokenBackingAmount, request.unit(), request.mintUrl()));

            log.info("voucher_service proofs_selected count={} total_amount={} voucher_id={}",
                    preparedSend.proofs().size(), preparedSend.totalAmount(), voucherId);

            // STEP 2: Sign voucher metadata with issuer private key
            String metadataPayload = String.format("%s:%s:%d:%s:%d",
                    voucherId,
                    request.unit(),
                    request.amount(),
                    issuerPubkeyHex,
                    issuedAt.getEpochSecond());

            String issuerSignature = signVoucherMetadata(metadataPayload, issuerPrivkeyHex);

            // Determine issuance ratio and face decimals
            double issuanceRatio;
            int faceDecimals;
            if (request.hasMerchantDenominationConfig()) {
                issuanceRatio = request.getIssuanceRatio();
                faceDecimals = request.getEffectiveFaceDecimals();
                log.info("voucher_service using_merchant_config denomination_cents={} issuance_ratio={} face_decimals={}",
                        request.denominationCents(), issuanceRatio, faceDecimals);
            } else {
                // Default: 1:1 parity
                issuanceRatio = 1.0;
                faceDecimals = request.getEffectiveFaceDecimals();
            }

            // STEP 3: Create temporary voucher object for token encoding
            // (needed to create the SignedVoucher secret for swapping)
            StoredVoucher tempVoucher = new StoredVoucher(
                    voucherId,
                    issuerPubkeyHex,
                    request.unit(),
                    request.amount(),
                    faceDecimals,
                    expiresAt,
                    request.memo(),
                    backingStrategy,
                    issuanceRatio,
                    Collections.emptyMap(), // merchantMetadata - not used yet
                    issuerSignature,
                    issuerPubkeyHex,
                    issuedAt,
                    "issued",
                    null, // Token will be set after encoding
                    preparedSend.totalAmount(), // tokenAmount - actual sats backing
                    null, // parentContributions - this is an issued voucher, not derived
                    null, // originalFaceValue
                    null  // originalTokenAmount
            );

            // STEP 4: Perform swap-with-custom-secret to lock proofs to voucher signature
            // This swaps the original ProofRecords for new ones signed with the VoucherSecret we create
            String token = createVoucherTokenWithProofs(
                    tempVoucher,
                    preparedSend.proofs(),
                    request.mintUrl(),
                    request.unit());

            proofsSwapped = true;

            // STEP 5: Create final voucher record with complete token
            StoredVoucher voucher = new StoredVoucher(
                    voucherId,
                    issuerPubkeyHex,
                    request.unit(),
                    request.amount(),
                    faceDecimals,
                    expiresAt,
                    request.memo(),
                    backingStrategy,
                    issuanceRatio,
                    Collections.emptyMap(), // merchantMetadata - not used yet
                    issuerSignature,
                    issuerPubkeyHex,
                    issuedAt,
                    "issued",
                    token, // Store voucher token in wallet
                    preparedSend.totalAmount(), // tokenAmount - actual sats backing
                    null, // parentContributions - this is an issued voucher, not derived
                    null, // originalFaceValue
                    null  // originalTokenAmount
            );

            // STEP 6: Save voucher to wallet state BEFORE committing
            WalletState state = loadWalletState();
            List<StoredVoucher> updatedVouchers = new ArrayList<>(state.vouchers());
            updatedVouchers.add(voucher);

            // The voucher is saved before preparedSend.commit(). If the save throws, the catch
            // below keeps the reservation, since the originals were already swapped at the mint.
            walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(updatedVouchers));

            // STEP 7: Commit proofs to wallet AFTER saving voucher
            // This ensures we never lose funds if voucher save fails
            preparedSend.commit();

            log.info("voucher_service voucher_created voucher_id={} amount={} proofs_spent={}",
                    voucherId, request.amount(), preparedSend.proofs().size());

            // STEP 8: Publish to ledger (best effort, don't fail if ledger unavailable)
            if (nostrGateway != null) {
                try {
                    if (ledgerAdapter == null) {
                        ledgerAdapter = new VoucherLedgerAdapter(nostrGateway, identityKeyService);
                    }
                    ledgerAdapter.publishVoucherAsync(voucher, VoucherStatus.ISSUED);
                    log.info("voucher_service ledger_publish_scheduled voucher_id={}", voucherId);
                } catch (Exception e) {
                    // Don't fail the issuance
                    log.warn("voucher_service ledger_publish_schedule_failed voucher_id={} error={}",
                            voucherId, e.getMessage());
                }
            } else {
                log.debug("voucher_service ledger_unavailable voucher_id={} skipping_publish", voucherId);
            }

            // STEP 9: Auto-backup
            boolean backedUp = false;
            String backupMessage = null;
            // The backup covers the whole voucher list, not just the new voucher. A failure here
            // is reported in the result message rather than thrown.
            try {
                backupToNostr();
                backedUp = true;
                log.info("voucher_service voucher_backed_up voucher_id={}", voucherId);
            } catch (Exception e) {
                log.warn("voucher_service backup_failed voucher_id={} error={}",
                        voucherId, e.getMessage());
                backupMessage = "Voucher created but backup failed: " + e.getMessage();
            }

            return new IssueVoucherResult(voucher, token, backedUp,
                    backupMessage != null ? backupMessage : "Voucher issued successfully");

        } catch (Exception e) {
            // Cancel reservation on any error before the swap; afterwards the originals are spent
            if (preparedSend != null && proofsSwapped) {
                log.error("voucher_service reservation_kept_after_swap error={}", e.getMessage());
            } else if (preparedSend != null) {
                try {
                    preparedSend.cancel();
                    log.debug("voucher_service proof_reservation_cancelled");
                } catch (Exception cancelEx) {
                    log.warn("voucher_service cancel_reservation_failed error={}", cancelEx.getMessage());
                }
            }

            log.error("voucher_service issuance_failed_unexpected error={}", e.getMessage(), e);
            throw new IllegalStateException("Failed to issue voucher: " + e.getMessage(), e);
        }
    }


    @Override
    public RedeemVoucherResult redeemVoucher(RedeemVoucherRequest request) throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(request, "request");

        WalletState state = loadWalletState();
        StoredVoucher current = state.vouchers().stream()
                .filter(v -> v.voucherId().equals(request.voucherId()))
                .findFirst()
                .orElseThrow(() -> VoucherRedemptionException.notFound(request.voucherId()));

        // Status checks ignore case. An already redeemed voucher returns a result instead of
        // throwing, which makes repeated calls idempotent.
        if ("redeemed".equalsIgnoreCase(current.status())) {
            return new RedeemVoucherResult(
                    current.voucherId(),
                    "already_redeemed",
                    "Voucher was already redeemed.",
                    false,
                    false);
        }

        if ("revoked".equalsIgnoreCase(current.status())) {
            throw VoucherRedemptionException.revoked(current.voucherId());
        }

        if (current.isExpired()) {
            throw VoucherRedemptionException.expired(current.voucherId());
        }

        boolean ledgerVerified = false;
        boolean ledgerUpdated = false;
        String message = "Voucher redeemed successfully.";

        Optional<VoucherLedgerAdapter> ledgerOptional = ledgerAdapterOptional();
        // The ledger is consulted only when the request asks for it. If the ledger is unreachable,
        // that is logged and redemption continues locally with ledgerVerified reset to false.
        if (request.verifyLedger() && ledgerOptional.isPresent()) {
            try {
                Optional<VoucherStatus> ledgerStatus = ledgerOptional.get().queryStatus(current.voucherId());
                ledgerVerified = true;
                if (ledgerStatus.isPresent()) {
                    VoucherStatus status = ledgerStatus.get();
                    if (status == VoucherStatus.REDEEMED) {
                        return new RedeemVoucherResult(
                                current.voucherId(),
                                "already_redeemed",
                                "Ledger already marked this voucher as redeemed.",
                                true,
                                true);
                    }
                    if (status == VoucherStatus.REVOKED) {
                        throw VoucherRedemptionException.revoked(current.voucherId());
                    }
                    if (status == VoucherStatus.EXPIRED) {
                        throw VoucherRedemptionException.expired(current.voucherId());
                    }
                }
            } catch (VoucherRedemptionException e) {
                throw e;
            } catch (Exception e) {
                ledgerVerified = false;
                log.warn("voucher_service ledger_verify_failed voucher_id={} reason={}", current.voucherId(), e.getMessage());
            }
        }

        StoredVoucher updated = new StoredVoucher(
                current.voucherId(),
                current.issuerId(),
                current.unit(),
                current.faceValue(),
                current.faceDecimals(),
                current.expiresAt(),
                current.memo(),
                current.backingStrategy(),
                current.issuanceRatio(),
                current.merchantMetadata(),
                current.issuerSignature(),
                current.issuerPublicKey(),
                current.issuedAt(),
                "redeemed",
                current.token(),
                current.tokenAmount(),
                current.parentContributions(),  // Preserve parent contributions
                current.originalFaceValue(),    // Preserve original face value
                current.originalTokenAmount());

        // The old record is removed and the new one is appended, so the voucher moves to the end
        // of the list.
        List<StoredVoucher> updatedVouchers = new ArrayList<>(state.vouchers());
        updatedVouchers.removeIf(v -> v.voucherId().equals(current.voucherId()));
        updatedVouchers.add(updated);
        walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(updatedVouchers));

        // The ledger status is updated even when verifyLedger is false, whenever a gateway exists.
        // The local save has already happened, so a ledger failure only changes the message.
        if (ledgerOptional.isPresent()) {
            try {
                ledgerOptional.get().updateStatus(updated.voucherId(), VoucherStatus.REDEEMED);
                ledgerUpdated = true;
            } catch (Exception e) {
                log.warn("voucher_service ledger_update_failed voucher_id={} error={}", updated.voucherId(), e.getMessage());
                message = "Voucher redeemed locally but ledger update failed: " + e.getMessage();
            }
        }

        return new RedeemVoucherResult(updated.voucherId(), updated.status(), message, ledgerVerified, ledgerUpdated);
    }

    @Override
    public RevokeVoucherResult revokeVoucher(RevokeVoucherRequest request) throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(request, "request");

        log.info("voucher_service revoking_voucher voucher_id={} reason={}", request.voucherId(), request.reason());

        WalletState state = loadWalletState();
        StoredVoucher current = state.vouchers().stream()
                .filter(v -> v.voucherId().equals(request.voucherId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Voucher not found: " + request.voucherId()));

        String previousStatus = current.status();

        if ("revoked".equalsIgnoreCase(previousStatus)) {
            log.debug("voucher_service already_revoked voucher_id={}", current.voucherId());
            return new RevokeVoucherResult(
                    current.voucherId(),
                    previousStatus,
                    "Voucher was already revoked.",
                    false);
        }

        // Only "issued" and "redeemed" vouchers can be revoked. Any other status, such as "split"
        // or "expired", is rejected.
        if (!"issued".equalsIgnoreCase(previousStatus) && !"redeemed".equalsIgnoreCase(previousStatus)) {
            throw new IllegalStateException("Cannot revoke voucher in status: " + previousStatus +
                    ". Only issued or redeemed vouchers can be revoked.");
        }

        // Update local storage
        StoredVoucher updated = new StoredVoucher(
                current.voucherId(),
                current.issuerId(),
                current.unit(),
                current.faceValue(),
                current.faceDecimals(),
                current.expiresAt(),
                request.reason(),
                current.backingStrategy(),
                current.issuanceRatio(),
                current.merchantMetadata(),
                current.issuerSignature(),
                current.issuerPublicKey(),
                current.issuedAt(),
                "revoked",
                current.token(),
                current.tokenAmount(),
                current.parentContributions(),  // Preserve parent contributions
                current.originalFaceValue(),    // Preserve original face value
                current.originalTokenAmount());

        List<StoredVoucher> updatedVouchers = new ArrayList<>(state.vouchers());
        updatedVouchers.removeIf(v -> v.voucherId().equals(current.voucherId()));
        updatedVouchers.add(updated);
        walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(updatedVouchers));

        log.info("voucher_service voucher_revoked_locally voucher_id={} previous_status={}",
                updated.voucherId(), previousStatus);

        // Publish to ledger if requested
        boolean ledgerPublished = false;
        String message = "Voucher revoked successfully.";

        // The local revocation is saved regardless of ledger availability. The ledger status is
        // only informational for the caller.
        if (request.publishToLedger()) {
            Optional<VoucherLedgerAdapter> ledgerOptional = ledgerAdapterOptional();
            if (ledgerOptional.isPresent()) {
                try {
                    ledgerOptional.get().updateStatus(updated.voucherId(), VoucherStatus.REVOKED);
                    ledgerPublished = true;
                    log.info("voucher_service revocation_published_to_ledger voucher_id={}",
                            updated.voucherId());
                } catch (Exception e) {
                    log.warn("voucher_service ledger_publish_failed voucher_id={} error={}",
                            updated.voucherId(), e.getMessage());
                    message = "Voucher revoked locally but ledger publication failed: " + e.getMessage();
                }
            } else {
                log.warn("voucher_service ledger_unavailable voucher_id={} skipping_publish",
                        updated.voucherId());
                message = "Voucher revoked locally (ledger not available for publication).";
            }
        }

        return new RevokeVoucherResult(updated.voucherId(), previousStatus, message, ledgerPublished);
    }

    @Override
    public VerifyVoucherResult verifyVoucher(VerifyVoucherRequest request) throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(request, "request");

        log.info("voucher_service verifying_voucher voucher_id={}", request.voucherId());

        // Load voucher from local storage
        WalletState state = loadWalletState();
        StoredVoucher voucher = state.vouchers().stream()
                .filter(v -> v.voucherId().equals(request.voucherId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Voucher not found: " + request.voucherId()));

        // 1. Verify signature
        String metadataPayload = String.format("%s:%s:%d:%s:%d",
                voucher.voucherId(),
                voucher.unit(),
                voucher.faceValue(),
                voucher.issuerId(),
                voucher.issuedAt().getEpochSecond());

        // A malformed key or signature makes this return false rather than throw.
        boolean signatureValid = verifyVoucherSignature(
                metadataPayload,
                voucher.issuerSignature(),
                voucher.issuerPublicKey());

        // 2. Check expiry
        boolean expired = voucher.isExpired();

        // 3. Check status
        String status = voucher.status();

        // Determine overall validity and message
        String message;
        if (!signatureValid) {
            message = "Signature verification failed. Voucher may have been tampered with.";
        } else if (expired) {
            message = "Voucher has expired.";
        } else if (!"issued".equals(status)) {
            message = "Voucher status: " + status;
        } else {
            message = "Voucher is valid and can be redeemed.";
        }

        log.info("voucher_service verification_complete voucher_id={} signature_valid={} expired={} status={}",
                voucher.voucherId(), signatureValid, expired, status);

        return new VerifyVoucherResult(
                voucher.voucherId(),
                signatureValid,
                expired,
                status,
                message);
    }

    /**
     * Creates a new UUIDv4 for a voucher.
     *
     * @return voucher id as a string
     */
    private String generateVoucherId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Signs the SHA-256 of the metadata payload with the issuer's secp256k1 identity key (BIP-340).
     *
     * @param payload the payload to sign
     * @param privkeyHex the secp256k1 private key encoded as hex
     * @return signature encoded as hex
     */
    private String signVoucherMetadata(String payload, String privkeyHex) {
        try {
            // Decode private key from hex
            byte[] privkeyBytes = HexFormat.of().parseHex(privkeyHex);
            byte[] message = payload.getBytes(StandardCharsets.UTF_8);

            // The issuer key is the secp256k1 Nostr identity key, so it signs BIP-340 Schnorr
            byte[] signature = Schnorr.sign(DigestPool.sha256(message), privkeyBytes);

            return HexFormat.of().formatHex(signature);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to sign voucher metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies a BIP-340 signature over the SHA-256 of voucher metadata.
     *
     * @param payload the original payload
     * @param signatureHex the signature encoded as hex
     * @param pubkeyHex the issuer's x-only secp256k1 public key encoded as hex
     * @return {@code true} when the signature is valid, otherwise {@code false}
     */
    private boolean verifyVoucherSignature(String payload, String signatureHex, String pubkeyHex) {
        try {
            // Decode public key from hex
            byte[] pubkeyBytes = HexFormat.of().parseHex(pubkeyHex);
            byte[] signatureBytes = HexFormat.of().parseHex(signatureHex);
            byte[] message = payload.getBytes(StandardCharsets.UTF_8);

            return Schnorr.verify(DigestPool.sha256(message), pubkeyBytes, signatureBytes);
        } catch (Exception e) {
            log.warn("voucher_service signature_verification_failed error={}", e.getMessage());
            return false;
        }
    }

    /**
     * Swaps the provided proofs for proofs locked to a signed voucher secret and encodes them
     * into a Cashu token.
     *
     * @param voucher the voucher metadata to encode into the token
     * @param proofs the proofs backing the voucher
     * @param mintUrl the mint URL associated with the proofs
     * @param unit the denomination unit
     * @return encoded voucher token
     */
    private String createVoucherTokenWithProofs(
            StoredVoucher voucher,
            List<ProofRecord> proofs,
            String mintUrl,
            String unit) {
        log.debug("voucher_service encoding_token voucher_id={} proof_count={}",
                  voucher.voucherId(), proofs.size());

        try {
            var identity = identityKeyService.loadOrCreate();
            String issuerPrivkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());
            String issuerPubkeyHex = identity.publicKeyHex();

            // STEP 1: Create VoucherSecret from voucher metadata
            VoucherSecret voucherSecret = VoucherSecret.builder()
                    .voucherId(UUID.fromString(voucher.voucherId()))
                    .issuerId(voucher.issuerId())
                    .unit(voucher.unit())
                    .faceValue(voucher.faceValue())
                    .expiresAt(voucher.expiresAt())
                    .memo(voucher.memo())
                    .backingStrategy(voucher.backingStrategy().name())
                    .issuanceRatio(voucher.issuanceRatio())
                    .faceDecimals(voucher.faceDecimals())
                    .build();

            // STEP 2: Create SignedVoucher
            SignedVoucher signedVoucher =
                    VoucherSignatureService.createSigned(
                            voucherSecret, issuerPrivkeyHex, issuerPubkeyHex
                    );

            // STEP 3: Serialize SignedVoucher to bytes
            SignedVoucherCodec codec =
                    new SignedVoucherCodec();
            byte[] signedVoucherBytes = codec.serialize(signedVoucher);

            log.debug("voucher_service swapping_proofs_with_voucher_secret voucher_id={} backing_strategy={} issuance_ratio={} secret_bytes={}",
                    voucher.voucherId(), voucher.backingStrategy(), voucher.issuanceRatio(), signedVoucherBytes.length);

            // STEP 4: Swap proofs with custom voucher secret
            SendService.SwapWithCustomSecretRequest swapRequest =
                    new SendService.SwapWithCustomSecretRequest(
                            proofs,
                            signedVoucherBytes,
                            mintUrl,
                            unit
                    );

            List<ProofRecord> swappedProofs = sendService.swapWithCustomSecret(swapRequest);

            log.info("voucher_service proofs_swapped_with_voucher_secret voucher_id={} original_count={} swapped_count={}",
                    voucher.voucherId(), proofs.size(), swappedProofs.size());

            // Log details about the swapped proofs
            for (int i = 0; i < swappedProofs.size(); i++) {
                ProofRecord proof = swappedProofs.get(i);
                int secretLength = proof.secret() != null ? proof.secret().length : 0;
                log.info("voucher_service swapped_proof_secret voucher_id={} proof_index={} amount={} secret_length={}",
                        voucher.voucherId(), i, proof.amount(), secretLength);
            }

            // STEP 5: Convert swapped ProofRecords to TokenProofs
            List<TokenEnvelope.TokenProof> tokenProofs = swappedProofs.stream()
                    .map(proof -> new TokenEnvelope.TokenProof(
                            proof.amount(),
                            proof.cHex(),
                            proof.secret(),
                            proof.keysetId()))
                    .collect(Collectors.toList());

            TokenEnvelope envelope = new TokenEnvelope(
                    mintUrl,
                    unit,
                    tokenProofs);

            String token = tokenCodec.encode(envelope);

            log.debug("voucher_service token_encoded voucher_id={} token_length={}",
                      voucher.voucherId(), token.length());
            return token;
        } catch (TokenDecodingException e) {
            log.error("voucher_service token_encoding_failed voucher_id={} error={}",
                      voucher.voucherId(), e.getMessage(), e);
            throw new IllegalStateException("Failed to encode voucher token: " + e.getMessage(), e);
        }
    }

    @Override
    public List<StoredVoucher> listVouchers() {
        ensureInitialized();
        WalletState state = loadWalletState();
        return new ArrayList<>(state.vouchers());
    }

    @Override
    public Optional<StoredVoucher> getVoucher(String voucherId) {
        ensureInitialized();
        Objects.requireNonNull(voucherId, "voucherId");

        WalletState state = loadWalletState();
        return state.vouchers().stream()
                .filter(v -> v.voucherId().equals(voucherId))
                .findFirst();
    }

    @Override
    public void backupToNostr() throws WalletOperationException {
        ensureInitialized();

        log.info("voucher_service starting_backup");

        // Load current wallet state
        WalletState state = loadWalletState();
        List<StoredVoucher> vouchers = state.vouchers();

        // With no vouchers there is nothing to publish, and the backup state is left untouched.
        if (vouchers.isEmpty()) {
            log.info("voucher_service no_vouchers_to_backup");
            return;
        }

        log.info("voucher_service backing_up voucher_count={}", vouchers.size());

        try {
            // Get owner identity for encryption
            var identity = identityKeyService.loadOrCreate();
            String ownerPubkeyHex = identity.publicKeyHex();
            String ownerPrivkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());

            // Serialize vouchers to JSON
            String voucherJson = backupService.serializeVouchers(vouchers);
            log.debug("voucher_service serialized json_length={}", voucherJson.length());

            // Encrypt for the owner's own key (self-encryption)
            String encryptedPayload = backupService.encryptBackup(
                    voucherJson, ownerPrivkeyHex, ownerPubkeyHex);
            log.debug("voucher_service encrypted payload_length={}", encryptedPayload.length());

            // Publish backup to Nostr relays
            String eventId = backupService.publishBackup(encryptedPayload, ownerPubkeyHex);
            log.info("voucher_service backup_published event_id={} voucher_count={}",
                    eventId, vouchers.size());

            // Update backup state
            VoucherBackupState updatedBackupState = state.voucherBackupState()
                    .withBackup(vouchers.size());
            walletStorage.save(DEFAULT_WALLET_ID, state.withVoucherBackupState(updatedBackupState));

            log.info("voucher_service backup_complete event_id={} voucher_count={}",
                    eventId, vouchers.size());

        } catch (WalletOperationException e) {
            log.error("voucher_service backup_failed error_code={} retryable={} error={}",
                    e.getErrorCode(), e.isRetryable(), e.getMessage(), e);
            throw e; // Re-throw to caller
        } catch (Exception e) {
            log.error("voucher_service backup_failed_unexpected error={}", e.getMessage(), e);
            throw new IllegalStateException("Unexpected error during voucher backup: " + e.getMessage(), e);
        }
    }

    @Override
    public int restoreFromNostr() throws WalletOperationException {
        ensureInitialized();

        log.info("voucher_service starting_restore");

        try {
            // Get owner identity for decryption
            var identity = identityKeyService.loadOrCreate();
            String ownerPubkeyHex = identity.publicKeyHex();
            String ownerPrivkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());

            // Query for backups
            List<String> encryptedBackups = backupService.queryBackups(ownerPubkeyHex, 10);

            if (encryptedBackups.isEmpty()) {
                log.info("voucher_service no_backups_found");
                return 0;
            }

            log.info("voucher_service found_backups backup_count={}", encryptedBackups.size());

            // Load current state
            WalletState state = loadWalletState();
            List<StoredVoucher> currentVouchers = new ArrayList<>(state.vouchers());
            int restoredCount = 0;

            // Process each backup
            for (String encryptedPayload : encryptedBackups) {
                try {
                    // Decrypt backup payload
                    String voucherJson = backupService.decryptBackup(encryptedPayload, ownerPrivkeyHex, ownerPubkeyHex);

                    // Deserialize vouchers
                    List<StoredVoucher> backedUpVouchers = backupService.deserializeVouchers(voucherJson);

                    // Merge vouchers (skip duplicates)
                    for (StoredVoucher voucher : backedUpVouchers) {
                        // Vouchers are merged by id, and the first copy seen wins. Existing local
                        // records are never overwritten by backup contents.
                        if (!isDuplicate(voucher, currentVouchers)) {
                            currentVouchers.add(voucher);
                            restoredCount++;
                            log.info("voucher_service restored_voucher voucher_id={} amount={}",
                                    voucher.voucherId(), voucher.faceValue());
                        } else {
                            log.debug("voucher_service skipping_duplicate voucher_id={}", voucher.voucherId());
                        }
                    }

                } catch (WalletOperationException e) {
                    log.warn("voucher_service backup_decrypt_failed error={}", e.getMessage());
                    // Continue with other backups
                }
            }

            // Save merged state if vouchers were restored
            if (restoredCount > 0) {
                walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(currentVouchers));
                log.info("voucher_service restore_complete restored_count={}", restoredCount);
            } else {
                log.info("voucher_service no_new_vouchers_restored");
            }

            return restoredCount;

        } catch (WalletOperationException e) {
            log.error("voucher_service restore_failed error_code={} error={}",
                    e.getErrorCode(), e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("voucher_service restore_failed_unexpected error={}", e.getMessage(), e);
            throw new IllegalStateException("Failed to restore vouchers from Nostr: " + e.getMessage(), e);
        }
    }

    /**
     * Determines whether the provided voucher already exists in the given list based on voucher id.
     *
     * @param voucher the voucher to check
     * @param existingVouchers current vouchers in wallet state
     * @return {@code true} if a voucher with the same id already exists, otherwise {@code false}
     */
    private boolean isDuplicate(StoredVoucher voucher, List<StoredVoucher> existingVouchers) {
        return existingVouchers.stream()
                .anyMatch(existing -> existing.voucherId().equals(voucher.voucherId()));
    }

    @Override
    public Optional<StoredVoucher> refreshStatus(String voucherId) {
        ensureInitialized();
        Objects.requireNonNull(voucherId, "voucherId");

        log.info("voucher_service refreshing_status voucher_id={}", voucherId);

        try {
            // Load local state
            WalletState state = loadWalletState();
            Optional<StoredVoucher> localVoucher = state.vouchers().stream()
                    .filter(v -> v.voucherId().equals(voucherId))
                    .findFirst();

            if (localVoucher.isEmpty()) {
                log.warn("voucher_service voucher_not_found_locally voucher_id={}", voucherId);
                return Optional.empty();
            }

            // Query status from ledger
            if (nostrGateway == null || ledgerAdapter == null) {
                if (nostrGateway == null) {
                    log.warn("voucher_service ledger_not_available voucher_id={} returning_local_status={}",
                            voucherId, localVoucher.get().status());
                    return localVoucher;
                }

                // Initialize adapter if needed
                ledgerAdapter = new VoucherLedgerAdapter(nostrGateway, identityKeyService);
            }

            Optional<VoucherStatus> ledgerStatus =
                    ledgerAdapter.queryStatus(voucherId);

            if (ledgerStatus.isEmpty()) {
                log.debug("voucher_service no_ledger_status voucher_id={} using_local={}",
                        voucherId, localVoucher.get().status());
                return localVoucher;
            }

            // Update local status if different from ledger (ledger is authoritative for valid transitions)
            String newStatus = ledgerStatus.get().name().toLowerCase();
            StoredVoucher current = localVoucher.get();

            if (!current.status().equals(newStatus)) {
                // Validate state transition
                StatusTransitionResult transitionResult = validateStatusTransition(
                        current.status(), newStatus, voucherId);

                log.info("voucher_service status_transition voucher_id={} old_status={} new_status={} " +
                        "valid={} suspicious={}",
                        voucherId, current.status(), newStatus,
                        transitionResult.isValid(), transitionResult.isSuspicious());

                // If transition is suspicious, perform forensic double-spend detection
                if (transitionResult.isSuspicious()) {
                    DoubleSpendDetectionResult doubleSpend = detectDoubleSpendAttempt(
                            voucherId, current, newStatus, transitionResult);

                    if (doubleSpend.isDoubleSpendDetected()) {
                        log.error("voucher_service DOUBLE_SPEND_DETECTED voucher_id={} local_status={} " +
                                "ledger_status={} detection_reason={} risk_level={} recommendation={}",
                                voucherId, current.status(), newStatus,
                                doubleSpend.getDetectionReason(),
                                doubleSpend.getRiskLevel(),
                                doubleSpend.getRecommendation());
                    } else {
                        log.warn("voucher_service suspicious_transition voucher_id={} " +
                                "old_status={} new_status={} reason={}",
                                voucherId, current.status(), newStatus,
                                transitionResult.getReason());
                    }
                }

                // Keep the local status when the ledger reports an invalid lifecycle transition
                if (!transitionResult.isValid()) {
                    log.warn("voucher_service status_transition_rejected voucher_id={} local_status={} " +
                            "ledger_status={} reason={}",
                            voucherId, current.status(), newStatus, transitionResult.getReason());
                    return Optional.of(current);
                }

                StoredVoucher updated = new StoredVoucher(
                        current.voucherId(),
                        current.issuerId(),
                        current.unit(),
                        current.faceValue(),
                        current.faceDecimals(),
                        current.expiresAt(),
                        current.memo(),
                        current.backingStrategy(),
                        current.issuanceRatio(),
                        current.merchantMetadata(),
                        current.issuerSignature(),
                        current.issuerPublicKey(),
                        current.issuedAt(),
                        newStatus,
                        current.token(),
                        current.tokenAmount(),
                        current.parentContributions(),  // Preserve parent contributions
                        current.originalFaceValue(),    // Preserve original face value
                        current.originalTokenAmount());

                List<StoredVoucher> updatedVouchers = new ArrayList<>(state.vouchers());
                updatedVouchers.removeIf(v -> v.voucherId().equals(voucherId));
                updatedVouchers.add(updated);
                walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(updatedVouchers));

                log.info("voucher_service status_synchronized voucher_id={} old_status={} new_status={} source=ledger",
                        voucherId, current.status(), newStatus);

                return Optional.of(updated);
            } else {
                log.debug("voucher_service status_unchanged voucher_id={} status={} source=ledger",
                        voucherId, current.status());
            }

            return Optional.of(current);

        } catch (Exception e) {
            log.error("voucher_service refresh_failed voucher_id={} error={}",
                    voucherId, e.getMessage(), e);
            throw new RuntimeException("Failed to refresh voucher status: " + e.getMessage(), e);
        }
    }

    @Override
    public void importVoucher(StoredVoucher voucher) throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(voucher, "voucher");

        log.debug("voucher_service import_voucher_start voucher_id={}", voucher.voucherId());

        try {
            // Load current wallet state
            WalletState state = loadWalletState();
            List<StoredVoucher> currentVouchers = new ArrayList<>(state.vouchers());

            // Check for duplicate by voucherId
            boolean exists = currentVouchers.stream()
                    .anyMatch(v -> v.voucherId().equals(voucher.voucherId()));

            // Importing a duplicate id is a silent no-op and does not update the stored record.
            if (exists) {
                log.warn("voucher_service voucher_already_exists voucher_id={} outcome=skipped", voucher.voucherId());
                return; // Idempotent: skip duplicate
            }

            // Add voucher to list and save
            currentVouchers.add(voucher);
            walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(currentVouchers));

            log.info("voucher_service voucher_imported voucher_id={} amount={} unit={}",
                    voucher.voucherId(), voucher.faceValue(), voucher.unit());

        } catch (Exception e) {
            log.error("voucher_service import_failed voucher_id={} error={}",
                    voucher.voucherId(), e.getMessage(), e);
            throw VoucherImportException.forStorageFailure(voucher.voucherId(), e);
        }
    }

    @Override
    public void importVoucher(StoredVoucher voucher, boolean publishToLedger) throws WalletOperationException {
        // First, import locally
        importVoucher(voucher);

        // Optionally publish to ledger
        if (publishToLedger) {
            try {
                Optional<VoucherLedgerAdapter> ledgerOptional = ledgerAdapterOptional();
                if (ledgerOptional.isPresent()) {
                    ledgerOptional.get().publishVoucherAsync(voucher, VoucherStatus.ISSUED);
                    log.info("voucher_service ledger_publish_scheduled voucher_id={}", voucher.voucherId());
                } else {
                    log.warn("voucher_service ledger_unavailable voucher_id={} reason=nostr_gateway_not_configured",
                            voucher.voucherId());
                }
            } catch (Exception e) {
                // Don't fail the import - ledger publication is best-effort
                log.warn("voucher_service ledger_publish_failed voucher_id={} error={}",
                        voucher.voucherId(), e.getMessage());
            }
        }
    }

    @Override
    public VoucherService.SplitVoucherResult splitVoucher(VoucherService.SplitVoucherRequest request)
            throws WalletOperationException {
        ensureInitialized();
        Objects.requireNonNull(request, "request");

        log.info("voucher_service splitting_voucher source_id={} split_count={} amounts={}",
                request.sourceVoucherId(), request.splitAmounts().size(), request.splitAmounts());

        WalletState state = loadWalletState();

        // Find source voucher
        StoredVoucher source = state.vouchers().stream()
                .filter(v -> v.voucherId().equals(request.sourceVoucherId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Source voucher not found: " + request.sourceVoucherId()));

        // Validate source voucher state
        if (!"issued".equalsIgnoreCase(source.status())) {
            throw new IllegalStateException(
                    "Cannot split voucher in status: " + source.status() +
                            ". Only issued vouchers can be split.");
        }

        if (source.isExpired()) {
            throw new IllegalStateException("Cannot split expired voucher: " + source.voucherId());
        }

        // Validate split amounts equal face value
        long totalSplitAmount = request.totalAmount();
        if (totalSplitAmount != source.faceValue()) {
            throw new IllegalArgumentException(
                    "Split amounts (" + totalSplitAmount + ") must equal " +
                            "source face value (" + source.faceValue() + ")");
        }

        // Calculate proportional token amounts
        List<Long> splitTokenAmounts = calculateSplitTokenAmounts(source, request.splitAmounts());

        log.info("voucher_service split_token_amounts calculated source_token_amount={} splits={}",
                source.tokenAmount(), splitTokenAmounts);

        // Get issuer identity for signing
        var identity = identityKeyService.loadOrCreate();
        String issuerPubkeyHex = identity.publicKeyHex();
        String issuerPrivkeyHex = HexFormat.of().formatHex(identity.privateKeyEncoded());

        List<StoredVoucher> childVouchers = new ArrayList<>();
        Instant now = Instant.now();

        // Create child vouchers
        for (int i = 0; i < request.splitAmounts().size(); i++) {
            long childFaceValue = request.splitAmounts().get(i);
            long childTokenAmount = splitTokenAmounts.get(i);
            String childMemo = (request.memos() != null && i < request.memos().size())
                    ? request.memos().get(i)
                    : "Split from " + source.voucherId();

            String childVoucherId = generateVoucherId();

            // Create parent contribution
            ParentContribution parentContribution = ParentContribution.of(
                    source.voucherId(), childTokenAmount, childFaceValue);

            // Sign child voucher metadata
            String metadataPayload = String.format("%s:%s:%d:%s:%d",
                    childVoucherId,
                    source.unit(),
                    childFaceValue,
                    source.issuerId(),
                    now.getEpochSecond());

            String childSignature = signVoucherMetadata(metadataPayload, issuerPrivkeyHex);

            // Create child voucher
            StoredVoucher childVoucher = new StoredVoucher(
                    childVoucherId,
                    source.issuerId(),
                    source.unit(),
                    childFaceValue,
                    source.faceDecimals(),
                    source.expiresAt(),
                    childMemo,
                    source.backingStrategy(),
                    source.issuanceRatio(),
                    source.merchantMetadata(),
                    childSignature,
                    issuerPubkeyHex,
                    now,
                    "issued",
                    null, // Token not created yet
                    childTokenAmount,
                    List.of(parentContribution),
                    childFaceValue,  // Track original allocation
                    childTokenAmount
            );

            childVouchers.add(childVoucher);

            log.debug("voucher_service child_voucher_created child_id={} face_value={} token_amount={}",
                    childVoucherId, childFaceValue, childTokenAmount);
        }

        // Mark source voucher as consumed (split)
        StoredVoucher consumedSource = new StoredVoucher(
                source.voucherId(),
                source.issuerId(),
                source.unit(),
                0L,  // Face value now zero - value fully distributed to children
                source.faceDecimals(),
                source.expiresAt(),
                source.memo(),
                source.backingStrategy(),
                source.issuanceRatio(),
                source.merchantMetadata(),
                source.issuerSignature(),
                source.issuerPublicKey(),
                source.issuedAt(),
                "split",
                source.token(),
                0L,  // Token amount now zero - proofs fully allocated to children
                source.parentContributions(),
                source.originalFaceValue(),
                source.originalTokenAmount()
        );

        // Update wallet state
        List<StoredVoucher> updatedVouchers = new ArrayList<>(state.vouchers());
        updatedVouchers.removeIf(v -> v.voucherId().equals(source.voucherId()));
        updatedVouchers.add(consumedSource);
        updatedVouchers.addAll(childVouchers);

        // The source and all children are saved in one write, so a failure before this point
        // leaves the stored state unchanged.
        walletStorage.save(DEFAULT_WALLET_ID, state.withVouchers(updatedVouchers));

        log.info("voucher_service voucher_split_complete source_id={} children_created={} source_consumed=true",
                source.voucherId(), childVouchers.size());

        return new VoucherService.SplitVoucherResult(
                source.voucherId(),
                childVouchers,
                true,
                "Voucher split into " + childVouchers.size() + " child vouchers"
        );
    }

    /**
     * Calculates proportional token amounts for split vouchers.
     *
     * <p>This enforces a 1:1 relationship between proof locking (tokenAmount) and
     * split allocation. Each split receives at least 1 sat in tokenAmount.</p>
     *
     * @param source the source voucher
     * @param splitFaceValues the face values for each split
     * @return list of token amounts for each split (each >= 1 sat)
     * @throws IllegalArgumentException if splitCount > tokenAmount (cannot allocate 1+ sat per split)
     */
    private List<Long> calculateSplitTokenAmounts(StoredVoucher source, List<Long> splitFaceValues) {
        long sourceTokenAmount = source.tokenAmount() != null ? source.tokenAmount() : 0L;
        long sourceFaceValue = source.faceValue();

        // A source with zero face value or zero backing cannot be divided. A voucher already split
        // has both set to 0, so it lands here.
        if (sourceFaceValue <= 0 || sourceTokenAmount <= 0) {
            throw new IllegalStateException(
                "Source voucher has no value to split: " +
                "faceValue=" + sourceFaceValue + ", tokenAmount=" + sourceTokenAmount);
        }

        int splitCount = splitFaceValues.size();

        // Enforce 1:1 relationship: each split needs at least 1 sat in tokenAmount
        if (splitCount > sourceTokenAmount) {
            throw new IllegalArgumentException(
                "Cannot split voucher into " + splitCount + " parts with only " +
                sourceTokenAmount + " sats backing. Each child voucher requires at least 1 sat.");
        }

        List<Long> tokenAmounts = new ArrayList<>();
        long allocatedTokens = 0L;

        for (int i = 0; i < splitFaceValues.size(); i++) {
            long splitFaceValue = splitFaceValues.get(i);

            // The last child takes whatever remains instead of a computed share. This makes the
            // children sum exactly to the source tokenAmount despite the truncation above.
            // Example: backing 10 split 33/33/34 of 100 gives 3, 3, 4.
            if (i == splitFaceValues.size() - 1) {
                // Last split gets exact remainder (ensures exact total)
                long lastChildAmount = sourceTokenAmount - allocatedTokens;

                // Safety check: ensure last child gets at least 1 sat
                if (lastChildAmount <= 0) {
                    throw new IllegalStateException(
                        "Token allocation error: last child would receive " + lastChildAmount +
                        " sats. This indicates a bug in the allocation algorithm.");
                }

                tokenAmounts.add(lastChildAmount);
            } else {
                // Calculate proportional amount with current allocation
                long tokenAmount = (splitFaceValue * sourceTokenAmount) / sourceFaceValue;

                // Ensure minimum of 1 sat per split
                tokenAmount = Math.max(1L, tokenAmount);

                // Check if we're running out of tokens for remaining splits
                long remainingChildren = splitFaceValues.size() - i - 1;

                // Reserve at least 1 sat for each remaining split
                long maxAllowable = sourceTokenAmount - allocatedTokens - remainingChildren;
                if (tokenAmount > maxAllowable) {
                    // Adjust to leave exactly 1 sat per remaining split
                    tokenAmount = Math.max(1L, maxAllowable);
                }

                tokenAmounts.add(tokenAmount);
                allocatedTokens += tokenAmount;
            }
        }

        return tokenAmounts;
    }

    /**
     * Ensures the service has been initialized with a {@link WalletConfig}.
     */
    private void ensureInitialized() {
        if (config == null) {
            throw new IllegalStateException("VoucherService not initialized. Call init() first.");
        }
    }

    /**
     * Validates a unit value for voucher issuance.
     * Accepted units:
     * - Bitcoin units: "sat", "msat", "btc" (case-insensitive)
     * - Fiat currencies: ISO 4217 3-letter codes (e.g., "USD", "EUR", "JPY")
     *
     * @param unit the unit code to validate
     * @return true if the unit is a valid Bitcoin unit or ISO 4217 currency code
     */
    private boolean isValidUnit(String unit) {
        if (unit == null || unit.trim().isEmpty()) {
            return false;
        }

        String normalized = unit.trim().toLowerCase();

        // Accept standard Bitcoin units
        if (Set.of("sat", "msat", "btc").contains(normalized)) {
            return true;
        }

        // Accept ISO 4217 currency codes (3-character)
        if (unit.length() == 3) {
            try {
                Currency.getInstance(unit.toUpperCase());
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        return false;
    }

    private WalletState loadWalletState() {
        return walletStorage.load(DEFAULT_WALLET_ID)
                .orElseGet(this::createDefaultState);
    }

    /**
     * This is reached only when load returned empty, so the second load normally also yields no
     * schema and this throws.
     */
    private WalletState createDefaultState() {
        // Reuse the schema of any stored state
        WalletSchemaMetadata schema = walletStorage.load(DEFAULT_WALLET_ID)
                .map(WalletState::schema)
                .orElse(null);

        if (schema == null) {
            throw new IllegalStateException("Cannot load wallet state. Wallet may not be initialized.");
        }

        WalletState defaultState = new WalletState(
                schema,
                Instant.now(),
                List.of(),
                List.of(),
                List.of());
        walletStorage.save(DEFAULT_WALLET_ID, defaultState);
        return defaultState;
    }

    /**
     * The adapter is created once and then reused. This lazy field is not synchronized.
     */
    private Optional<VoucherLedgerAdapter> ledgerAdapterOptional() {
        if (nostrGateway == null) {
            return Optional.empty();
        }
        if (ledgerAdapter == null) {
            ledgerAdapter = new VoucherLedgerAdapter(nostrGateway, identityKeyService);
        }
        return Optional.of(ledgerAdapter);
    }

    /**
     * Result of a status transition validation.
     */
    private static class StatusTransitionResult {
        private final boolean valid;
        private final boolean suspicious;
        private final String reason;

        public StatusTransitionResult(boolean valid, boolean suspicious, String reason) {
            this.valid = valid;
            this.suspicious = suspicious;
            this.reason = reason;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isSuspicious() {
            return suspicious;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Result of double-spend detection analysis.
     */
    private static class DoubleSpendDetectionResult {
        private final boolean doubleSpendDetected;
        private final String detectionReason;
        private final String riskLevel;
        private final String forensicDetails;
        private final String recommendation;

        public DoubleSpendDetectionResult(
                boolean doubleSpendDetected,
                String detectionReason,
                String riskLevel,
                String forensicDetails,
                String recommendation) {
            this.doubleSpendDetected = doubleSpendDetected;
            this.detectionReason = detectionReason;
            this.riskLevel = riskLevel;
            this.forensicDetails = forensicDetails;
            this.recommendation = recommendation;
        }

        public boolean isDoubleSpendDetected() {
            return doubleSpendDetected;
        }

        public String getDetectionReason() {
            return detectionReason;
        }

        public String getRiskLevel() {
            return riskLevel;
        }

        public String getForensicDetails() {
            return forensicDetails;
        }

        public String getRecommendation() {
            return recommendation;
        }
    }

    /**
     * Validates a voucher status transition and identifies suspicious transitions.
     *
     * <p>Valid state transitions:</p>
     * <ul>
     *   <li>issued → redeemed (normal redemption)</li>
     *   <li>issued → revoked (issuer revocation)</li>
     *   <li>issued → expired (expiry)</li>
     *   <li>redeemed → revoked (refund)</li>
     * </ul>
     *
     * <p>Suspicious transitions (potential double-spend or tampering):</p>
     * <ul>
     *   <li>redeemed → issued (reverse redemption)</li>
     *   <li>revoked → issued (reverse revocation)</li>
     *   <li>expired → issued (reverse expiry)</li>
     * </ul>
     *
     * @param oldStatus current local status
     * @param newStatus new ledger status
     * @param voucherId voucher identifier
     * @return Validation result
     */
    private StatusTransitionResult validateStatusTransition(String oldStatus, String newStatus, String voucherId) {
        String from = oldStatus.toLowerCase();
        String to = newStatus.toLowerCase();

        // Same status - no transition
        if (from.equals(to)) {
            return new StatusTransitionResult(true, false, "no_change");
        }

        // Valid forward transitions
        if (from.equals("issued") && (to.equals("redeemed") || to.equals("revoked") || to.equals("expired"))) {
            return new StatusTransitionResult(true, false, "valid_forward_transition");
        }

        // Valid refund scenario: redeemed → revoked (for refunds)
        if (from.equals("redeemed") && to.equals("revoked")) {
            return new StatusTransitionResult(true, false, "valid_refund_transition");
        }

        // Suspicious reverse transitions
        if (to.equals("issued")) {
            if (from.equals("redeemed")) {
                return new StatusTransitionResult(false, true, "reverse_redemption_detected_possible_double_spend");
            }
            if (from.equals("revoked")) {
                return new StatusTransitionResult(false, true, "reverse_revocation_detected_possible_tampering");
            }
            if (from.equals("expired")) {
                return new StatusTransitionResult(false, true, "reverse_expiry_detected_possible_tampering");
            }
        }

        // Invalid transitions
        if (from.equals("redeemed") && to.equals("expired")) {
            // This is flagged invalid, so refreshStatus keeps the local "redeemed" status.
            return new StatusTransitionResult(false, true, "redeemed_to_expired_invalid_transition");
        }

        // Unknown transition - treat as suspicious
        return new StatusTransitionResult(true, true, "unknown_transition_" + from + "_to_" + to);
    }

    /**
     * Detects double-spend attempts through forensic analysis of voucher state transitions.
     *
     * <p>Detection strategies:</p>
     * <ul>
     *   <li>Redeemed voucher being marked as issued again (double redemption attempt)</li>
     *   <li>Revoked voucher being reactivated on ledger (ledger tampering)</li>
     * </ul>
     *
     * @param voucherId voucher identifier
     * @param currentVoucher local voucher state
     * @param newLedgerStatus status from ledger
     * @param transitionResult result of transition validation
     * @return detection result with forensic details
     */
    private DoubleSpendDetectionResult detectDoubleSpendAttempt(
            String voucherId,
            StoredVoucher currentVoucher,
            String newLedgerStatus,
            StatusTransitionResult transitionResult) {

        String currentStatus = currentVoucher.status();
        String newStatus = newLedgerStatus;

        // Check for double-redemption attempt
        if (currentStatus.equals("redeemed") && newStatus.equals("issued")) {
            return new DoubleSpendDetectionResult(
                    true,
                    "DOUBLE_SPEND_ATTEMPT",
                    "HIGH",
                    "Voucher was previously redeemed but ledger now shows issued status. " +
                    "This indicates a possible double-spend attempt where someone is trying to " +
                    "redeem the voucher again after it was already spent.",
                    "DO NOT accept this voucher. Contact the issuer to verify. " +
                    "The voucher was already redeemed and should remain in redeemed status."
            );
        }

        // Check for revocation reversal
        if (currentStatus.equals("revoked") && newStatus.equals("issued")) {
            return new DoubleSpendDetectionResult(
                    true,
                    "LEDGER_TAMPERING",
                    "HIGH",
                    "Voucher was revoked by issuer but ledger now shows issued status. " +
                    "This indicates possible ledger manipulation or conflicting events.",
                    "DO NOT accept this voucher. The issuer revoked it and it should remain revoked. " +
                    "Contact the issuer to verify the voucher's legitimacy."
            );
        }

        // Check for expired → issued
        if (currentStatus.equals("expired") && newStatus.equals("issued")) {
            return new DoubleSpendDetectionResult(
                    true,
                    "EXPIRY_REVERSAL",
                    "MEDIUM",
                    "Voucher was expired but ledger now shows issued status. " +
                    "This may indicate ledger manipulation or clock skew issues.",
                    "Verify the voucher's expiry date. If it genuinely expired, " +
                    "do not accept it. This could be an attempt to revive an expired voucher."
            );
        }

        // Check for redeemed → expired (invalid transition)
        if (currentStatus.equals("redeemed") && newStatus.equals("expired")) {
            return new DoubleSpendDetectionResult(
                    false, // Not a double-spend, but still invalid
                    "INVALID_TRANSITION",
                    "LOW",
                    "Ledger shows transition from redeemed to expired, which is invalid. " +
                    "A voucher cannot expire after being redeemed.",
                    "Keep local status as 'redeemed'. This transition is logically invalid " +
                    "and should be ignored."
            );
        }

        // Generic suspicious transition (not specifically double-spend)
        return new DoubleSpendDetectionResult(
                false,
                transitionResult.getReason().toUpperCase(),
                "MEDIUM",
                "Detected suspicious status transition that doesn't follow normal voucher lifecycle.",
                "Review the voucher history and verify with the issuer if unsure."
        );
    }
}
