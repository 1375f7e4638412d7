/*
 * Picks a WalletStorage, loads the state of the "default" wallet and asks MnemonicStorageService
 * to decrypt the stored mnemonic with the passphrase. It then prints the mnemonic as JSON with a
 * word count, or as framed text. A missing state, a failed retrieval and an absent mnemonic each
 * end the run with their own ExecutionException.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.cli.mnemonic.MnemonicStorageService;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/**
 * Decrypts and prints the mnemonic that {@code generate-mnemonic --store-mnemonic} or
 * {@code recover --store-mnemonic} stored in wallet state.
 */
@Command(
    name = "show-mnemonic",
    description = "Decrypt and show the stored BIP39 mnemonic",
    mixinStandardHelpOptions = true
)
public class ShowMnemonicCmd implements Runnable {

    @CommandLine.ParentCommand
    WalletMain parent;

    /**
     * Being interactive with arity "0..1" lets picocli prompt for the value when the flag is given
     * without one.
     */
    @Option(
        names = {"-p", "--passphrase"},
        description = "Passphrase the mnemonic was stored with",
        required = true,
        interactive = true,
        arity = "0..1"
    )
    String passphrase;

    /**
     * Only this wallet id's state is read.
     */
    private static final String DEFAULT_WALLET_ID = "default";

    private final BalanceService service;
    private final MnemonicStorageService mnemonicStorageService;
    /**
     * When null, run() chooses the storage from the type of the balance service.
     */
    private final WalletStorage overrideWalletStorage;

    public ShowMnemonicCmd(BalanceService service) {
        this(service, new MnemonicStorageService(), null);
    }

    /**
     * Package-private constructor through which the decryption service and the storage are
     * injected in place of the defaults.
     */
    ShowMnemonicCmd(BalanceService service, MnemonicStorageService mnemonicStorageService, WalletStorage walletStorage) {
        this.service = service;
        this.mnemonicStorageService = mnemonicStorageService;
        this.overrideWalletStorage = walletStorage;
    }

    @Override
    public void run() {
        // Order of choice: the injected storage first, then an H2WalletStorageAdapter over the H2
        // service's DataSource, otherwise file storage.
        WalletStorage storage = overrideWalletStorage != null ? overrideWalletStorage
                : service instanceof H2WalletService h2 ? new H2WalletStorageAdapter(h2.getDataSource())
                : new FileWalletStorage();
        WalletState state = storage.load(DEFAULT_WALLET_ID)
                .orElseThrow(() -> new ExecutionException(new CommandLine(this),
                        "Wallet state not initialized. Suggestion: Run `wallet init` first."));
        String mnemonic;
        try {
            // A null passphrase is passed on as an empty string.
            mnemonic = mnemonicStorageService.retrieveMnemonic(state, passphrase == null ? "" : passphrase);
        } catch (MnemonicStorageService.MnemonicRetrievalException e) {
            throw new ExecutionException(new CommandLine(this), e.getMessage());
        }
        // A null result means no mnemonic is stored, as distinct from a retrieval failure, which
        // throws above.
        if (mnemonic == null) {
            throw new ExecutionException(new CommandLine(this),
                    "No mnemonic stored. Suggestion: Use `wallet generate-mnemonic --store-mnemonic` first.");
        }
        if (parent != null && parent.jsonOutput) {
            // The word count splits on runs of whitespace, so a 12-word phrase reports 12.
            System.out.println("{\"mnemonic\":\"" + mnemonic + "\",\"wordCount\":" + mnemonic.split("\\s+").length + "}");
            return;
        }
        System.out.println("Stored BIP39 Mnemonic:");
        System.out.println("━".repeat(60));
        System.out.println(mnemonic);
        System.out.println("━".repeat(60));
        System.out.println("⚠️  Anyone with this phrase can access your wallet. Keep it secret.");
    }
}
