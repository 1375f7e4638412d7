/*
 * Recovers Cashu wallet proofs from a BIP39 mnemonic as a picocli subcommand, then persists them
 * and, on request, the encrypted mnemonic. run validates the mnemonic, picks the mint URL from the
 * option or the loaded config, takes keyset ids from the option or the mint's active list, and
 * fetches each keyset's keys. It then hands everything to the recovery service, groups the
 * recovered proofs by keyset unit for ReceiveService, and prints totals. Each step that finds
 * nothing prints a hint and returns early, and exceptions reaching run go to handleError. Output
 * is JSON or decorated text, depending on the parent command's jsonOutput flag.
 */
package xyz.lanlevio.wallet.cli.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.bips.bip39.Bip39;
import xyz.lanlevio.bips.bip39.MnemonicValidator;
import xyz.lanlevio.cashu.common.DeterministicSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.wallet.client.service.WalletRecoveryService;
import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.cli.mnemonic.MnemonicStorageService;
import xyz.lanlevio.wallet.cli.recovery.WalletRecoveryServiceFactory;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/**
 * CLI command to recover wallet from BIP39 mnemonic phrase (NUT-13).
 *
 * <p>This command allows users to recover their wallet proofs using a BIP39 mnemonic
 * phrase when the wallet state is lost but the mnemonic backup is available.
 *
 * <p><strong>Recovery Process:</strong>
 * <ol>
 *   <li>Validate mnemonic phrase (BIP39 checksum)</li>
 *   <li>Query active keysets from mint (or use provided keyset IDs)</li>
 *   <li>Fetch keyset public keys from mint</li>
 *   <li>Derive secrets/blinding factors from mnemonic seed</li>
 *   <li>Request signatures from mint for derived secrets</li>
 *   <li>Reconstruct proofs from mint responses</li>
 * </ol>
 *
 * <p><strong>Examples:</strong>
 * <pre>
 * # Recover using default mint
 * cashu_wallet recover --mnemonic="word1 word2 ... word12"
 *
 * # Recover with passphrase protection
 * cashu_wallet recover --mnemonic="word1 word2 ... word12" --passphrase="secret"
 *
 * # Recover from specific keyset only
 * cashu_wallet recover --mnemonic="word1 word2 ..." --keysets=009a1f293253e41e
 * </pre>
 *
 * @see WalletRecoveryService
 * @see Bip39
 */
@Command(
        name = "recover",
        description = "Recover wallet from BIP39 mnemonic phrase (NUT-13)",
        mixinStandardHelpOptions = true
)
@Slf4j
public class RecoverWalletCmd implements Runnable {

    /**
     * Wallet id under which storeMnemonicIfRequested loads and saves wallet state.
     */
    private static final String DEFAULT_WALLET_ID = "default";

    /**
     * Set by picocli from the enclosing command and null when the class is built directly, which
     * is why every output branch checks it for null first.
     */
    @ParentCommand
    WalletMain parent;

    /**
     * validateMnemonic overwrites this field with its normalized form, so the recovery service and
     * mnemonic storage both receive the single-spaced, trimmed phrase.
     */
    @Option(
            names = {"-m", "--mnemonic"},
            description = "BIP39 mnemonic phrase (12-24 words)",
            required = true,
            interactive = true
    )
    private String mnemonic;

    /**
     * The empty default means no BIP39 passphrase, and it goes to the recovery service as is.
     */
    @Option(
            names = {"-p", "--passphrase"},
            description = "Optional BIP39 passphrase (empty if none)",
            interactive = true
    )
    private String passphrase = "";

    @Option(
            names = "--mint",
            description = "Mint URL to recover from (default: from config)"
    )
    private String mintUrl;

    /**
     * Split on commas into separate ids, each parsed with KeysetId.fromString; that parsing sits
     * outside any try in resolveKeysetIds, so anything it throws reaches run's catch.
     */
    @Option(
            names = {"-k", "--keysets"},
            description = "Comma-separated keyset IDs to recover from (default: all active keysets)",
            split = ","
    )
    private String[] keysetIds;

    /**
     * Shown in the starting banner and in the JSON status line.
     */
    @Option(
            names = "--batch-size",
            description = "Number of secrets to derive per batch. Default: ${DEFAULT-VALUE}",
            defaultValue = "100"
    )
    private int batchSize;

    /**
     * When set, storeMnemonicIfRequested encrypts the mnemonic into wallet state after the import
     * has run.
     */
    @Option(
            names = "--store-mnemonic",
            description = "Store mnemonic encrypted in wallet state for future use"
    )
    boolean storeMnemonic;

    /**
     * Arity 0..1 with interactive lets the flag appear without a value so picocli can prompt for
     * it; storing is refused if it ends up null or empty.
     */
    @Option(
            names = "--store-passphrase",
            description = "Passphrase used to encrypt mnemonic when storing",
            interactive = true,
            arity = "0..1"
    )
    String storePassphrase;

    /**
     * Builds the recovery service for the resolved mint URL inside run.
     */
    private final WalletRecoveryServiceFactory recoveryServiceFactory;
    /**
     * Persists the imported proofs; when null, importRecoveredProofs reports an error and persists
     * nothing.
     */
    private final ReceiveService receiveService;
    private final MnemonicStorageService mnemonicStorageService;
    /**
     * If non-null, it takes priority over every other storage choice in resolveWalletStorage.
     */
    private final WalletStorage overrideWalletStorage;

    /**
     * No ReceiveService is supplied here, so recovered proofs are only displayed, and mnemonic
     * storage falls back to file storage.
     */
    public RecoverWalletCmd() {
        this(new WalletRecoveryServiceFactory(), null, new MnemonicStorageService(), null);
    }

    /**
     * A BalanceService is kept only when it is also a ReceiveService; any other implementation
     * leaves import disabled.
     */
    public RecoverWalletCmd(WalletRecoveryServiceFactory recoveryServiceFactory, BalanceService balanceService) {
        this(
                recoveryServiceFactory,
                balanceService instanceof ReceiveService ? (ReceiveService) balanceService : null,
                new MnemonicStorageService(),
                null);
    }

    /**
     * Lets all four collaborators be injected, including a storage override for the mnemonic step.
     */
    RecoverWalletCmd(WalletRecoveryServiceFactory recoveryServiceFactory,
                     ReceiveService receiveService,
                     MnemonicStorageService mnemonicStorageService,
                     WalletStorage overrideWalletStorage) {
        this.recoveryServiceFactory = recoveryServiceFactory;
        this.receiveService = receiveService;
        this.mnemonicStorageService = mnemonicStorageService;
        this.overrideWalletStorage = overrideWalletStorage;
    }

    @Override
    public void run() {
        try {
            // 1. Validate mnemonic
            if (!validateMnemonic()) {
                return;
            }

            // 2. Load wallet configuration
            WalletConfig config = WalletConfig.load();
            // An explicit --mint always wins over the configured default.
            String resolvedMintUrl = mintUrl != null ? mintUrl : config.defaultMintUrl();

            log.info("wallet_recovery_started mint_url={}", resolvedMintUrl);

            // 3. Get or validate keyset IDs
            List<KeysetId> targetKeysetIds = resolveKeysetIds(resolvedMintUrl);
            // Empty when the mint reported no active keysets or the lookup failed, because
            // resolveKeysetIds turns both cases into an empty list.
            if (targetKeysetIds.isEmpty()) {
                System.err.println("\n❌ No keysets to recover from.");
                System.err.println("Suggestion: Use --keysets to specify keyset IDs, or ensure the mint has active keysets.");
                return;
            }

            // 4. Fetch keyset public keys from mint
            List<KeySet> keySets = fetchKeySets(resolvedMintUrl, targetKeysetIds);
            // fetchKeySets skips ids it cannot fetch, so the run stops here only when every fetch
            // failed; partial failures continue with fewer keysets.
            if (keySets.isEmpty()) {
                System.err.println("\n❌ Failed to fetch keyset public keys from mint.");
                System.err.println("Suggestion: Verify the mint URL is correct and the mint is running.");
                return;
            }

            // 5. Display recovery information
            displayRecoveryInfo(resolvedMintUrl, targetKeysetIds);

            // 6. Perform recovery
            WalletRecoveryService recoveryService = recoveryServiceFactory.create(resolvedMintUrl);
            // Pass all successfully fetched KeySets, not just those matching the requested IDs
            List<Proof<DeterministicSecret>> recoveredProofs =
                    recoveryService.recover(mnemonic, passphrase, targetKeysetIds, keySets);

            // Import recovered proofs into wallet storage
            importRecoveredProofs(config, resolvedMintUrl, keySets, recoveredProofs);

            // 7. Display recovery results
            displayRecoveryResults(recoveredProofs);

            // Reached only on the success path, so earlier returns or exceptions mean the mnemonic
            // is never stored.
            storeMnemonicIfRequested();

        } catch (Exception e) {
            // Catches anything from the steps above, including a failed import for a reason other
            // than WalletOperationException.
            handleError(e);
        }
    }

    /**
     * Validate the BIP39 mnemonic phrase.
     *
     * @return true if valid, false otherwise
     */
    private boolean validateMnemonic() {
        // Trim whitespace and normalize
        mnemonic = mnemonic.trim().replaceAll("\\s+", " ");

        // Validate using BIP39 library
        MnemonicValidator.ValidationResult validation = Bip39.validateMnemonic(mnemonic);

        // The library result decides validity first; its error message is shown to the user and
        // logged.
        if (!validation.isValid()) {
            System.err.println("\n❌ Invalid mnemonic phrase: " + validation.getErrorMessage());
            System.err.println("Suggestion: Verify the mnemonic was copied correctly and contains valid BIP39 words.");
            log.error("wallet_recovery_failed reason=invalid_mnemonic error={}", validation.getErrorMessage());
            return false;
        }

        // Check word count (supported: 12, 15, 18, 21, 24)
        int wordCount = mnemonic.split("\\s+").length;
        // Whitespace was collapsed to single spaces above, so the split gives the exact word
        // count; for example "a  b\tc" becomes "a b c" and counts 3, and 13 words are rejected
        // even if the library accepted them.
        if (wordCount != 12 && wordCount != 15 && wordCount != 18 && wordCount != 21 && wordCount != 24) {
            System.err.println("\n❌ Invalid mnemonic length: " + wordCount + " words");
            System.err.println("Valid lengths: 12, 15, 18, 21, or 24 words");
            log.error("wallet_recovery_failed reason=invalid_word_count word_count={}", wordCount);
            return false;
        }

        log.info("mnemonic_validated word_count={}", wordCount);
        return true;
    }

    /**
     * Resolve keyset IDs - either from user input or by fetching active keysets from mint.
     *
     * @param mintUrl mint URL to query
     * @return list of keyset IDs to recover from
     */
    private List<KeysetId> resolveKeysetIds(String mintUrl) {
        // User-supplied ids take precedence and skip the network call; an empty array falls
        // through to the mint query.
        if (keysetIds != null && keysetIds.length > 0) {
            // User provided keyset IDs
            return Arrays.stream(keysetIds)
                    .map(KeysetId::fromString)
                    .collect(Collectors.toList());
        }

        // Fetch active keysets from mint
        log.info("fetching_active_keysets mint_url={}", mintUrl);
        // A fresh MintApi with its own RestTemplate is built on each call; fetchKeySets builds
        // another.
        MintApi mintApi = new CashuWalletMintApi(RestTemplateFactory.create());

        try {
            GetActiveKeySetsResponse response = mintApi.activeKeysets(mintUrl);
            // A null response, a null list and an empty list are all treated as no active keysets.
            if (response == null || response.getActiveKeySets() == null || response.getActiveKeySets().isEmpty()) {
                System.err.println("\n⚠️  No active keysets found on mint: " + mintUrl);
                return List.of();
            }
            // Ids keep the order the mint returned them in, and that order drives fetching and
            // display.
            return response.getActiveKeySets().stream()
                    .map(ks -> KeysetId.fromString(ks.getId()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // The exception is swallowed and an empty list returned, so run prints the generic
            // no-keysets hint rather than going through handleError.
            System.err.println("\n⚠️  Failed to fetch active keysets: " + e.getMessage());
            log.error("fetch_active_keysets_failed mint_url={} error={}", mintUrl, e.getMessage(), e);
            return List.of();
        }
    }

    /**
     * Fetch keyset public keys from mint.
     *
     * @param mintUrl mint URL to query
     * @param keysetIds keyset IDs to fetch
     * @return list of KeySet objects with public keys
     */
    private List<KeySet> fetchKeySets(String mintUrl, List<KeysetId> keysetIds) {
        MintApi mintApi = new CashuWalletMintApi(RestTemplateFactory.create());
        List<KeySet> keySets = new ArrayList<>();

        // One sequential request per id; a failure for one id is logged and printed, and the loop
        // moves on to the next.
        for (KeysetId keysetId : keysetIds) {
            try {
                log.debug("fetching_keyset mint_url={} keyset_id={}", mintUrl, keysetId);
                GetKeySetsResponse response = mintApi.keyset(mintUrl, keysetId.toString());
                if (response != null && response.getKeySets() != null && !response.getKeySets().isEmpty()) {
                    // Only the first keyset in each response is kept, so the result has at most
                    // one entry per requested id.
                    keySets.add(response.getKeySets().get(0));
                } else {
                    System.err.println("⚠️  Keyset not found: " + keysetId);
                    log.warn("keyset_not_found mint_url={} keyset_id={}", mintUrl, keysetId);
                }
            } catch (Exception e) {
                System.err.println("⚠️  Failed to fetch keyset " + keysetId + ": " + e.getMessage());
                log.error("fetch_keyset_failed mint_url={} keyset_id={} error={}",
                        mintUrl, keysetId, e.getMessage(), e);
            }
        }

        // The result can be shorter than the input list, so positions do not line up with the
        // requested ids.
        return keySets;
    }

    /**
     * Display recovery information before starting.
     */
    private void displayRecoveryInfo(String mintUrl, List<KeysetId> keysetIds) {
        // The JSON line is built by string concatenation and reports the number of keysets, not
        // their ids.
        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"status\":\"starting\",\"mint\":\"" + mintUrl +
                    "\",\"keysets\":" + keysetIds.size() + ",\"batchSize\":" + batchSize + "}");
        } else {
            System.out.println("\n🔄 Starting wallet recovery...");
            System.out.println("━".repeat(60));
            System.out.println("Mint URL: " + mintUrl);
            System.out.println("Keysets to recover: " + keysetIds.size());
            for (KeysetId keysetId : keysetIds) {
                System.out.println("  • " + keysetId);
            }
            System.out.println("Batch size: " + batchSize + " secrets per request");
            System.out.println("━".repeat(60));
            System.out.println();
        }
    }

    /**
     * Display recovery results.
     */
    private void displayRecoveryResults(List<Proof<DeterministicSecret>> recoveredProofs) {
        // The sum is taken as a long over every proof; for example, proofs of 8, 4 and 1 give 13.
        long totalAmount = recoveredProofs.stream()
                .mapToLong(Proof::getAmount)
                .sum();

        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"status\":\"success\",\"proofs\":" + recoveredProofs.size() +
                    ",\"amount\":" + totalAmount + "}");
        } else {
            System.out.println("\n✅ Recovery complete!");
            System.out.println("━".repeat(60));
            System.out.println("   Proofs recovered: " + recoveredProofs.size());
            System.out.println("   Total amount: " + totalAmount + " sats");
            System.out.println("━".repeat(60));
            System.out.println();

            // The possible causes are printed only in text mode; JSON output just reports zero
            // proofs.
            if (recoveredProofs.isEmpty()) {
                System.out.println("⚠️  No proofs were recovered.");
                System.out.println("This could mean:");
                System.out.println("  • The wallet has no balance");
                System.out.println("  • The mnemonic was never used with this mint");
                System.out.println("  • The specified keysets are incorrect");
                System.out.println();
            }
        }

        log.info("wallet_recovery_completed proofs_recovered={} total_amount={}",
                recoveredProofs.size(), totalAmount);
    }

    /**
     * Import recovered proofs into wallet storage.
     *
     * @param config wallet configuration
     * @param mintUrl mint URL
     * @param keySets keyset information for determining units
     * @param recoveredProofs recovered proofs
     */
    void importRecoveredProofs(WalletConfig config,
                               String mintUrl,
                               List<KeySet> keySets,
                               List<Proof<DeterministicSecret>> recoveredProofs) {
        // Nothing to persist, so the receive service is never initialised for an empty recovery.
        if (recoveredProofs.isEmpty()) {
            log.info("wallet_recovery_import_skipped reason=no_proofs");
            return;
        }

        // A null receiveService, as left by the no-argument constructor, means proofs are reported
        // but not saved.
        if (receiveService == null) {
            emitUserError("Failed to persist recovered proofs. Receive service unavailable.",
                    "Run the CLI with the default H2 backend or configure wallet storage before recovering.");
            log.warn("wallet_recovery_import_skipped reason=no_receive_service");
            return;
        }

        // Collectors.toMap throws IllegalStateException on duplicate keys, so the same keyset id
        // fetched twice, for example from a repeated --keysets entry, aborts the import through
        // run's catch.
        Map<String, KeySet> keysetById = keySets.stream()
                .collect(Collectors.toMap(KeySet::getId, ks -> ks));
        // LinkedHashMap keeps units in first-seen order, so imports and printed lines follow the
        // order of the recovered proofs.
        Map<String, List<NewProof>> proofsByUnit = new LinkedHashMap<>();

        // A proof is imported only if its keyset was fetched, has a non-blank unit and carries an
        // unblinded signature; otherwise it is logged and skipped without telling the user.
        for (Proof<DeterministicSecret> proof : recoveredProofs) {
            String keysetId = proof.getKeySetId();
            KeySet keySet = keysetById.get(keysetId);
            if (keySet == null) {
                log.warn("wallet_recovery_import_skipped_proof reason=unknown_keyset keyset_id={}", keysetId);
                continue;
            }
            String unit = keySet.getUnit();
            if (unit == null || unit.isBlank()) {
                log.warn("wallet_recovery_import_skipped_proof reason=missing_unit keyset_id={}", keysetId);
                continue;
            }
            Signature signature = proof.getUnblindedSignature();
            if (signature == null) {
                log.warn("wallet_recovery_import_skipped_proof reason=missing_signature keyset_id={}", keysetId);
                continue;
            }
            DeterministicSecret secret = proof.getSecret();
            // A null secret becomes an empty byte array rather than skipping the proof.
            byte[] secretBytes = secret != null ? secret.getData() : new byte[0];
            // Proofs are grouped by unit because each import request carries a single unit; the
            // signature travels in its string form.
            proofsByUnit.computeIfAbsent(unit, u -> new ArrayList<>())
                    .add(new NewProof(
                            proof.getAmount(),
                            signature.toString(),
                            secretBytes,
                            keysetId));
        }

        // Every proof was filtered out, so init and import are skipped.
        if (proofsByUnit.isEmpty()) {
            log.warn("wallet_recovery_import_skipped reason=no_valid_proofs");
            return;
        }

        // Initialised once with the loaded config before any per-unit import, and only when there
        // is something to import.
        receiveService.init(config);

        // Each unit is imported separately; a WalletOperationException for one unit is reported
        // and the next unit is still attempted.
        for (Map.Entry<String, List<NewProof>> entry : proofsByUnit.entrySet()) {
            String unit = entry.getKey();
            List<NewProof> proofs = entry.getValue();
            try {
                ReceiveService.ImportResult result = receiveService.importProofs(
                        new ReceiveService.ImportRequest(mintUrl, unit, proofs));
                log.info("wallet_recovery_import_complete mint={} unit={} imported={} duplicates={}",
                        mintUrl, unit, result.importedCount(), result.duplicateCount());
                // The per-unit summary is printed only in text mode; JSON mode relies on the final
                // status line.
                if (parent == null || !parent.jsonOutput) {
                    System.out.printf("Imported %d proofs totaling %d %s (duplicates: %d)%n",
                            result.importedCount(), result.importedAmount(), unit, result.duplicateCount());
                }
            } catch (WalletOperationException e) {
                emitUserError("Failed to import recovered proofs for unit " + unit + ". " + e.getUserMessage(),
                        "Resolve the mint or storage issue and rerun the recover command.");
                log.error("wallet_recovery_import_failed mint={} unit={} error={}",
                        mintUrl, unit, e.getMessage(), e);
            }
        }
    }

    /**
     * Runs only when --store-mnemonic was given; the wallet state must already exist, and all
     * failures are reported rather than thrown.
     */
    void storeMnemonicIfRequested() {
        if (!storeMnemonic) {
            return;
        }
        // An empty passphrase is rejected as well as an absent one, before any storage is touched.
        if (storePassphrase == null || storePassphrase.isEmpty()) {
            emitUserError("Passphrase required to store mnemonic.",
                    "Provide --store-passphrase=<passphrase> when running the command.");
            return;
        }

        try {
            // The storage is resolved here, after the passphrase check, so no storage is created
            // when storing is refused.
            WalletStorage storage = resolveWalletStorage();
            // A missing state becomes an IllegalStateException, which the catch below turns into a
            // user error containing the init suggestion.
            WalletState state = storage.load(DEFAULT_WALLET_ID)
                    .orElseThrow(() -> new IllegalStateException(
                            "Wallet state not initialized. Suggestion: Run `wallet init` before storing a mnemonic."));
            // The encrypted mnemonic comes back as a new WalletState, which must be saved
            // explicitly to persist.
            WalletState updated = mnemonicStorageService.storeMnemonic(state, mnemonic, storePassphrase);
            storage.save(DEFAULT_WALLET_ID, updated);
            if (parent != null && parent.jsonOutput) {
                System.out.println("{\"status\":\"mnemonic_stored\"}");
            } else {
                System.out.println("Mnemonic encrypted and stored in wallet state.");
            }
            log.info("wallet_recovery_mnemonic_stored");
        } catch (Exception e) {
            // Every failure here, including load and save errors, is reported as a user error and
            // not rethrown, so recovery still counts as completed.
            emitUserError("Failed to store mnemonic: " + e.getMessage(),
                    "Verify the wallet is initialized and the passphrase is correct, then retry.");
            log.warn("wallet_recovery_store_mnemonic_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Precedence is the injected override first, then an H2 adapter over the receive service's
     * data source when it is an H2WalletService, and otherwise file storage.
     */
    private WalletStorage resolveWalletStorage() {
        if (overrideWalletStorage != null) {
            return overrideWalletStorage;
        }
        if (receiveService instanceof H2WalletService h2) {
            return new H2WalletStorageAdapter(h2.getDataSource());
        }
        return new FileWalletStorage();
    }

    /**
     * In JSON mode the message goes to stdout with only double quotes escaped; in text mode it
     * goes to stderr.
     */
    private void emitUserError(String whatHappened, String suggestion) {
        String message = whatHappened + " Suggestion: " + suggestion;
        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"status\":\"error\",\"message\":\"" + message.replace("\"", "\\\"") + "\"}");
        } else {
            System.err.println("❌ " + message);
        }
    }

    /**
     * Handle errors with user-friendly messages.
     */
    private void handleError(Exception e) {
        // JSON errors go to stdout, as for every other JSON status line, while text errors go to
        // stderr.
        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"status\":\"error\",\"message\":\"" +
                    e.getMessage().replace("\"", "\\\"") + "\"}");
        } else {
            System.err.println("\n❌ Recovery failed: " + e.getMessage());
            System.err.println("Suggestion: Check the error message above and verify your inputs.");
        }
        log.error("wallet_recovery_failed error={}", e.getMessage(), e);
    }
}
