package xyz.lanlevio.wallet.cli.commands;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.WalletServices;
import xyz.lanlevio.wallet.core.backup.BackupService;
import xyz.lanlevio.wallet.core.backup.WalletStateProvider;
import xyz.lanlevio.wallet.core.proof.ProofSummary;
import xyz.lanlevio.wallet.core.state.RelayMetadata;
import xyz.lanlevio.wallet.core.state.SchemaVersion;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.state.WalletSchemaMetadata;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.core.state.WalletToken;

/**
 * Backup wallet command - creates encrypted backup of wallet state.
 *
 * Usage:
 *   java -cp cashu-client.jar xyz.lanlevio.wallet.cli.WalletMain backup -o backup.enc
 *   java -cp cashu-client.jar xyz.lanlevio.wallet.cli.WalletMain backup -o backup.json --json
 */
@Command(
        name = "backup",
        description = "Create encrypted wallet backup",
        mixinStandardHelpOptions = true
)
@Slf4j
public class BackupWalletCmd extends WalletServiceCommand<BalanceService> {

    @Option(names = {"-o", "--output"}, description = "Backup file path (e.g., wallet-backup.enc)", required = true)
    File outputFile;

    /**
     * Interactive with arity 0..1, so "-p" alone prompts for the passphrase, and "-p value" takes
     * it from the command line.
     */
    @Option(names = {"-p", "--passphrase"}, description = "Encryption passphrase for backup file", required = true,
            interactive = true, arity = "0..1")
    String passphrase;

    /**
     * In JSON mode the passphrase is still required, but the file is written unencrypted.
     */
    @Option(names = "--json", description = "Export unencrypted JSON (WARNING: includes encrypted mnemonic)")
    boolean json;

    private final BackupService backupService;
    private final WalletStateProvider walletStateProvider;

    public BackupWalletCmd(BackupService backupService, WalletStateProvider walletStateProvider) {
        super(WalletServices.createDefault());
        this.backupService = backupService;
        this.walletStateProvider = walletStateProvider;
    }

    /**
     * Constructor with default implementations.
     * Loads wallet tokens, vouchers and the encrypted mnemonic from the wallet services.
     */
    public BackupWalletCmd() {
        super(WalletServices.createDefault());
        this.backupService = new BackupService();
        // The default provider reads from this command's own service, so state loads only when
        // run() calls it.
        this.walletStateProvider = this::createBackupWalletState;
    }

    @Override
    public void run() {
        try {
            log.info("wallet_backup_started output={} encrypted={}",
                    outputFile.getAbsolutePath(), !json);

            // Get wallet state
            WalletState walletState = walletStateProvider.loadWalletState();

            // Create backup
            BackupService.BackupResult result = backupService.createBackup(
                    walletState, outputFile, passphrase, json);

            // Display success message
            displaySuccessMessage(result);

            log.info("wallet_backup_completed output={} size={}",
                    result.getOutputFile().getAbsolutePath(), result.getFileSize());

        } catch (BackupService.BackupException e) {
            // Both catch branches report the failure without rethrowing, so picocli sees a normal
            // completion.
            handleError(e);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Creates WalletState for backup by loading the wallet tokens, encrypted mnemonic and vouchers.
     *
     * @return WalletState with wallet data
     */
    private WalletState createBackupWalletState() {
        log.info("wallet_state_export_started retrieving_actual_wallet_data");

        try {
            WalletConfig config = WalletConfig.load();
            service.init(config);

            // Type-safe cast to H2WalletService for backup operations
            if (!(service instanceof H2WalletService)) {
                log.error("wallet_state_export_failed unsupported_service_type={}", service.getClass().getName());
                throw new IllegalStateException("Wallet backup requires H2WalletService but got " + service.getClass().getName());
            }

            H2WalletService h2Service = (H2WalletService) service;

            // Create schema metadata
            SchemaVersion schemaVersion = SchemaVersion.V1_0;
            // Every schema version field is fixed at 1.0, with no migrations recorded.
            WalletSchemaMetadata metadata = new WalletSchemaMetadata(
                    schemaVersion,
                    schemaVersion,
                    schemaVersion,
                    List.of(),
                    List.of()
            );

            // Load wallet data
            List<WalletToken> tokens = loadAllTokens(h2Service, config);
            log.info("wallet_state_export loaded_tokens count={}", tokens.size());

            // Load encrypted mnemonic (deterministic wallet identifier)
            String encryptedMnemonic = loadEncryptedMnemonic();

            // Load vouchers from database
            List<StoredVoucher> vouchers = loadVouchers(h2Service);
            log.info("wallet_state_export loaded_vouchers count={}", vouchers.size());

            // Raw proofs and top-ups are left empty, and tokens carry only summaries. bip39Enabled
            // is true only when a non-empty encrypted mnemonic file was found.
            return new WalletState(
                    metadata,
                    Instant.now(),
                    tokens,
                    List.of(),  // proofs
                    List.of(),  // topUps
                    encryptedMnemonic,  // mnemonic - identifies deterministic wallet type
                    encryptedMnemonic != null && !encryptedMnemonic.isEmpty(),  // bip39Enabled
                    null,  // bip39CounterStats
                    vouchers,  // vouchers loaded from H2
                    null   // vouchersSignature
            );

        } catch (Exception e) {
            log.error("wallet_state_export_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to create wallet state for backup: " + e.getMessage(), e);
        }
    }

    /**
     * Loads encrypted mnemonic for deterministic wallet identification.
     * In a BIP39 deterministic wallet, all proofs can be derived from the mnemonic.
     *
     * @return Encrypted mnemonic or null if not available
     */
    private String loadEncryptedMnemonic() {
        try {
            Path mnemonicPath = StoragePaths.walletHome().resolve("mnemonic.enc");

            // A missing file or a read error yields null, which marks the backup as
            // non-deterministic instead of failing it.
            if (Files.exists(mnemonicPath)) {
                String encryptedMnemonic = Files.readString(
                    mnemonicPath,
                    StandardCharsets.UTF_8
                ).trim();

                log.info("wallet_state_export loaded_encrypted_mnemonic deterministic=true");
                return encryptedMnemonic;
            } else {
                log.debug("wallet_state_export mnemonic_not_found deterministic=false");
                return null;
            }
        } catch (Exception e) {
            log.warn("wallet_state_export mnemonic_load_failed reason={}", e.getMessage());
            return null;
        }
    }

    /**
     * Loads all tokens for the wallet by querying the H2 database.
     * Uses H2WalletService's type-safe API to retrieve proof information
     * and converts it to WalletToken format for backup purposes.
     *
     * Note: This represents the current wallet proofs. In a BIP39 deterministic wallet,
     * proofs can be recovered from the mnemonic.
     *
     * @param h2Service H2WalletService instance
     * @param config Wallet configuration with mint URL and unit
     * @return List of wallet tokens (represents current proofs)
     */
    private List<WalletToken> loadAllTokens(H2WalletService h2Service, WalletConfig config) {
        List<WalletToken> walletTokens = new ArrayList<>();

        String mintUrl = config.defaultMintUrl();
        String defaultUnit = config.defaultUnit();

        // Query up to 10000 proofs for the default mint and unit from the H2 database
        List<ProofSummary> proofs =
            h2Service.listProofSummaries(defaultUnit, mintUrl, null, null, null, false, 10000);

        log.debug("wallet_state_export loaded_proofs mint={} unit={} count={}", mintUrl, defaultUnit, proofs.size());

        // With no proofs the list is empty, with no placeholder token.
        if (proofs.isEmpty()) {
            return walletTokens;
        }

        // Summarize all proofs into a single wallet token
        String tokenId = "backup-token-" + Instant.now().toEpochMilli();
        // The total is the plain sum of proof amounts, e.g. proofs of 1, 4 and 8 give 13.
        long totalAmount = proofs.stream().mapToLong(ProofSummary::amount).sum();

        // Use the C value prefixes as proof references
        List<String> proofIds = proofs.stream()
            .limit(100)  // Store up to 100 proof references
            .map(p -> p.cHex().substring(0, Math.min(16, p.cHex().length())))
            .toList();

        WalletToken walletToken = new WalletToken(
                mintUrl,
                tokenId,
                totalAmount,
                defaultUnit,
                proofs.get(0).createdAt(),  // Use creation time of first proof
                proofIds,
                RelayMetadata.UNKNOWN
        );

        walletTokens.add(walletToken);
        return walletTokens;
    }

    /**
     * Loads all vouchers from the H2 database.
     * Queries the vouchers table and converts each row to a StoredVoucher object.
     *
     * @param h2Service H2WalletService instance
     * @return List of stored vouchers
     */
    private List<StoredVoucher> loadVouchers(H2WalletService h2Service) {
        try {
            // Use type-safe public method to access DataSource
            DataSource dataSource = h2Service.getDataSource();

            List<StoredVoucher> vouchers = new ArrayList<>();

            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM vouchers ORDER BY issued_at DESC");
                 ResultSet rs = statement.executeQuery()) {

                while (rs.next()) {
                    // Parse face_decimals with fallback
                    int faceDecimals = 0;
                    // Each optional column is read in its own try, so an older table without it
                    // falls back to a default and the row still loads.
                    try {
                        faceDecimals = rs.getInt("face_decimals");
                    } catch (Exception e) {
                        // column unavailable: keep default
                    }

                    // Parse backing_strategy with fallback
                    String strategyStr = "MINIMAL";
                    try {
                        // A null strategy string also ends up as MINIMAL, because valueOf(null)
                        // throws.
                        strategyStr = rs.getString("backing_strategy");
                    } catch (Exception e) {
                        // column unavailable: keep default
                    }
                    BackingStrategy backingStrategy;
                    try {
                        backingStrategy = BackingStrategy.valueOf(strategyStr);
                    } catch (Exception e) {
                        backingStrategy = BackingStrategy.MINIMAL;
                    }

                    // Parse issuance_ratio with fallback
                    double issuanceRatio = 1.0;
                    try {
                        issuanceRatio = rs.getDouble("issuance_ratio");
                        // A ratio of zero or below, including SQL NULL read as 0.0, is replaced
                        // with 1.0.
                        if (issuanceRatio <= 0) issuanceRatio = 1.0;
                    } catch (Exception e) {
                        // column unavailable: keep default
                    }

                    // merchant_metadata is not parsed (empty map for backup purposes)
                    Map<String, Object> merchantMetadata = Collections.emptyMap();

                    // Token-related fields, read only when the columns are present
                    String token = null;
                    try {
                        // The token columns are read when the table has them, and otherwise stay
                        // null.
                        token = rs.getString("token");
                    } catch (Exception e) {
                        // column unavailable: keep null
                    }
                    Long tokenAmount = null;
                    try {
                        tokenAmount = rs.getObject("token_amount", Long.class);
                    } catch (Exception e) {
                        // column unavailable: keep null
                    }

                    StoredVoucher voucher = new StoredVoucher(
                            rs.getString("voucher_id"),
                            rs.getString("issuer_id"),
                            rs.getString("unit"),
                            rs.getLong("face_value"),
                            faceDecimals,
                            rs.getObject("expires_at", Long.class),
                            rs.getString("memo"),
                            backingStrategy,
                            issuanceRatio,
                            merchantMetadata,
                            rs.getString("issuer_signature"),
                            rs.getString("issuer_public_key"),
                            rs.getTimestamp("issued_at") != null ? rs.getTimestamp("issued_at").toInstant() : Instant.now(),
                            rs.getString("status"),
                            token,                // token
                            tokenAmount,          // token_amount
                            null,                 // sourceToken
                            null,                 // vaServerMetadata
                            null                  // redeemer
                    );
                    vouchers.add(voucher);
                }
            }

            log.debug("wallet_state_export loaded_vouchers_from_database count={}", vouchers.size());
            return vouchers;

        } catch (Exception e) {
            // Any database failure aborts the backup rather than dropping all vouchers from it.
            log.warn("wallet_state_export voucher_load_failed reason={}", e.getMessage());
            throw new RuntimeException("Failed to load vouchers for backup: " + e.getMessage(), e);
        }
    }

    /**
     * Displays success message to the user.
     *
     * @param result Backup result
     */
    private void displaySuccessMessage(BackupService.BackupResult result) {
        System.out.println("\n✅ Wallet backup created successfully!");
        System.out.println("━".repeat(80));
        System.out.println("   File: " + result.getOutputFile().getAbsolutePath());
        System.out.println("   Size: " + result.getFileSize() + " bytes");
        System.out.println("   Encrypted: " + (result.isEncrypted() ? "Yes (AES-256-GCM)" : "No (JSON)"));
        System.out.println("   Deterministic: " + (result.isDeterministicWallet() ? "Yes (BIP39)" : "No (Random)"));
        System.out.println("   Tokens: " + result.getTokenCount());
        System.out.println("   Vouchers: " + result.getVoucherCount());
        System.out.println("   History: " + result.getHistoryCount() + " events");
        System.out.println("━".repeat(80));

        if (!result.isEncrypted()) {
            System.out.println("\n⚠️  SECURITY WARNING:");
            System.out.println("   • Unencrypted JSON backup contains encrypted mnemonic");
            System.out.println("   • Store this file securely");
            System.out.println("   • Consider using encrypted backup (remove --json flag)");
        } else {
            System.out.println("\n🔒 Backup is encrypted with AES-256-GCM");
            System.out.println("   • Keep the passphrase secure");
            System.out.println("   • You'll need it to restore the wallet");
        }
        System.out.println();
    }

    /**
     * Handles errors in a consistent manner.
     *
     * @param e Exception to handle
     */
    private void handleError(Exception e) {
        System.err.println("\n❌ Wallet backup failed: " + e.getMessage());
        System.err.println("Suggestion: Check the error message above and verify your inputs");
        log.error("wallet_backup_failed error={}", e.getMessage(), e);
    }
}
