/*
 * Implements the file-backed balance service. init records the config, creates the storage
 * directories, asks the mint for its supported units, writes the config file and then creates the
 * balance file if it is absent. balance reads the per-unit totals and fills in a zero default when
 * none exist.
 */
package xyz.lanlevio.wallet.storage.file;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.Balance;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;

@Slf4j
public class FileWalletService implements BalanceService {

    /**
     * Stays null until init runs, so a call to balance before init falls back to the sat unit.
     */
    private WalletConfig config;
    private final MintApi mintApi;
    private final ConfigFileRepository configRepository = new ConfigFileRepository();
    private final BalanceFileRepository balanceRepository = new BalanceFileRepository();

    public FileWalletService() {
        this(new CashuWalletMintApi(RestTemplateFactory.create()));
    }

    public FileWalletService(MintApi mintApi) {
        this.mintApi = mintApi;
    }

    @Override
    public void init(WalletConfig config) {
        this.config = config;
        StoragePaths.ensureDirs();
        log.info("Initializing wallet with mint {} and default unit {}", config.defaultMintUrl(), config.defaultUnit());
        // The mint is queried before anything is written, so an unreachable mint aborts init
        // without touching the config or balance files, and its unit list decides the initial
        // balance unit.
        List<String> units = validateMint(config.defaultMintUrl());
        configRepository.save(config);
        balanceRepository.createFileIfMissing(config.defaultUnit(), units);
    }

    @Override
    public Balance balance() {
        Map<String, Long> totals = balanceRepository.loadTotals();
        applyDefaults(totals);
        log.info("Loaded balances {}", totals);
        return new Balance(totals);
    }

    private void applyDefaults(Map<String, Long> totals) {
        if (!totals.isEmpty()) {
            return;
        }
        // Only an empty map is filled: with no config or no default unit this gives {sat=0},
        // otherwise e.g. {usd=0}.
        String unit = config != null && config.defaultUnit() != null ? config.defaultUnit() : "sat";
        totals.put(unit, 0L);
    }

    private List<String> validateMint(String mintUrl) {
        try {
            MintApi.MintInfo info = mintApi.info(mintUrl);
            log.debug("Mint reported units {}", info.units());
            return info.units();
        } catch (MintApiException e) {
            throw new RuntimeException("Failed to validate mint " + mintUrl, e);
        }
    }
}
