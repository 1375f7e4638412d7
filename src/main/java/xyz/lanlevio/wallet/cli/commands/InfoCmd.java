/*
 * Prints a mint's /v1/info, either from a live request through CashuWalletMintApi or, with
 * --cached, from the JSON held by MintInfoCache as parsed by MintApiMapper. The mint URL comes
 * from --mint or the saved config default. Output is a hand-built JSON object when the parent's
 * JSON flag is set, and labelled lines otherwise.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import xyz.lanlevio.wallet.cli.WalletMain;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiMapper;
import xyz.lanlevio.wallet.core.api.MintInfoCache;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;

@Command(name = "info", description = "Fetch mint /v1/info")
public class InfoCmd extends WalletServiceCommand<BalanceService> {

    @ParentCommand
    WalletMain parent;

    @Option(names = "--mint", description = "Mint base URL")
    String mint;

    @Option(names = "--refresh-cache", description = "Fetch fresh /v1/info and update local cache")
    boolean refreshCache;

    @Option(names = "--cached", description = "Print cached /v1/info without network (if available)")
    boolean cached;

    public InfoCmd(BalanceService service) {
        super(service);
    }

    @Override
    public void run() {
        MintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
        String mintUrl = mint != null ? mint : WalletConfig.load().defaultMintUrl();
        try {
            // The cache is only read when --cached is set and --refresh-cache is not; passing both
            // takes the live path.
            if (cached && !refreshCache) {
                String cachedJson = MintInfoCache.load(mintUrl);
                if (cachedJson == null) {
                    // This exception is raised inside the try, so the catch below turns it into a
                    // stderr message and run returns normally.
                    throw new ExecutionException(new CommandLine(this), "No cached /v1/info present. Cache is empty for this mint URL. Suggestion: Run without --cached to fetch live info, or use --refresh-cache to update the cache.");
                }
                MintApiMapper mapper = new MintApiMapper();
                MintApi.MintInfo info = mapper.parseMintInfo(mintUrl, cachedJson);
                printInfo(info);
                return;
            }
            // Network or parse errors from the live fetch are likewise reported on stderr rather
            // than thrown.
            MintApi.MintInfo info = api.info(mintUrl);
            printInfo(info);
        } catch (Exception e) {
            System.err.println("Error fetching mint info: " + e.getMessage());
        }
    }

    /**
     * In JSON mode all three lists are joined without checks; for example, units [sat, usd] become
     * ["sat","usd"]. Text mode always prints units but skips method lines that are null or empty.
     */
    private void printInfo(MintApi.MintInfo info) {
        if (parent != null && parent.jsonOutput) {
            System.out.println("{\"mint\":\"" + info.url() +
                    "\",\"units\":[\"" + String.join("\",\"", info.units()) + "\"]" +
                    ",\"mintMethods\":[\"" + String.join("\",\"", info.mintMethods()) + "\"]" +
                    ",\"meltMethods\":[\"" + String.join("\",\"", info.meltMethods()) + "\"]}");
        } else {
            System.out.println("Mint: " + info.url());
            System.out.println("Units: " + String.join(", ", info.units()));
            if (info.mintMethods() != null && !info.mintMethods().isEmpty()) {
                System.out.println("Mint methods: " + String.join(", ", info.mintMethods()));
            }
            if (info.meltMethods() != null && !info.meltMethods().isEmpty()) {
                System.out.println("Melt methods: " + String.join(", ", info.meltMethods()));
            }
        }
    }
}
