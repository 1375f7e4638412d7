/*
 * Generates a BIP39 mnemonic of a validated word count and prints it, either as JSON or as a
 * framed text block with warnings, and can optionally encrypt it into the "default" wallet state.
 * The storage target is picked at store time: an injected WalletStorage first, then an H2-backed
 * adapter when the service is an H2WalletService, otherwise file storage. Errors are reported on
 * stderr rather than thrown, so the command finishes normally even when generation or storing
 * fails.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.bips.bip39.Bip39;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.cli.mnemonic.MnemonicStorageService;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/**
 * CLI command to generate a new BIP39 mnemonic phrase.
 *
 * <p>This command generates a standard BIP39 mnemonic for wallet recovery.
 * The generated mnemonic should be securely stored and never shared.</p>
 */
@Command(
    name = "generate-mnemonic",
    description = "Generate a new BIP39 mnemonic phrase for wallet recovery",
    mixinStandardHelpOptions = true
)
public class GenerateMnemonicCmd implements Runnable {

    @CommandLine.ParentCommand
    WalletMain parent;

    /**
     * Used both as the field initialiser and as the fallback in resolveWordCount for non-positive
     * values.
     */
    private static final int DEFAULT_WORD_COUNT = 12;

    @Option(
        names = {"-w", "--words"},
        description = "Number of words (12, 15, 18, 21, 24). Default: ${DEFAULT-VALUE}",
        defaultValue = "12"
    )
    private int wordCount = DEFAULT_WORD_COUNT;

    /**
     * In run this flag only decides whether the stack trace of a generation failure is printed.
     */
    @Option(
        names = {"-s", "--show-entropy"},
        description = "Show entropy used for generation (for debugging)"
    )
    private boolean showEntropy;

    @Option(
        names = "--store-mnemonic",
        description = "Encrypt and store the generated mnemonic in wallet state"
    )
    boolean storeMnemonic;

    /**
     * interactive with arity 0..1 lets picocli prompt for the value when the option is given
     * without one, which keeps the passphrase off the command line.
     */
    @Option(
        names = "--store-passphrase",
        description = "Passphrase used to encrypt mnemonic when storing",
        interactive = true,
        arity = "0..1"
    )
    String storePassphrase;

    private static final String DEFAULT_WALLET_ID = "default";

    /**
     * May be null when the no-argument constructor is used; resolveWalletStorage then falls back
     * to file storage.
     */
    private final BalanceService service;
    private final MnemonicStorageService mnemonicStorageService;
    private final WalletStorage overrideWalletStorage;

    public GenerateMnemonicCmd(BalanceService service) {
        this(service, new MnemonicStorageService(), null);
    }

    // Constructor without a wallet service; storage falls back to file storage
    public GenerateMnemonicCmd() {
        this(null, new MnemonicStorageService(), null);
    }

    /**
     * Lets a caller supply its own MnemonicStorageService and WalletStorage. A non-null
     * walletStorage takes precedence over any storage derived from the service.
     */
    GenerateMnemonicCmd(BalanceService service, MnemonicStorageService mnemonicStorageService, WalletStorage walletStorage) {
        this.service = service;
        this.mnemonicStorageService = mnemonicStorageService;
        this.overrideWalletStorage = walletStorage;
    }

    @Override
    public void run() {
        try {
            // Example: -w 0 resolves to 12 and passes; -w 13 stays 13 and is rejected below
            // without generating anything.
            int effectiveWordCount = resolveWordCount();
            // Validate word count
            if (!isValidWordCount(effectiveWordCount)) {
                System.err.println("Invalid word count: " + effectiveWordCount);
                System.err.println("Valid word counts: 12, 15, 18, 21, 24");
                return;
            }
            // Writes the resolved count back so the field reflects the count actually generated.
            wordCount = effectiveWordCount;

            // Generate mnemonic
            String mnemonic = Bip39.generateMnemonic(effectiveWordCount);

            // Display mnemonic
            if (parent != null && parent.jsonOutput) {
                System.out.println("{\"mnemonic\":\"" + mnemonic + "\",\"wordCount\":" + effectiveWordCount + "}");
            } else {
                displayMnemonic(mnemonic);
            }

            // Storing happens after the mnemonic is printed, so a failed store still leaves the
            // phrase on screen but not in wallet state.
            if (storeMnemonic) {
                storeGeneratedMnemonic(mnemonic);
            }

        } catch (Exception e) {
            // This catch covers generation and display only; store failures are already caught and
            // reported inside storeGeneratedMnemonic.
            System.err.println("Failed to generate mnemonic: " + e.getMessage());
            if (showEntropy) {
                e.printStackTrace();
            }
        }
    }

    private void displayMnemonic(String mnemonic) {
        System.out.println();
        System.out.println("Generated BIP39 Mnemonic:");
        System.out.println("━".repeat(60));
        System.out.println(mnemonic);
        System.out.println("━".repeat(60));
        System.out.println();
        System.out.println("⚠️  SECURITY WARNING:");
        System.out.println("   • Write down this phrase on paper");
        System.out.println("   • Never store it digitally unencrypted");
        System.out.println("   • Keep it in a secure location");
        System.out.println("   • Anyone with this phrase can access your wallet");
        System.out.println();
    }

    private boolean isValidWordCount(int count) {
        return count == 12 || count == 15 || count == 18 || count == 21 || count == 24;
    }

    private int resolveWordCount() {
        return wordCount <= 0 ? DEFAULT_WORD_COUNT : wordCount;
    }

    /**
     * Fluent setter that replaces the option value before run; values of zero or below still
     * resolve to 12 there.
     */
    GenerateMnemonicCmd withWordCount(int override) {
        this.wordCount = override;
        return this;
    }

    private void storeGeneratedMnemonic(String mnemonic) {
        // Checked before touching storage, so a missing passphrase never loads or writes wallet
        // state.
        if (storePassphrase == null || storePassphrase.isEmpty()) {
            System.err.println("\n❌ Passphrase required for --store-mnemonic");
            System.err.println("Suggestion: Provide --store-passphrase to encrypt the mnemonic before storing.");
            return;
        }
        try {
            WalletStorage storage = resolveWalletStorage();
            // The storage must already hold the default wallet, as created by init. Otherwise the
            // IllegalStateException is caught below and only its message is printed.
            WalletState state = storage.load(DEFAULT_WALLET_ID)
                    .orElseThrow(() -> new IllegalStateException("Wallet state not initialized. Suggestion: Run `wallet init` first."));
            WalletState updated = mnemonicStorageService.storeMnemonic(state, mnemonic, storePassphrase);
            // The state returned by storeMnemonic replaces the loaded one under the same id.
            storage.save(DEFAULT_WALLET_ID, updated);
            System.out.println("Mnemonic encrypted and stored in wallet state.");
        } catch (Exception e) {
            System.err.println("Failed to store mnemonic: " + e.getMessage());
        }
    }

    private WalletStorage resolveWalletStorage() {
        if (overrideWalletStorage != null) {
            return overrideWalletStorage;
        }
        if (service instanceof H2WalletService h2) {
            return new H2WalletStorageAdapter(h2.getDataSource());
        }
        return new FileWalletStorage();
    }
}
