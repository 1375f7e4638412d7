package xyz.lanlevio.wallet.cli.commands;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;

import xyz.lanlevio.bips.bip39.Bip39;
import xyz.lanlevio.bips.bip39.MnemonicValidator;
import xyz.lanlevio.wallet.cli.mnemonic.MnemonicStorageService;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.WalletServices;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.SchemaVersion;
import xyz.lanlevio.wallet.core.state.WalletSchemaMetadata;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/**
 * CLI command to initialize a Cashu wallet profile.
 *
 * <p>This command creates a new wallet profile or updates an existing one with the provided
 * mint URL and currency unit. The configuration is persisted to the local wallet directory.</p>
 *
 * <p><b>Example Usage:</b></p>
 * <pre>{@code
 * wallet init --mint https://mint.example.com --unit sat
 * }</pre>
 *
 * <p>If options are not provided, defaults from the existing configuration (if any) are used.</p>
 *
 * @see WalletConfig
 * @see xyz.lanlevio.wallet.core.StoragePaths
 */
@Slf4j
@Command(
    name = "init",
    description = "Initialize wallet profile (random or deterministic)",
    mixinStandardHelpOptions = true
)
public class Init extends WalletServiceCommand<BalanceService> {

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--unit", description = "Default unit (e.g., sat)")
    String unit;

    @Option(names = "--deterministic",
            description = "Initialize deterministic wallet with BIP39 mnemonic")
    boolean deterministic;

    @Option(names = "--mnemonic",
            description = "BIP39 mnemonic phrase (12-24 words). If not provided, generates new mnemonic.",
            interactive = true,
            arity = "0..1")
    String mnemonic;

    @Option(names = {"-p", "--passphrase"},
            description = "Passphrase for mnemonic encryption (required for --deterministic)",
            interactive = true,
            arity = "0..1")
    String passphrase;

    private final MnemonicStorageService mnemonicStorageService;

    /**
     * Creates a new Init command with the specified wallet service and mnemonic storage service.
     *
     * @param service the wallet service used to initialize and persist the profile
     * @param mnemonicStorageService service for encrypting and storing mnemonics
     */
    public Init(BalanceService service, MnemonicStorageService mnemonicStorageService) {
        super(service);
        this.mnemonicStorageService = mnemonicStorageService;
    }

    /** Default constructor using the default wallet services. */
    public Init() {
        super(WalletServices.createDefault());
        this.mnemonicStorageService = new MnemonicStorageService();
    }

    @Override
    public void run() {
        try {
            // Load existing config as defaults
            WalletConfig src = WalletConfig.load();

            // Prepare configuration
            String mintUrl = mint != null ? mint : src.defaultMintUrl();
            // Flags override the values already saved, so running init again with only --unit
            // keeps the stored mint.
            String resolvedUnit = unit != null ? unit : src.defaultUnit();

            // Validate inputs
            validateMintUrl(mintUrl);
            // Both values are checked before service.init or config.save, so invalid input never
            // writes a config.
            validateUnit(resolvedUnit);

            // Save basic config
            WalletConfig config = new WalletConfig(mintUrl, resolvedUnit);
            // The service is initialised and the config saved before the deterministic checks, so
            // a missing passphrase or invalid mnemonic still leaves the new mint and unit saved.
            service.init(config);
            log.info("wallet_init_started deterministic={} mint={} unit={}", deterministic, mintUrl, resolvedUnit);
            config.save();
            log.info("wallet_config_saved path={}", StoragePaths.configFile());
            // The wallet state that generate-mnemonic and recover --store-mnemonic update
            WalletStorage storage = service instanceof H2WalletService h2
                    ? new H2WalletStorageAdapter(h2.getDataSource()) : new FileWalletStorage();
            if (storage.load("default").isEmpty()) {
                SchemaVersion v1 = SchemaVersion.V1_0;
                storage.save("default", new WalletState(new WalletSchemaMetadata(v1, v1, v1, List.of(v1), List.of(v1)),
                        Instant.now(), List.of(), List.of(), List.of()));
            }

            // Handle deterministic vs random initialization
            if (deterministic) {
                handleDeterministicInit();
            } else {
                handleRandomInit();
            }

            System.out.println("Initialized wallet profile");
            System.out.println("  mint: " + mintUrl);
            System.out.println("  unit: " + resolvedUnit);
            System.out.println("  mode: " + (deterministic ? "deterministic (BIP39)" : "random"));
        } catch (ExecutionException e) {
            // Validation errors go to picocli unchanged so it reports them; everything else goes
            // to handleError and does not raise.
            throw e; // rethrow validation errors unchanged
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Handles deterministic wallet initialization with BIP39 mnemonic.
     *
     * @throws Exception if mnemonic generation or validation fails
     */
    private void handleDeterministicInit() throws Exception {
        // Only whether a mnemonic was given is logged, never its words.
        log.debug("deterministic_init_started mnemonic_provided={}", mnemonic != null);

        // Validate passphrase is provided
        if (passphrase == null || passphrase.isEmpty()) {
            System.err.println("\n❌ Passphrase required for deterministic wallet");
            System.err.println("Suggestion: Use --passphrase to provide encryption passphrase");
            log.error("deterministic_init_failed reason=missing_passphrase");
            // This exception is caught in run and reported through handleError, so the command
            // does not fail at the picocli level.
            throw new IllegalArgumentException("Passphrase required for deterministic wallet initialization");
        }

        String actualMnemonic;

        // A blank or whitespace-only mnemonic counts as absent, so a new 12-word phrase is
        // generated.
        if (mnemonic == null || mnemonic.trim().isEmpty()) {
            // Generate new mnemonic
            actualMnemonic = Bip39.generateMnemonic(12);
            log.info("mnemonic_generated word_count=12");
            displayGeneratedMnemonic(actualMnemonic);
        } else {
            // Use provided mnemonic
            actualMnemonic = mnemonic.trim().replaceAll("\\s+", " ");
            // Example: "  a   b\nc " becomes "a b c", with a word count of 3.
            log.debug("mnemonic_provided word_count={}", actualMnemonic.split("\\s+").length);
        }

        // Validate mnemonic
        MnemonicValidator.ValidationResult validation =
            Bip39.validateMnemonic(actualMnemonic);

        // Generated phrases are validated too, so both paths go through the same check.
        if (!validation.isValid()) {
            System.err.println("\n❌ Invalid mnemonic: " + validation.getErrorMessage());
            System.err.println("Suggestion: Verify the mnemonic was copied correctly and contains valid BIP39 words");
            log.error("deterministic_init_failed reason=invalid_mnemonic error={}",
                     validation.getErrorMessage());
            throw new IllegalArgumentException("Invalid BIP39 mnemonic: " + validation.getErrorMessage());
        }

        // The mnemonic and passphrase are checked but not yet persisted, so the phrase exists only
        // in the output shown to the user.
        log.info("mnemonic_validated word_count={}", actualMnemonic.split("\\s+").length);

        // Wallet state persistence of the mnemonic is not wired in yet
        System.err.println("\n⚠️  Deterministic wallet initialization available but wallet state persistence pending.");
        System.err.println("\nTask 6.5 & 6.6 components ready:");
        System.err.println("  ✓ BIP39 mnemonic generation and validation");
        System.err.println("  ✓ AES-256-GCM encryption (MnemonicStorageService)");
        System.err.println("  ✓ WalletState mnemonic fields");
        System.err.println("\nPending: CLI wallet state load/save integration");
        System.err.println("Suggestion: Keep the mnemonic phrase secure until persistence is implemented.");

        log.warn("deterministic_init_partial reason=wallet_state_persistence_pending");
    }

    /**
     * Handles random (non-deterministic) wallet initialization.
     */
    private void handleRandomInit() {
        // Random initialization - already done in run()
        // No additional action needed
        log.info("random_init_completed");
    }

    /**
     * Displays a generated mnemonic to the user with security warnings.
     *
     * @param generatedMnemonic the mnemonic to display
     */
    private void displayGeneratedMnemonic(String generatedMnemonic) {
        System.out.println("\n📝 Generated new BIP39 mnemonic:");
        System.out.println("━".repeat(80));
        System.out.println(generatedMnemonic);
        System.out.println("━".repeat(80));
        System.out.println("\n⚠️  SECURITY WARNING:");
        System.out.println("   • Write down this phrase on paper and store securely");
        System.out.println("   • Never store it digitally unencrypted");
        System.out.println("   • Anyone with this phrase can access your wallet");
        System.out.println("   • Loss of this phrase means permanent loss of funds");
        System.out.println();
    }

    /**
     * Validates that the mint URL is a valid HTTP/HTTPS URL.
     *
     * @param mintUrl the mint URL to validate
     * @throws ExecutionException if the URL is invalid
     */
    private void validateMintUrl(String mintUrl) {
        // An empty URL gets its own message before parsing is attempted.
        if (mintUrl == null || mintUrl.trim().isEmpty()) {
            throw new ExecutionException(
                    new CommandLine(this),
                    "Invalid mint URL: empty or missing. Suggestion: Provide a valid HTTP/HTTPS mint URL using --mint option."
            );
        }

        try {
            // java.net.URL accepts any scheme it has a handler for, such as ftp or file, so the
            // protocol is restricted to http or https separately.
            URL url = new URL(mintUrl);
            String protocol = url.getProtocol().toLowerCase();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                throw new ExecutionException(
                        new CommandLine(this),
                        "Invalid mint URL protocol: " + protocol + ". Suggestion: Use http:// or https:// protocol for the mint URL."
                );
            }
        } catch (MalformedURLException e) {
            // The message includes the rejected URL and the parser's reason.
            throw new ExecutionException(
                    new CommandLine(this),
                    "Invalid mint URL: " + mintUrl + ". " + e.getMessage() + " Suggestion: Provide a valid URL (e.g., https://mint.example.com)."
            );
        }
    }

    /**
     * Validates that the unit is not empty.
     *
     * @param unitValue the unit to validate
     * @throws ExecutionException if the unit is invalid
     */
    private void validateUnit(String unitValue) {
        if (unitValue == null || unitValue.trim().isEmpty()) {
            throw new ExecutionException(
                    new CommandLine(this),
                    "Invalid unit: empty or missing. Suggestion: Provide a valid unit (e.g., 'sat' for satoshis) using --unit option."
            );
        }
    }

    /**
     * Handles errors during wallet initialization.
     *
     * @param e the error that occurred
     */
    private void handleError(Exception e) {
        System.err.println("\n❌ Wallet initialization failed: " + e.getMessage());
        System.err.println("Suggestion: Check the error message above and verify your inputs");
        // Only the exception message is shown to the user; the full stack trace goes to the log.
        log.error("wallet_init_failed error={}", e.getMessage(), e);
    }
}
