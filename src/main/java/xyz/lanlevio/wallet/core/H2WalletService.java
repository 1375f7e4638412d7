/*
 * Runs the wallet's mint, melt, send, receive, consolidate and encryption operations over proofs
 * stored in an H2 database, passing the work to collaborators built once in the constructor.
 * Spends share one path: reserve either claims an exact subset of stored proofs or, through
 * swapToExact, swaps larger proofs into the amount plus change. swap journals the blinded outputs
 * with OutputRecovery before asking the mint, then stores the unblinded proofs and marks the
 * inputs spent. Sends, melts, caller swaps, the import swap and consolidation each hold the
 * process-wide SpendLock while they run, and database claims with reservation ids keep other
 * requests off proofs already taken. Keysets and keyset keys fetched from a mint are cached for
 * the life of the instance, and close() shuts both the current and any retired connection pools.
 */
package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.RandomStringSecret;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.common.util.SplittingService;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.wallet.core.api.InputFees;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.db.DataSourceFactory;
import xyz.lanlevio.wallet.core.db.MergeJournalRepository;
import xyz.lanlevio.wallet.core.db.PendingOutputRepository;
import xyz.lanlevio.wallet.core.db.ProofEncryptionMigrator;
import xyz.lanlevio.wallet.core.db.ProofRepository;
import xyz.lanlevio.wallet.core.domain.WalletAggregate;
import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.domain.events.ProofImportedEvent;
import xyz.lanlevio.wallet.core.domain.events.ProofReservedEvent;
import xyz.lanlevio.wallet.core.exception.InvalidChangeDetectedException;
import xyz.lanlevio.wallet.core.exception.ProofImportException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.melt.InputCompaction;
import xyz.lanlevio.wallet.core.melt.LightningPaymentException;
import xyz.lanlevio.wallet.core.melt.MeltQuoteExpiredException;
import xyz.lanlevio.wallet.core.mint.MintService;
import xyz.lanlevio.wallet.core.ports.PendingOutput;
import xyz.lanlevio.wallet.core.ports.PendingOutputBatch;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.proof.ProofSelector;
import xyz.lanlevio.wallet.core.proof.ProofSummary;
import xyz.lanlevio.wallet.core.proof.Selection;
import xyz.lanlevio.wallet.core.proof.StringSecret;
import xyz.lanlevio.wallet.core.recovery.OutputRecovery;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.SecretLayer;
import xyz.lanlevio.wallet.core.security.SecretLayerClassifier;

/**
 * The wallet engine over the H2 database under the wallet home: mint, melt, send, receive,
 * consolidation and encryption of the stored proofs.
 *
 * <p>It wires the parts that do the work: {@link ProofRepository} stores the proofs (one
 * encryption layer through {@link EncryptionService}), {@link MintService} mints,
 * {@link OutputRecovery} keeps every swap's outputs recoverable while the mint is asked,
 * {@link ChunkMerger} and {@link SpendCompactor} consolidate proofs, {@link SwapFees} prices the
 * inputs, and {@link SpendLock} serialises the spends of this process.
 *
 * <p>Spends follow the Cashu NUTs: a send uses proofs summing exactly to the amount, or swaps
 * (NUT-03) into the amount plus change, both split into the keyset's binary denominations; a melt
 * (NUT-05) adds NUT-08 blank outputs when the quote reserves a fee, and takes the returned fee
 * back from the melt response's change; received proofs are swapped for fresh ones so the sender can no
 * longer spend them.
 */
@Slf4j
public class H2WalletService implements SendService, ReceiveService, MintingService, MeltService, AutoCloseable {

    /** How long proofs prepared for a send stay claimed before they lapse back. */
    private static final Duration SEND_HOLD = Duration.ofMinutes(10);

    /**
     * NUT-07 state name compared case-insensitively in verify; any proof the mint reports in this
     * state is marked spent locally.
     */
    private static final String SPENT = "SPENT";

    /** Mint error codes (NUT error codes) for a failed Lightning payment and an expired quote. */
    private static final int LIGHTNING_PAYMENT_FAILED = 20004;
    /**
     * When a failed melt carries either code, payInvoice releases the claimed proofs; this code
     * alone selects MeltQuoteExpiredException over LightningPaymentException.
     */
    private static final int QUOTE_EXPIRED = 20007;

    /**
     * Used only by nut10 to write the secret array; one shared mapper serves every call.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Source of the 32-byte nonces in NUT-10 secrets; the random output secrets elsewhere come
     * from RandomStringSecret instead.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds the JDBC URL, user and file password the pool was first opened with;
     * changeEncryptionPassphrase compares its password with the one derived from the current
     * passphrase.
     */
    private final WalletDatabaseConfig databaseConfig;
    /**
     * Not final: changeEncryptionPassphrase replaces it with a pool using the new file password.
     * The repositories, recovery and merger received the first pool in the constructor and keep
     * it; only query, execute, getDataSource and the encryption migrator read this field.
     */
    private HikariDataSource dataSource;
    /**
     * Pools replaced by a passphrase change stay open because the collaborators built on them
     * still use them; they are closed only in close().
     */
    private final List<HikariDataSource> retiredDataSources = new ArrayList<>();
    private final EncryptionService encryptionService;
    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final ProofRepository proofs;
    private final MintService mintService;
    private final OutputRecovery recovery;
    private final ChunkMerger merger;
    /**
     * Its maxInputsPerSwap bounds the chunk size in consolidate and the input count
     * SpendCompaction aims for before a spend.
     */
    private final ChunkMergeLimits limits = ChunkMergeLimits.DEFAULT;
    /**
     * Serialises the spending operations inside this process only; across processes the
     * claimProofs count check in claim is what stops two requests taking the same proofs.
     */
    private final SpendLock spendLock = new SpendLock();
    /**
     * Splits an amount into the denominations for which the keyset publishes keys; used for every
     * output list built here.
     */
    private final SplittingService splitting = new SplittingService();
    /**
     * Run by reserve before any selection, so the lists selected from afterwards already reflect
     * any merges.
     */
    private final InputCompaction compaction = new SpendCompaction();

    /**
     * Filled once per mint URL through computeIfAbsent and never refreshed, so a keyset rotation
     * at the mint is not seen until a new instance is created.
     */
    private final Map<String, GetActiveKeySetsResponse> keysetsByMint = new ConcurrentHashMap<>();
    /**
     * Keyed by "mintUrl|keysetId"; each value maps a denomination to that amount's public key
     * bytes, as fetched once from the mint.
     */
    private final Map<String, Map<Integer, byte[]>> keysByKeyset = new ConcurrentHashMap<>();

    /**
     * Null until init is called; only balance reads it, to narrow the totals to the default mint
     * and to pick the unit reported for an empty wallet.
     */
    private WalletConfig config;

    /**
     * Opens (and migrates) the wallet database under {@link StoragePaths#walletHome()} and loads
     * the at-rest encryption state; with {@code WALLET_PASSPHRASE} (or {@code -Dwallet.passphrase})
     * the wallet is unlocked, or encryption is turned on for an unencrypted wallet.
     */
    public H2WalletService() {
        // The public constructor talks to mints over REST; everything else is built by the
        // package-private constructor.
        this(new CashuWalletMintApi(RestTemplateFactory.create()));
    }

    /**
     * Order matters: the directories must exist before the database path is used, the schema is
     * migrated before the pool opens so repositories see current tables, and the encryption
     * bootstrap runs after the repositories exist so the migrator can rewrite rows.
     */
    H2WalletService(MintApi mintApi) {
        StoragePaths.ensureDirs();
        this.databaseConfig = WalletDatabaseConfig.forPath(StoragePaths.walletHome());
        // Runs against the configuration directly, before any pooled connection is opened.
        new DatabaseMigrator().migrate(databaseConfig);
        this.dataSource = DataSourceFactory.createDataSource(
                databaseConfig.getJdbcUrl(), databaseConfig.getUser(), databaseConfig.getPass());
        this.encryptionService = new EncryptionService();
        this.mintApi = mintApi;
        this.crypto = new BDHKECryptoAdapter();
        this.proofs = new ProofRepository(dataSource, encryptionService);
        this.mintService = new MintService(mintApi, crypto, proofs, encryptionService);
        this.recovery = new OutputRecovery(mintApi, crypto, proofs,
                new PendingOutputRepository(dataSource, encryptionService), dataSource);
        this.merger = new ChunkMerger(mintApi, crypto, proofs,
                new MergeJournalRepository(dataSource, encryptionService), new MergeWallet(), limits);
        // initialize returns true only when encryption was switched on during this call; an
        // already encrypted or still unencrypted wallet skips the row migration.
        if (new EncryptionBootstrap(encryptionService).initialize(passphraseFromEnvironment())) {
            // Encryption was just turned on: the rows written before it get their layer now.
            new ProofEncryptionMigrator(dataSource, encryptionService).migrate();
        }
    }

    /** The wallet database, shared with the voucher storage and the CLI. */
    public DataSource getDataSource() {
        // After a passphrase change this returns the new pool; callers that kept the earlier pool
        // keep using it.
        return dataSource;
    }

    @Override
    public void init(WalletConfig config) {
        // Only stores the configuration; no keyset or mint data is fetched here.
        this.config = config;
        StoragePaths.ensureDirs();
        log.debug("h2_wallet init mint={} unit={}", config.defaultMintUrl(), config.defaultUnit());
    }

    /**
     * Unspent proof totals per unit, for the mint given to {@link #init}, or for every mint
     * before it; an empty wallet reports the default unit at zero.
     */
    @Override
    public Balance balance() {
        // The mint filter and its placeholder are added only when config is set, so before init
        // the totals sum every mint's unspent proofs per unit.
        String sql = "SELECT unit, SUM(amount) FROM proofs WHERE spent = FALSE"
                + (config != null ? " AND mint_url = ?" : "") + " GROUP BY unit ORDER BY unit";
        Map<String, Long> totals = new LinkedHashMap<>();
        // The binder tests the same condition as the SQL, keeping the parameter count equal to the
        // placeholder count.
        query(sql, statement -> {
            if (config != null) {
                statement.setString(1, config.defaultMintUrl());
            }
        }, rows -> totals.put(rows.getString(1), rows.getLong(2)));
        // No unspent rows gives a single zero entry: the configured default unit when there is
        // one, otherwise "sat"; with default unit "usd" the result is {usd=0}.
        if (totals.isEmpty()) {
            totals.put(config != null && config.defaultUnit() != null ? config.defaultUnit() : "sat", 0L);
        }
        return new Balance(totals);
    }

    // === minting (NUT-04) ===================================================

    @Override
    public void mint(long amount, String unit, String mintUrl) {
        mintService.mint(amount, unit, mintUrl);
    }

    @Override
    public void mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
        mintService.mintWithQuote(quoteId, amount, unit, mintUrl);
    }

    @Override
    public void mintWithQuoteSkipPaymentCheck(String quoteId, long amount, String unit, String mintUrl) {
        mintService.mintWithQuoteSkipPaymentCheck(quoteId, amount, unit, mintUrl);
    }

    // === consolidation, status, verification ================================

    /**
     * Settles merges and swaps left open by an earlier run, then re-splits the unspent proofs
     * into the binary denominations of the active keyset, one swap per chunk of at most
     * {@link ChunkMergeLimits#maxInputsPerSwap()} proofs. A wallet already holding exactly that
     * split is left alone.
     */
    @Override
    public void consolidate(String unit, String mintUrl) {
        // The lock is held through settling, recovery and every merge, so no send or melt in this
        // process runs between them; try-with-resources releases it on failure too.
        try (SpendLock.Held ignored = spendLock.hold()) {
            // Open merges are settled and pending swap outputs recovered first, so the list read
            // below already contains the proofs they produce.
            merger.settlePending(mintUrl, unit);
            recovery.recoverPending(mintUrl, OutputRecovery.IN_FLIGHT_GRACE);
            // Voucher proofs are never merged; they are left out of the count, the total and every
            // chunk.
            List<ProofRecord> held = proofs.listProofs(unit, mintUrl).stream()
                    .filter(proof -> !WalletAggregate.isVoucherProof(proof))
                    .toList();
            // With none or one proof there is nothing to merge, and no mint data is fetched.
            if (held.size() < 2) {
                log.info("h2_wallet consolidate_skipped mint={} unit={} proofs={}", mintUrl, unit, held.size());
                return;
            }
            String keysetId = activeKeysetId(mintUrl, unit);
            long total = held.stream().mapToLong(ProofRecord::amount).sum();
            // ideal is the split of the whole total over the keyset's amounts; it is compared by
            // list equality with current, which is sorted ascending, so the skip happens only when
            // the split lists its amounts in that same order.
            List<Integer> ideal = splitting.split(total, keysetKeys(mintUrl, keysetId).keySet());
            List<Integer> current = held.stream().map(ProofRecord::amount).sorted().toList();
            // Proofs of an older keyset force a re-split even when their amounts already match,
            // because the check also requires every proof to be on the active keyset.
            if (held.stream().allMatch(proof -> keysetId.equals(proof.keysetId())) && current.equals(ideal)) {
                log.info("h2_wallet consolidate_skipped mint={} unit={} reason=already_split", mintUrl, unit);
                return;
            }
            // Chunks follow the order listProofs returns. With 250 proofs and a limit of 100, the
            // chunks cover positions 0–99, 100–199 and 200–249, one merge each.
            for (int from = 0; from < held.size(); from += limits.maxInputsPerSwap()) {
                List<ProofRecord> chunk = held.subList(from, Math.min(held.size(), from + limits.maxInputsPerSwap()));
                // A final chunk of a single proof is left as it is; with 201 proofs and a limit of
                // 100, the last proof is not merged.
                if (chunk.size() >= 2) {
                    merger.merge(mintUrl, unit, chunk);
                }
            }
        }
    }

    /** The unspent proofs of the mint and unit: their total and how many of each amount. */
    @Override
    public UnspentSummary status(String unit, String mintUrl) {
        // TreeMap keeps the amounts ascending in the returned summary.
        Map<Integer, Long> byAmount = new TreeMap<>();
        // One-element array so the row reader lambda can accumulate into it.
        long[] total = {0};
        query("SELECT amount, COUNT(*) FROM proofs WHERE unit = ? AND mint_url = ? AND spent = FALSE GROUP BY amount",
                statement -> {
                    statement.setString(1, unit);
                    statement.setString(2, mintUrl);
                }, rows -> {
                    byAmount.put(rows.getInt(1), rows.getLong(2));
                    // Each group adds amount times count; a group of three proofs of 8 adds 24.
                    total[0] += rows.getLong(1) * rows.getLong(2);
                });
        return new UnspentSummary(total[0], byAmount);
    }

    /**
     * Asks the mint (NUT-07) for the state of every unspent proof, marks those it reports spent,
     * and counts how the remaining secrets are stored.
     */
    @Override
    public VerifySummary verify(String unit, String mintUrl) {
        // Only the stored proofs of this mint and unit are checked; when there are none the mint
        // is not called and only the storage counts below run.
        List<ProofRecord> held = proofs.listProofs(unit, mintUrl);
        if (!held.isEmpty()) {
            // Keyed by proof id; proofs the mint leaves out of its answer are treated as unknown
            // and keep their local state.
            Map<Long, String> states = mintStates(mintUrl, held);
            List<Long> spentAtMint = states.entrySet().stream()
                    .filter(entry -> SPENT.equalsIgnoreCase(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .toList();
            if (!spentAtMint.isEmpty()) {
                log.warn("h2_wallet verify_found_spent mint={} unit={} proofs={}", mintUrl, unit, spentAtMint.size());
                // Runs before the storage count, so proofs just found spent drop out of the
                // unspent rows counted below.
                proofs.markProofIdsAsSpent(spentAtMint);
            }
        }
        // counts[0] is every unspent row, counts[1] those with one or two encryption layers,
        // counts[2] the plaintext ones; rows the classifier puts in any other layer add only to
        // the total.
        SecretLayerClassifier classifier = new SecretLayerClassifier(encryptionService);
        int[] counts = new int[3];
        query("SELECT secret_enc FROM proofs WHERE unit = ? AND mint_url = ? AND spent = FALSE",
                statement -> {
                    statement.setString(1, unit);
                    statement.setString(2, mintUrl);
                }, rows -> {
                    SecretLayer layer = classifier.classify(rows.getBytes(1));
                    counts[0]++;
                    if (layer == SecretLayer.ONE_LAYER || layer == SecretLayer.DOUBLE_ENCRYPTED) {
                        counts[1]++;
                    } else if (layer == SecretLayer.PLAINTEXT) {
                        counts[2]++;
                    }
                });
        return new VerifySummary(counts[0], counts[1], counts[2]);
    }

    /**
     * Stored proofs of the mint and unit, oldest first, without their secrets.
     *
     * @param min smallest amount, or null for no bound
     * @param max largest amount, or null for no bound
     * @param keyset keyset id, or null for every keyset
     * @param includeSpent whether spent proofs are listed too
     * @param limit most rows returned
     */
    public List<ProofSummary> listProofSummaries(String unit, String mintUrl, Integer min, Integer max,
                                                 String keyset, boolean includeSpent, int limit) {
        // Filters are appended in a fixed order and each one adds its value to values at the same
        // time, so the placeholder positions and the bound values stay aligned.
        StringBuilder sql = new StringBuilder(
                "SELECT amount, keyset_id, c_hex, spent, created_at FROM proofs WHERE unit = ? AND mint_url = ?");
        // The first two values match the unit and mint placeholders already in the base query.
        List<Object> values = new ArrayList<>(List.of(unit, mintUrl));
        if (min != null) {
            sql.append(" AND amount >= ?");
            values.add(min);
        }
        if (max != null) {
            sql.append(" AND amount <= ?");
            values.add(max);
        }
        if (keyset != null) {
            sql.append(" AND keyset_id = ?");
            values.add(keyset);
        }
        if (!includeSpent) {
            sql.append(" AND spent = FALSE");
        }
        // The limit is bound as the last placeholder; ordering by id gives insertion order.
        sql.append(" ORDER BY id LIMIT ?");
        values.add(limit);
        List<ProofSummary> summaries = new ArrayList<>();
        query(sql.toString(), statement -> {
            // setObject binds the Integer bounds, the String keyset and the int limit through one
            // loop.
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
        }, rows -> {
            // A row without a creation time yields a summary with a null instant instead of
            // failing.
            Timestamp created = rows.getTimestamp(5);
            summaries.add(new ProofSummary(rows.getInt(1), rows.getString(2), rows.getString(3),
                    rows.getBoolean(4), created == null ? null : created.toInstant()));
        });
        return summaries;
    }

    // === encryption at rest =================================================

    /**
     * Turns on encryption of the stored proof secrets under {@code passphrase} (or unlocks it when
     * it is already on) and encrypts every value still stored in the clear.
     */
    public void migrateToEncryption(String unit, String mintUrl, String passphrase) {
        // An enabled wallet is unlocked with the given passphrase, an unencrypted one gets a new
        // key stored under it; a wrong passphrase surfaces as IllegalStateException and nothing is
        // migrated.
        try {
            if (encryptionService.isEnabled()) {
                encryptionService.unlock(passphrase);
            } else {
                encryptionService.initializeAndStore(passphrase);
            }
        } catch (EncryptionException e) {
            throw new IllegalStateException("Cannot enable wallet encryption: " + e.getMessage(), e);
        }
        // The migrator is built on the current pool and takes no unit or mint, so it covers the
        // whole database; unit and mintUrl appear only in the log line.
        int migrated = new ProofEncryptionMigrator(dataSource, encryptionService).migrate();
        log.info("h2_wallet encryption_migrated mint={} unit={} values={}", mintUrl, unit, migrated);
    }

    /**
     * Re-wraps the data key of the stored secrets under {@code next} (with {@code kdf}, blank for
     * the current one). When the database file password was derived from {@code current}, it
     * follows to the one derived from {@code next}, so the wallet opens with the new passphrase.
     */
    public void changeEncryptionPassphrase(String unit, String mintUrl, String current, String next, String kdf) {
        // Nothing is unlocked or changed when encryption was never enabled.
        if (!encryptionService.isEnabled()) {
            throw new IllegalStateException("Encryption is not enabled. Suggestion: run `wallet encrypt` first.");
        }
        try {
            // Unlocking with the current passphrase first makes a wrong one fail before the data
            // key is re-wrapped.
            encryptionService.unlock(current);
            encryptionService.changePassphraseWithKdf(current, next, kdf);
        } catch (EncryptionException e) {
            throw new IllegalStateException("Cannot change passphrase: wrong current passphrase? " + e.getMessage(), e);
        }
        // An empty derived password means the file was not opened with a passphrase-derived
        // password, so the database user is left alone.
        String currentFilePassword = WalletDatabaseConfig.deriveFilePassword(current);
        // The file password follows only when it was derived from the current passphrase; a
        // database opened with some other password keeps it.
        if (!currentFilePassword.isEmpty() && currentFilePassword.equals(databaseConfig.getPass())) {
            String nextFilePassword = WalletDatabaseConfig.deriveFilePassword(next);
            // The user name is quoted with embedded quotes doubled, and the new password is bound
            // as a parameter; the statement runs through the pool still open under the old
            // password.
            execute("ALTER USER \"" + databaseConfig.getUser().replace("\"", "\"\"") + "\" SET PASSWORD ?",
                    nextFilePassword);
            HikariDataSource previous = dataSource;
            // Connections opened from now on use the new password; the old pool is kept in
            // retiredDataSources because the repositories still hold it.
            dataSource = DataSourceFactory.createDataSource(databaseConfig.getJdbcUrl(), databaseConfig.getUser(), nextFilePassword);
            retiredDataSources.add(previous);
            log.warn("h2_wallet file_password_changed detail=set WALLET_PASSPHRASE to the new passphrase;"
                    + " this process keeps its connections until it exits");
        }
        log.info("h2_wallet passphrase_changed mint={} unit={}", mintUrl, unit);
    }

    // === sending ============================================================

    /** Pays a BOLT11 invoice from the wallet's proofs (NUT-05), reporting the outcome. */
    @Override
    public SendLightningResult sendLightning(SendLightningRequest request) {
        // Each known failure becomes a status with its message; any other exception, such as
        // insufficient balance, propagates to the caller.
        try {
            PostMeltResponse paid = payInvoice(request.amount(), request.unit(), request.mintUrl(), request.invoice());
            return new SendLightningResult(SendLightningResult.LightningStatus.SUCCESS,
                    "Paid invoice" + (paid.getPaymentPreimage() != null ? ", preimage " + paid.getPaymentPreimage() : ""));
        } catch (MeltQuoteExpiredException e) {
            return new SendLightningResult(SendLightningResult.LightningStatus.QUOTE_EXPIRED, e.getMessage());
        } catch (LightningPaymentException e) {
            return new SendLightningResult(SendLightningResult.LightningStatus.LIGHTNING_FAILURE, e.getMessage());
        } catch (InvalidChangeDetectedException e) {
            return new SendLightningResult(SendLightningResult.LightningStatus.INVALID_CHANGE, e.getUserMessage());
        }
    }

    @Override
    public void melt(MeltRequestContext ctx) {
        // Unlike sendLightning, expired quotes and payment failures propagate as exceptions; only
        // invalid change is rewrapped, keeping its user message.
        try {
            payInvoice(ctx.amount(), ctx.unit(), ctx.mintUrl(), ctx.invoice());
        } catch (InvalidChangeDetectedException e) {
            throw new IllegalStateException(e.getUserMessage(), e);
        }
    }

    /**
     * Claims proofs worth exactly {@code amount}, swapping larger ones into the amount plus
     * change when no exact subset is held. {@code commit} marks the prepared proofs spent and
     * {@code cancel} hands them back; the change stays in the wallet either way.
     */
    @Override
    public PreparedP2pkSend prepareP2pkSend(P2pkSendRequest request) {
        // Held only while the proofs are selected and claimed; commit and cancel run later without
        // the lock.
        try (SpendLock.Held ignored = spendLock.hold()) {
            // payInputFee is false, so the claimed proofs sum to the amount alone with no input
            // fee added; vouchers are left out only when the request asks for it.
            Spend spend = reserve(request.mintUrl(), request.unit(), request.amount(), false,
                    request.excludeVoucherProofs());
            long total = spend.total();
            // The event reports how many proofs were claimed and their total.
            List<DomainEvent> events = List.of(new ProofReservedEvent(request.mintUrl(), request.unit(),
                    spend.proofs().size(), total, null));
            // Marks the claimed proofs spent, then drops the reservation. If neither commit nor
            // cancel runs, the claim lapses after SEND_HOLD.
            Runnable commit = () -> {
                proofs.markProofsAsSpent(spend.proofs());
                proofs.releaseProofs(spend.reservationId());
                log.info("h2_wallet send_committed reservation={} proofs={} amount={}",
                        spend.reservationId(), spend.proofs().size(), total);
            };
            Runnable cancel = () -> {
                proofs.releaseProofs(spend.reservationId());
                log.info("h2_wallet send_cancelled reservation={}", spend.reservationId());
            };
            // change is empty when an exact subset was found, and holds the swap's change proofs,
            // already stored and unclaimed, when a swap was needed.
            return new PreparedP2pkSend(spend.proofs(), spend.change(), total, commit, null, cancel, events);
        }
    }

    /**
     * Swaps the given proofs for proofs whose secrets come from {@code customSecret}: the secret
     * itself (re-signed per output when {@code resignPerOutput} is given) when it is complete,
     * otherwise a NUT-10 {@code ["VOUCHER",{"nonce","data"}]} secret carrying it as hex. The new
     * proofs are returned, not stored; the inputs are marked spent.
     */
    @Override
    public List<ProofRecord> swapWithCustomSecret(SwapWithCustomSecretRequest request) {
        // Null when the request gives no re-signing function; complete secrets are then used
        // unchanged.
        UnaryOperator<String> resign = request.resignPerOutput();
        // Both forms are computed once: complete decodes the bytes as UTF-8, data is their hex for
        // the voucher form.
        String complete = new String(request.customSecret(), StandardCharsets.UTF_8);
        String data = Hex.toHexString(request.customSecret());
        // The supplier is called once per output, so each voucher output gets its own nonce and
        // each re-signed output its own signature.
        return swapToCaller(request.proofsToSpend(), request.mintUrl(), request.unit(), () -> {
            if (!request.secretIsComplete()) {
                return nut10("VOUCHER", data);
            }
            return resign != null ? resign.apply(complete) : complete;
        });
    }

    /**
     * Swaps the given proofs for proofs locked to the public key (NUT-11
     * {@code ["P2PK",{"nonce","data"}]} secrets). The locked proofs are returned, not stored; the
     * inputs are marked spent.
     */
    @Override
    public List<ProofRecord> swapWithP2pkSecret(SwapWithP2pkSecretRequest request) {
        // Strips an optional "0x" prefix and lowercases, so "0xAB12" and "ab12" give the same lock
        // data; each output still gets its own nonce.
        String key = request.lockPubkeyHex().startsWith("0x")
                ? request.lockPubkeyHex().substring(2) : request.lockPubkeyHex();
        String lock = key.toLowerCase();
        return swapToCaller(request.proofsToSpend(), request.mintUrl(), request.unit(), () -> nut10("P2PK", lock));
    }

    // === receiving ==========================================================

    /**
     * Stores the proofs of a token: proofs already held count as duplicates, voucher proofs are
     * kept as they are, and the others are swapped at the mint (NUT-03) for fresh proofs, so the
     * sender cannot spend them any more.
     */
    @Override
    public ImportResult importProofs(ImportRequest request) throws WalletOperationException {
        String mintUrl = request.mintUrl();
        String unit = request.unit();
        // Own spent proofs are not counted here, so a token this wallet sent can be received back;
        // spent vouchers do count.
        Set<String> held = storedSignatures(request.proofs());
        List<NewProof> fresh = new ArrayList<>();
        long duplicateAmount = 0;
        Set<String> seen = new HashSet<>();
        for (NewProof proof : request.proofs()) {
            // A proof is a duplicate when it is already stored or repeats a C value earlier in the
            // same token. For C values a, a, b with b stored: the first a is fresh, the second a
            // and b are duplicates.
            if (held.contains(proof.cHex()) || !seen.add(proof.cHex())) {
                duplicateAmount += proof.amount();
            } else {
                fresh.add(proof);
            }
        }
        // Counted as the proofs not kept, so in-token repeats and stored proofs add up together.
        int duplicates = request.proofs().size() - fresh.size();
        // A token made only of duplicates returns at once, without the lock, a fee lookup or a
        // mint call.
        if (fresh.isEmpty()) {
            return new ImportResult(0, duplicates, 0, duplicateAmount,
                    List.of(new ProofImportedEvent(mintUrl, unit, 0, duplicates)), List.of());
        }
        List<NewProof> vouchers = fresh.stream().filter(WalletAggregate::isVoucherProof).toList();
        List<NewProof> toSwap = fresh.stream().filter(proof -> !WalletAggregate.isVoucherProof(proof)).toList();
        try (SpendLock.Held ignored = spendLock.hold()) {
            if (!vouchers.isEmpty()) {
                // Vouchers are stored before the swap is tried, so they stay stored even when the
                // swap below fails.
                proofs.persistProofs(mintUrl, unit, vouchers);
            }
            if (!toSwap.isEmpty()) {
                // Fees are priced from the incoming proofs' keysets; the swap outputs are worth
                // the inputs' sum less this fee.
                long fee = new SwapFees(inputFees(mintUrl)).forIncoming(toSwap);
                long value = toSwap.stream().mapToLong(NewProof::amount).sum() - fee;
                // Inputs of 2 with a fee of 2 leave 0, so the import fails rather than asking for
                // a swap with no outputs.
                if (value <= 0) {
                    throw new ProofImportException("The token is worth less than the mint's input fee ("
                            + fee + " " + unit + ").");
                }
                List<Proof<?>> inputs = toSwap.stream()
                        .<Proof<?>>map(proof -> wireProof(proof.amount(), proof.keysetId(), proof.secret(), proof.cHex()))
                        .toList();
                String keysetId = activeKeysetId(mintUrl, unit);
                // Fresh random secrets on the active keyset with destination WALLET, so swap
                // stores the new proofs itself.
                Outputs outputs = Outputs.random(this, keysetId, split(mintUrl, keysetId, value), PendingOutput.Destination.WALLET);
                try {
                    // No input ids are passed because the incoming proofs have no stored rows to
                    // mark spent.
                    swap(mintUrl, unit, inputs, List.of(), outputs);
                } catch (RuntimeException e) {
                    // Only an error classed as CONSUMED yields the already-spent message with its
                    // suggestion; any other failure reports the mint's message.
                    if (SwapOutcome.of(e) == SwapOutcome.CONSUMED) {
                        throw new ProofImportException("The token was already spent at the mint.",
                                "Ask the sender for a new token.", e);
                    }
                    throw new ProofImportException("The mint did not accept the token: " + e.getMessage(), e);
                }
            }
        }
        // Face value of every fresh proof, vouchers included, before the swap fee is taken off.
        long importedAmount = fresh.stream().mapToLong(NewProof::amount).sum();
        log.info("h2_wallet proofs_imported mint={} unit={} imported={} duplicates={} amount={}",
                mintUrl, unit, fresh.size(), duplicates, importedAmount);
        return new ImportResult(fresh.size(), duplicates, importedAmount, duplicateAmount,
                List.of(new ProofImportedEvent(mintUrl, unit, fresh.size(), duplicates)), fresh);
    }

    @Override
    public void close() {
        // The current pool is closed first, then every pool replaced by a passphrase change.
        dataSource.close();
        retiredDataSources.forEach(HikariDataSource::close);
    }

    // === melt ===============================================================

    private PostMeltResponse payInvoice(long amount, String unit, String mintUrl, String invoice)
            throws InvalidChangeDetectedException {
        try (SpendLock.Held ignored = spendLock.hold()) {
            // The quote is taken under the lock, before any proof is claimed, so a failed quote
            // leaves the wallet untouched.
            MintApi.MeltQuote quote = mintApi.quoteMelt(mintUrl, unit, amount, invoice);
            // Example: a quote of 1000 with a fee reserve of 20 needs proofs worth 1020, plus any
            // input fee that reserve adds.
            long need = quote.amount() + quote.feeReserve();
            log.info("h2_wallet melt_quoted quote={} requested={} quoted={} fee_reserve={}",
                    quote.quoteId(), amount, quote.amount(), quote.feeReserve());
            // payInputFee is true, so the claimed proofs also cover the mint's input fee for
            // spending them.
            Spend spend = reserve(mintUrl, unit, need, true, false);
            String keysetId = activeKeysetId(mintUrl, unit);
            // One blank output per bit of the fee reserve; a quote with no reserve gets none.
            Outputs blanks = Outputs.random(this, keysetId, blankAmounts(quote.feeReserve()), PendingOutput.Destination.WALLET);
            @SuppressWarnings({"unchecked", "rawtypes"})
            PostMeltRequest<?> request = new PostMeltRequest(quote.quoteId(), swapInputs(spend.proofs()));
            // An empty blank list is sent as null so the request carries no outputs field.
            request.setOutputs(blanks.messages().isEmpty() ? null : blanks.messages());
            PostMeltResponse response;
            try {
                response = mintApi.melt(mintUrl, quote.quoteId(), unit, request);
            } catch (RuntimeException failure) {
                // A failure with no NUT error code is treated as code 0, so only a REFUSED outcome
                // can release it.
                int code = SwapOutcome.errorCode(failure).orElse(0);
                // In these cases the inputs were not taken, so the claim is dropped and the proofs
                // can be spent again.
                if (code == QUOTE_EXPIRED || code == LIGHTNING_PAYMENT_FAILED || SwapOutcome.of(failure) == SwapOutcome.REFUSED) {
                    proofs.releaseProofs(spend.reservationId());
                    if (code == QUOTE_EXPIRED) {
                        throw new MeltQuoteExpiredException("Melt quote " + quote.quoteId() + " expired", failure);
                    }
                    throw new LightningPaymentException("The mint did not pay the invoice: " + failure.getMessage(), failure);
                }
                // Whether the mint took the inputs is unknown: they stay claimed until the hold lapses.
                throw failure;
            }
            // A null response counts as unpaid; only an explicit PENDING state keeps the claim.
            if (response == null || !response.isPaid()) {
                // A pending payment may still take the inputs, so they stay claimed and are
                // neither released nor marked spent.
                if (response != null && "PENDING".equalsIgnoreCase(response.getState())) {
                    throw new LightningPaymentException("The payment is pending at the mint (quote "
                            + quote.quoteId() + "); the proofs stay reserved until it settles");
                }
                // An unpaid response releases the claim before throwing, so the proofs return to
                // the spendable set.
                proofs.releaseProofs(spend.reservationId());
                throw new LightningPaymentException("The mint reported the invoice unpaid (quote " + quote.quoteId() + ")");
            }
            // Marked spent before the reservation is dropped, so the proofs never become spendable
            // in between.
            proofs.markProofsAsSpent(spend.proofs());
            proofs.releaseProofs(spend.reservationId());
            // Change is read only when blanks were sent; with none any change list in the response
            // is ignored.
            long change = blanks.messages().isEmpty() ? 0 : takeChange(mintUrl, unit, keysetId, blanks, response.getChange());
            log.info("h2_wallet melt_paid quote={} inputs={} paid={} change={}",
                    quote.quoteId(), spend.proofs().size(), spend.total(), change);
            return response;
        }
    }

    /** NUT-08: enough blank outputs to return any part of the fee reserve, ceil(log2(reserve)), at least one. */
    private static List<Integer> blankAmounts(long feeReserve) {
        // No reserve means no blanks, which payInvoice sends as a null outputs field.
        if (feeReserve <= 0) {
            return List.of();
        }
        // The count is the bit length of reserve − 1, at least one. Reserve 100: 99 is 1100011, 7
        // bits, so 7 blanks; reserve 4: 3 has 2 bits; reserve 1: 0 bits, raised to 1.
        int count = Math.max(1, 64 - Long.numberOfLeadingZeros(feeReserve - 1));
        List<Integer> ones = new ArrayList<>();
        // Every blank carries amount 1; takeChange uses the amount on each returned signature, not
        // the blank's.
        for (int i = 0; i < count; i++) {
            ones.add(1);
        }
        return ones;
    }

    /** Stores the change the mint signed on the blank outputs (NUT-08), which answer them in order. */
    private long takeChange(String mintUrl, String unit, String keysetId, Outputs blanks, List<BlindSignature> signatures)
            throws InvalidChangeDetectedException {
        // A null change list is treated as empty, storing nothing and returning 0.
        signatures = signatures == null ? List.of() : signatures;
        Map<Integer, byte[]> keys = keysetKeys(mintUrl, keysetId);
        List<NewProof> change = new ArrayList<>();
        for (int i = 0; i < signatures.size(); i++) {
            BlindSignature signature = signatures.get(i);
            // Checked for each signature before anything is stored, so one bad signature leaves
            // all the change unsaved.
            if (i >= blanks.size() || keys.get(signature.getAmount()) == null) {
                throw new InvalidChangeDetectedException("The mint returned more change than blank outputs"
                        + " or at an amount without a key (" + signature.getAmount() + ")");
            }
            // The i-th signature is unblinded with the i-th blank's factor and secret, under the
            // key for the amount the mint signed.
            change.add(blanks.unblind(this, i, signature, keys.get(signature.getAmount()), signature.getAmount()));
        }
        proofs.persistProofs(mintUrl, unit, change);
        return change.stream().mapToLong(NewProof::amount).sum();
    }

    // === spend selection ====================================================

    /** Proofs claimed for a spend, and the change a swap made to get them. */
    private record Spend(String reservationId, List<ProofRecord> proofs, List<ProofRecord> change) {
        /**
         * Face value of the claimed proofs, without the change.
         */
        long total() {
            return proofs.stream().mapToLong(ProofRecord::amount).sum();
        }
    }

    /**
     * Claims proofs worth exactly {@code amount} plus, when {@code payInputFee} is set, the
     * mint's input fee for spending them. An exact subset is used as it is; otherwise larger
     * proofs are swapped into the amount and the change, and the amount's proofs are claimed.
     */
    private Spend reserve(String mintUrl, String unit, long amount, boolean payInputFee, boolean excludeVouchers) {
        // Fees come from the cached keysets; a mint publishing no keysets fails here before
        // anything is claimed.
        InputFees fees = inputFees(mintUrl);
        // Compaction may merge proofs at the mint, so the spendable list is read only after it.
        compaction.compactFor(mintUrl, unit, amount, fees);
        SwapFees swapFees = new SwapFees(fees);
        List<ProofRecord> available = spendable(mintUrl, unit, excludeVouchers);
        long target = amount;
        // greedy selection is tried first, the dynamic-programming search only when it finds
        // nothing.
        Optional<Selection> exact = selectExact(available, target);
        // When the subset found has an input fee, the target grows by that fee and only a subset
        // with the same fee is accepted. Amount 10 from {8,2} with fee 1: target 11, and {8,2,1}
        // is taken if its fee is also 1.
        if (payInputFee && exact.isPresent() && swapFees.forProofs(exact.get().rows()) > 0) {
            // Spending the subset costs an input fee: look for a subset covering it as well.
            long fee = swapFees.forProofs(exact.get().rows());
            target = amount + fee;
            exact = selectExact(available, target)
                    .filter(selection -> swapFees.forProofs(selection.rows()) == fee);
        }
        // One id per spend; every proof claimed for this send is released or committed through it.
        String reservationId = "send-" + UUID.randomUUID();
        if (exact.isPresent()) {
            // Throws when another request holds any of the chosen proofs, leaving none of them
            // claimed.
            claim(exact.get().rows(), reservationId);
            return new Spend(reservationId, exact.get().rows(), List.of());
        }
        if (payInputFee) {
            // With no exact subset, the swap target also pays the fee for later spending the
            // proofs it creates.
            target = withOwnInputFee(mintUrl, unit, amount, fees);
        }
        return swapToExact(mintUrl, unit, target, available, swapFees, reservationId);
    }

    /** The smallest swap target covering {@code amount} plus the input fee of its own split outputs. */
    private long withOwnInputFee(String mintUrl, String unit, long amount, InputFees fees) {
        String keysetId = activeKeysetId(mintUrl, unit);
        // Starts at the bare amount and raises the target until the fee for its own split fits
        // into the margin.
        long target = amount;
        long fee;
        // The fee is priced for as many proofs of the active keyset as the target splits into. If
        // each try costs 1: 10 splits into two proofs, fee 1 > 0, target 11; 11 splits into three,
        // fee 1 ≤ 1, so 11 is returned.
        while ((fee = fees.feeFor(Collections.nCopies(split(mintUrl, keysetId, target).size(), keysetId)))
                > target - amount) {
            target = amount + fee;
        }
        return target;
    }

    private Spend swapToExact(String mintUrl, String unit, long amount, List<ProofRecord> available,
                              SwapFees swapFees, String reservationId) {
        // A copy is sorted largest first so few, large inputs are swapped.
        List<ProofRecord> largestFirst = new ArrayList<>(available);
        largestFirst.sort(Comparator.comparingInt(ProofRecord::amount).reversed());
        List<ProofRecord> inputs = new ArrayList<>();
        long total = 0;
        for (ProofRecord proof : largestFirst) {
            // Stops once the inputs cover the amount plus their own fee; the fee is recomputed as
            // inputs are added, so it can ask for one more proof.
            if (total >= amount + swapFees.forProofs(inputs) && !inputs.isEmpty()) {
                break;
            }
            inputs.add(proof);
            total += proof.amount();
        }
        long fee = swapFees.forProofs(inputs);
        // Reports the shortfall with the fee and the total of every spendable proof.
        if (total < amount + fee) {
            throw new IllegalStateException("Insufficient balance: " + amount + " " + unit + " needed"
                    + (fee > 0 ? " plus " + fee + " fee" : "") + ", " + spendableTotal(available) + " " + unit
                    + " available at " + mintUrl);
        }
        // Throws when the inputs would not fit into one swap request, before anything is claimed.
        SendService.requireSwappableInOneRequest(inputs.size());
        // A separate reservation guards the swap inputs; the send reservation is applied only to
        // the swap's send outputs.
        String swapReservation = "swap-" + UUID.randomUUID();
        claim(inputs, swapReservation);
        String keysetId = activeKeysetId(mintUrl, unit);
        List<Integer> send = split(mintUrl, keysetId, amount);
        List<Integer> keep = split(mintUrl, keysetId, total - fee - amount);
        List<Integer> amounts = new ArrayList<>(send);
        amounts.addAll(keep);
        Outputs outputs = Outputs.random(this, keysetId, amounts, PendingOutput.Destination.WALLET);
        List<NewProof> made;
        try {
            // Input ids are passed so swap marks them spent in the same step that stores the new
            // proofs.
            made = swap(mintUrl, unit, swapInputs(inputs), inputs.stream().map(ProofRecord::id).toList(), outputs);
        } catch (RuntimeException e) {
            // Only a refused swap releases the inputs; on any other failure the mint may have
            // taken them, so they stay claimed until the hold lapses.
            if (SwapOutcome.of(e) == SwapOutcome.REFUSED) {
                proofs.releaseProofs(swapReservation);
            }
            throw e;
        }
        // The inputs are already marked spent by swap; this only drops their claim.
        proofs.releaseProofs(swapReservation);
        Set<String> sendSignatures = new HashSet<>();
        // amounts lists the send split first, so the first send.size() outputs are the send proofs
        // and the rest the change; they are matched to stored rows by C value to get their ids.
        made.subList(0, send.size()).forEach(proof -> sendSignatures.add(proof.cHex()));
        List<ProofRecord> stored = proofs.listProofs(unit, mintUrl);
        List<ProofRecord> toSend = stored.stream().filter(proof -> sendSignatures.contains(proof.cHex())).toList();
        Set<String> changeSignatures = new HashSet<>();
        made.subList(send.size(), made.size()).forEach(proof -> changeSignatures.add(proof.cHex()));
        List<ProofRecord> change = stored.stream().filter(proof -> changeSignatures.contains(proof.cHex())).toList();
        // Only the send proofs are claimed; the change stays spendable in the wallet.
        claim(toSend, reservationId);
        log.info("h2_wallet swapped_to_exact mint={} unit={} inputs={} send={} change={}",
                mintUrl, unit, inputs.size(), amount, total - fee - amount);
        return new Spend(reservationId, toSend, change);
    }

    private static Optional<Selection> selectExact(List<ProofRecord> available, long target) {
        // A greedy pick first, with the dynamic-programming search as fallback when it finds no
        // exact subset.
        Optional<Selection> exact = ProofSelector.selectExact(available, target);
        return exact.isPresent() ? exact : ProofSelector.selectExactDP(available, target);
    }

    private void claim(List<ProofRecord> chosen, String reservationId) {
        // claimProofs reports how many rows it actually claimed; each claim lapses after
        // SEND_HOLD.
        int claimed = proofs.claimProofs(chosen.stream().map(ProofRecord::id).toList(), reservationId, SEND_HOLD);
        // A partial claim is undone by releasing everything under this reservation id, then the
        // spend fails.
        if (claimed != chosen.size()) {
            proofs.releaseProofs(reservationId);
            throw new IllegalStateException("proofs to spend were claimed by a concurrent request: claimed "
                    + claimed + " of " + chosen.size());
        }
    }

    private List<ProofRecord> spendable(String mintUrl, String unit, boolean excludeVouchers) {
        // Vouchers are dropped only when excludeVouchers is set; otherwise every listed proof is a
        // candidate.
        return proofs.listProofs(unit, mintUrl).stream()
                .filter(proof -> !excludeVouchers || !WalletAggregate.isVoucherProof(proof))
                .toList();
    }

    private static long spendableTotal(List<ProofRecord> available) {
        return available.stream().mapToLong(ProofRecord::amount).sum();
    }

    /** Merges the smallest proofs while a spend of the amount would need too many inputs. */
    private final class SpendCompaction implements InputCompaction {
        @Override
        public int maxInputs() {
            return limits.maxInputsPerSwap();
        }

        @Override
        public void compactFor(String mintUrl, String unit, long amount, InputFees fees) {
            // A compactor is built per call, bound to this mint, unit, amount and fee table.
            new SpendCompactor<ProofRecord>(maxInputs(), new SpendCompactor.Wallet<>() {
                @Override
                public int proofsNeededForSpend() {
                    // Counts how many proofs, largest first and vouchers excluded, reach the
                    // amount, ignoring fees. Held 8, 4, 2, 1 for amount 11: 8 then 4, so 2.
                    List<ProofRecord> held = new ArrayList<>(spendable(mintUrl, unit, true));
                    held.sort(Comparator.comparingInt(ProofRecord::amount).reversed());
                    long total = 0;
                    int needed = 0;
                    for (ProofRecord proof : held) {
                        if (total >= amount) {
                            break;
                        }
                        total += proof.amount();
                        needed++;
                    }
                    return needed;
                }

                @Override
                public List<ProofRecord> smallestSpendable(int maxCount) {
                    List<ProofRecord> held = new ArrayList<>(spendable(mintUrl, unit, true));
                    held.sort(Comparator.comparingInt(ProofRecord::amount));
                    // The smallest non-voucher proofs first, skipping those that SwapFees does not
                    // consider worth swapping, and at most maxCount of them.
                    return held.stream().filter(new SwapFees(fees)::isWorthSwapping).limit(maxCount).toList();
                }

                @Override
                public void merge(List<ProofRecord> chunk) {
                    // Each chunk is merged through the same ChunkMerger that consolidate uses.
                    merger.merge(mintUrl, unit, chunk);
                }
            }).compactUntilSpendable();
        }
    }

    // === swaps ==============================================================

    private interface SecretSource {
        String next();
    }

    /** Swaps held proofs for outputs handed to the caller; the inputs are marked spent. */
    private List<ProofRecord> swapToCaller(List<ProofRecord> inputs, String mintUrl, String unit, SecretSource secrets) {
        try (SpendLock.Held ignored = spendLock.hold()) {
            // The input fee comes off the outputs' value; if it swallows the whole value the call
            // fails before any output is built.
            long fee = new SwapFees(inputFees(mintUrl)).forProofs(inputs);
            long value = inputs.stream().mapToLong(ProofRecord::amount).sum() - fee;
            if (value <= 0) {
                throw new IllegalStateException("the proofs are worth no more than the mint's input fee (" + fee + ")");
            }
            String keysetId = activeKeysetId(mintUrl, unit);
            List<Integer> amounts = split(mintUrl, keysetId, value);
            List<String> secretStrings = new ArrayList<>();
            // One secret is drawn per output amount, in order, so secrets and amounts stay paired
            // by index.
            for (int i = 0; i < amounts.size(); i++) {
                secretStrings.add(secrets.next());
            }
            // Destination CALLER: swap returns these proofs without storing them but still marks
            // the inputs spent.
            Outputs outputs = Outputs.of(this, keysetId, amounts, secretStrings, PendingOutput.Destination.CALLER);
            List<NewProof> made = swap(mintUrl, unit, swapInputs(inputs),
                    inputs.stream().map(ProofRecord::id).toList(), outputs);
            // Id 0 marks these records as having no stored row.
            return made.stream()
                    .map(proof -> new ProofRecord(0L, mintUrl, unit, proof.amount(), proof.cHex(), proof.secret(),
                            proof.keysetId(), proof.blindingFactor(), proof.dleqE(), proof.dleqS()))
                    .toList();
        }
    }

    /**
     * Sends one swap (NUT-03) through {@link OutputRecovery}: the outputs are journaled before
     * the mint is asked, and the wallet's outputs are stored with the inputs marked spent in one
     * transaction once the signatures are unblinded.
     *
     * @return every output's proof, in output order
     */
    private List<NewProof> swap(String mintUrl, String unit, List<Proof<?>> inputs, List<Long> inputIds, Outputs outputs) {
        // The outputs are journaled before the mint is called, so they can be recovered if the
        // answer is lost.
        PendingOutputBatch batch = recovery.open(mintUrl, unit, PendingOutputBatch.Operation.SWAP,
                inputIds, outputs.pending());
        @SuppressWarnings({"unchecked", "rawtypes"})
        PostSwapRequest<?> request = new PostSwapRequest(inputs, outputs.messages());
        // The mint call runs through recovery.send, which ties the request to the open batch.
        List<BlindSignature> signatures = recovery.send(batch, () -> mintApi.swap(mintUrl, request).getBlindSignatures());
        // A missing or short answer fails here, before any proof is stored or input marked spent.
        if (signatures == null || signatures.size() != outputs.size()) {
            throw new IllegalStateException("the mint answered the swap with "
                    + (signatures == null ? 0 : signatures.size()) + " signatures for " + outputs.size() + " outputs");
        }
        Map<Integer, byte[]> keys = keysetKeys(mintUrl, outputs.keysetId());
        List<NewProof> made = new ArrayList<>();
        for (int i = 0; i < signatures.size(); i++) {
            int amount = outputs.amounts().get(i);
            // Each signature must carry its output's amount; otherwise the proof would be stored
            // under a key for the wrong amount.
            if (signatures.get(i).getAmount() != amount) {
                throw new IllegalStateException("the mint signed amount " + signatures.get(i).getAmount()
                        + " for an output of " + amount);
            }
            made.add(outputs.unblind(this, i, signatures.get(i), keys.get(amount), amount));
        }
        // Only WALLET outputs are persisted; the inputs are marked spent in both cases.
        List<NewProof> toWallet = outputs.destination() == PendingOutput.Destination.WALLET ? made : List.of();
        recovery.storeAndClose(batch.batchId(), () -> {
            proofs.persistProofs(mintUrl, unit, toWallet);
            proofs.markProofIdsAsSpent(inputIds);
        });
        return made;
    }

    /** Blinded outputs of one keyset with the secrets and blinding factors they were made from. */
    private record Outputs(String keysetId, List<Integer> amounts, List<String> secrets, List<byte[]> blindingFactors,
                           List<BlindedMessage> messages, PendingOutput.Destination destination) {

        /**
         * Fresh random secrets, one per amount, then blinded through of.
         */
        static Outputs random(H2WalletService wallet, String keysetId, List<Integer> amounts,
                              PendingOutput.Destination destination) {
            List<String> secrets = new ArrayList<>();
            for (int i = 0; i < amounts.size(); i++) {
                secrets.add(RandomStringSecret.create().toString());
            }
            return of(wallet, keysetId, amounts, secrets, destination);
        }

        static Outputs of(H2WalletService wallet, String keysetId, List<Integer> amounts, List<String> secrets,
                          PendingOutput.Destination destination) {
            List<byte[]> factors = new ArrayList<>();
            List<BlindedMessage> messages = new ArrayList<>();
            for (int i = 0; i < amounts.size(); i++) {
                // blindMessage returns the blinded point at index 0 and its blinding factor at
                // index 1; the factor is kept for unblinding.
                byte[][] blinded = wallet.crypto.blindMessage(secrets.get(i).getBytes(StandardCharsets.UTF_8));
                factors.add(blinded[1]);
                messages.add(BlindedMessage.builder()
                        .amount(amounts.get(i))
                        .keySetId(KeysetId.fromString(keysetId))
                        .blindedMessage(PublicKey.fromBytes(blinded[0]))
                        .build());
            }
            return new Outputs(keysetId, amounts, secrets, factors, messages, destination);
        }

        int size() {
            return messages.size();
        }

        /**
         * One journal entry per output, carrying the secret and blinding factor needed to rebuild
         * its proof later.
         */
        List<PendingOutput> pending() {
            List<PendingOutput> pending = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                pending.add(OutputRecovery.output(messages.get(i), secrets.get(i), blindingFactors.get(i), destination));
            }
            return pending;
        }

        NewProof unblind(H2WalletService wallet, int index, BlindSignature signature, byte[] key, int amount) {
            // A missing key for the amount fails instead of unblinding with a null key.
            if (key == null) {
                throw new IllegalStateException("Missing mint pubkey for amount " + amount);
            }
            byte[] unblinded = wallet.crypto.unblindSignature(
                    signature.getBlindedSignature().getBytes(), blindingFactors.get(index), key);
            // DLEQ parts are stored only when the mint supplied them; otherwise both stay null.
            byte[] dleqE = signature.hasDLEQProof() ? Hex.decode(signature.getDleq().getE()) : null;
            byte[] dleqS = signature.hasDLEQProof() ? Hex.decode(signature.getDleq().getS()) : null;
            return new NewProof(amount, Hex.toHexString(unblinded),
                    secrets.get(index).getBytes(StandardCharsets.UTF_8), keysetId,
                    blindingFactors.get(index), dleqE, dleqS);
        }
    }

    /** A NUT-10 well-known secret {@code [kind, {"nonce", "data"}]} with a fresh nonce. */
    private static String nut10(String kind, String data) {
        // A fresh 32-byte nonce, written as hex, makes two secrets with the same data differ.
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        // LinkedHashMap keeps nonce before data in the written JSON, giving
        // ["P2PK",{"nonce":"…","data":"…"}].
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nonce", Hex.toHexString(nonce));
        body.put("data", data);
        try {
            return JSON.writeValueAsString(List.of(kind, body));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("secret could not be written", e);
        }
    }

    private List<Integer> split(String mintUrl, String keysetId, long amount) {
        // The keyset's published amounts are the denominations; the keys come from the cache or
        // the mint.
        return splitting.split(amount, keysetKeys(mintUrl, keysetId).keySet());
    }

    private static Proof<?> wireProof(int amount, String keysetId, byte[] secret, String cHex) {
        // The stored secret bytes are wrapped as a StringSecret and C is parsed from its hex; no
        // further fields are set.
        return new Proof<>(amount, keysetId, new StringSecret(secret), Signature.fromString(cHex), null, null);
    }

    private List<Proof<?>> swapInputs(List<ProofRecord> inputs) {
        return inputs.stream()
                .<Proof<?>>map(proof -> wireProof(proof.amount(), proof.keysetId(), proof.secret(), proof.cHex()))
                .toList();
    }

    // === mint data ==========================================================

    private GetActiveKeySetsResponse keysets(String mintUrl) {
        // The first call per mint URL fetches from the mint; later calls read the cache.
        return keysetsByMint.computeIfAbsent(mintUrl, mintApi::activeKeysets);
    }

    private String activeKeysetId(String mintUrl, String unit) {
        // The first keyset flagged active whose unit matches, ignoring case; none throws naming
        // the unit and mint.
        return keysets(mintUrl).getActiveKeySets().stream()
                .filter(keyset -> unit.equalsIgnoreCase(keyset.getUnit()) && keyset.isActive())
                .map(ActiveKeySet::getId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No active keyset for unit " + unit + " at " + mintUrl));
    }

    private InputFees inputFees(String mintUrl) {
        GetActiveKeySetsResponse response = keysets(mintUrl);
        // Without keysets no fee can be priced, so spends and imports stop here.
        if (response.getActiveKeySets() == null || response.getActiveKeySets().isEmpty()) {
            throw new IllegalStateException("the mint at " + mintUrl + " publishes no keysets, so input fees are unknown");
        }
        return InputFees.of(response.getActiveKeySets());
    }

    private Map<Integer, byte[]> keysetKeys(String mintUrl, String keysetId) {
        // Mint URL and keyset id together form the key, so equal keyset ids at two mints do not
        // collide.
        return keysByKeyset.computeIfAbsent(mintUrl + "|" + keysetId, key -> {
            KeySet keyset = mintApi.keyset(mintUrl, keysetId).getKeySets().stream()
                    .filter(candidate -> keysetId.equals(candidate.getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Keyset not found: " + keysetId));
            Map<Integer, byte[]> keys = new HashMap<>();
            // Amounts are narrowed to int, matching the int amounts used for outputs and proofs.
            keyset.getKeys().getValues().forEach((amount, pub) -> keys.put(amount.intValue(), pub.toBytes()));
            return keys;
        });
    }

    /** The mint's NUT-07 state of each proof, by proof id. */
    private Map<Long, String> mintStates(String mintUrl, List<ProofRecord> inputs) {
        // Each proof's Y is the hash-to-curve point of its secret, in the same order as inputs.
        List<HashToCurveSecret> ys = inputs.stream()
                .map(proof -> new HashToCurveSecret(new StringSecret(proof.secret())))
                .toList();
        PostCheckStateResponse response = mintApi.check(mintUrl, new PostCheckStateRequest(ys));
        Map<String, Long> idByY = new HashMap<>();
        for (int i = 0; i < inputs.size(); i++) {
            // Ys are mapped back to proof ids; the mint's Y values are lowercased before lookup.
            idByY.put(ys.get(i).toString(), inputs.get(i).id());
        }
        Map<Long, String> states = new HashMap<>();
        if (response != null && response.getStates() != null) {
            for (PostCheckStateResponse.ProofState state : response.getStates()) {
                // States with no Y, or with a Y not sent, are skipped.
                Long id = state.getY() == null ? null : idByY.get(state.getY().toLowerCase());
                if (id != null) {
                    states.put(id, state.getState());
                }
            }
        }
        return states;
    }

    /** The slice of this wallet the chunk merger works on. */
    private final class MergeWallet implements ChunkMerger.Wallet {
        /**
         * Each method hands the merger the service's own cached keysets, fees, keys, input
         * conversion and state check.
         */
        @Override
        public String activeKeysetId(String mintUrl, String unit) {
            return H2WalletService.this.activeKeysetId(mintUrl, unit);
        }

        @Override
        public InputFees inputFees(String mintUrl) {
            return H2WalletService.this.inputFees(mintUrl);
        }

        @Override
        public Map<Integer, byte[]> keysetKeys(String mintUrl, String keysetId) {
            return H2WalletService.this.keysetKeys(mintUrl, keysetId);
        }

        @Override
        public List<Proof<?>> swapInputs(List<ProofRecord> inputs) {
            return H2WalletService.this.swapInputs(inputs);
        }

        @Override
        public Map<Long, String> mintStates(String mintUrl, List<ProofRecord> inputs) {
            return H2WalletService.this.mintStates(mintUrl, inputs);
        }

        @Override
        public void merged(String mintUrl, String unit, List<ProofRecord> inputs, List<NewProof> outputs) {
            // Merged proofs are already stored by the merger; here they are only logged.
            log.debug("h2_wallet merged mint={} unit={} inputs={} outputs={}", mintUrl, unit, inputs.size(), outputs.size());
        }
    }

    // === database helpers ===================================================

    @FunctionalInterface
    private interface Binder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rows) throws SQLException;
    }

    /**
     * Opens a pooled connection per call and runs the reader once per row; SQL errors become
     * WalletStorageException.
     */
    private void query(String sql, Binder binder, RowReader reader) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    reader.read(rows);
                }
            }
            // Commits only when the pool hands out connections without auto-commit.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new WalletStorageException("Wallet query failed: " + e.getMessage(), e);
        }
    }

    /**
     * Runs one statement with a single string parameter on the current pool, committing when
     * auto-commit is off.
     */
    private void execute(String sql, String value) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.execute();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new WalletStorageException("Wallet update failed: " + e.getMessage(), e);
        }
    }

    /**
     * C values among {@code incoming} that the wallet already holds; its own spent proofs do not
     * count (a token it sent can be taken back), except vouchers, which are stored as they are.
     */
    private Set<String> storedSignatures(List<NewProof> incoming) {
        Set<String> stored = new HashSet<>();
        for (NewProof proof : incoming) {
            // One query per incoming proof; the second parameter makes spent rows match too when
            // the proof is a voucher.
            query("SELECT c_hex FROM proofs WHERE c_hex = ? AND (spent = FALSE OR ?)", statement -> {
                        statement.setString(1, proof.cHex());
                        statement.setBoolean(2, WalletAggregate.isVoucherProof(proof));
                    }, rows -> stored.add(rows.getString(1)));
        }
        return stored;
    }

    private static String passphraseFromEnvironment() {
        // A non-empty environment variable wins; an empty or missing one falls back to the system
        // property, which may be null.
        String passphrase = System.getenv("WALLET_PASSPHRASE");
        return passphrase == null || passphrase.isEmpty() ? System.getProperty("wallet.passphrase") : passphrase;
    }
}
