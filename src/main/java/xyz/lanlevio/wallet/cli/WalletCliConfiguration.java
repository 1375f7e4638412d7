/*
 * Builds the Picocli command tree for the wallet and acts as its command factory. commandLine()
 * creates the root command with this object as the factory, and Picocli then calls create() for
 * each command class; create() picks the first matching constructor signature from an ordered list
 * and injects services built on demand. Most services are cached in fields, so commands built here
 * share one send/receive service, application service, DM service, voucher service and mint
 * client. Domain event subscribers registered before the publisher exists are queued and attached
 * when it is first built. close() shuts down the wallet services and compares them by identity so
 * a shared instance is closed once.
 */
package xyz.lanlevio.wallet.cli;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import picocli.CommandLine;

import xyz.lanlevio.wallet.cli.events.CliLoggingSubscriber;
import xyz.lanlevio.wallet.cli.nostr.NostrTransferPublisher;
import xyz.lanlevio.wallet.cli.recovery.WalletRecoveryServiceFactory;
import xyz.lanlevio.wallet.core.BalanceService;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.MeltService;
import xyz.lanlevio.wallet.core.MintingService;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.VoucherBackupServiceImpl;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.VoucherServiceImpl;
import xyz.lanlevio.wallet.core.WalletServices;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.application.ReceiveUseCase;
import xyz.lanlevio.wallet.core.application.SendUseCase;
import xyz.lanlevio.wallet.core.application.WalletApplicationService;
import xyz.lanlevio.wallet.core.domain.events.DomainEventPublisher;
import xyz.lanlevio.wallet.core.domain.events.DomainEventSubscriber;
import xyz.lanlevio.wallet.core.domain.events.SynchronousDomainEventPublisher;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.DmServiceNip04;
import xyz.lanlevio.wallet.core.nostr.dm.DmServiceNip44;
import xyz.lanlevio.wallet.core.nostr.dm.GatewayDmAdapter;
import xyz.lanlevio.wallet.core.nostr.ports.TransferPublisher;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;
import xyz.lanlevio.wallet.infra.nip04.DmCryptoNip04;
import xyz.lanlevio.wallet.infra.nip42.CanonicalNip42AuthProvider;
import xyz.lanlevio.wallet.infra.nip44.DmCryptoNip44;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/**
 * Centralizes Picocli wiring so the CLI can be configured and reused consistently across
 * call sites. The configuration wires wallet commands to application-layer services that
 * handle token encoding/decoding, Nostr transport, and business logic.
 *
 * <p>Holds a shared {@link BalanceService} implementation. If the service also implements
 * {@link SendService} and/or {@link ReceiveService}, those views are resolved once and
 * reused to avoid repeated storage initialization.</p>
 */
public class WalletCliConfiguration implements CommandLine.IFactory {
    /**
     * Wallet service passed in. It is the first choice for each role; when it lacks the needed
     * interface, a separate H2-backed service is created instead.
     */
    private final BalanceService service;
    private final NostrGatewayService nostrGateway;
    private final TokenCodec tokenCodec;
    /**
     * Picocli's reflective factory, used for any class whose constructors match none of the
     * signatures tested in create().
     */
    private final CommandLine.IFactory defaultFactory = CommandLine.defaultFactory();
    /**
     * Cached send role, either service itself or an H2-backed fallback. It is kept as
     * BalanceService and cast to SendService at each use.
     */
    private BalanceService sendServiceInstance;
    /**
     * Cached receive role. It may be the same object as service or sendServiceInstance, which
     * close() checks by identity.
     */
    private BalanceService receiveServiceInstance;
    private WalletApplicationService applicationService;
    private TransferPublisher transferPublisher;
    private DomainEventPublisher domainEventPublisher;
    /**
     * Subscribers queued while domainEventPublisher is still null. The copy-on-write list lets
     * ensureDomainEventPublisher iterate a stable snapshot.
     */
    private final List<DomainEventSubscriber> deferredSubscribers = new CopyOnWriteArrayList<>();
    private DmService dmService;
    private WalletRecoveryServiceFactory recoveryServiceFactory;
    private VoucherService voucherService;
    private MintApi mintApi;

    /**
     * Delegates with a V4 token codec as the default.
     */
    public WalletCliConfiguration(BalanceService service, NostrGatewayService nostrGateway) {
        this(service, nostrGateway, new TokenV4Codec());
    }

    public WalletCliConfiguration(BalanceService service, NostrGatewayService nostrGateway, TokenCodec tokenCodec) {
        // All three dependencies are required; a null one throws NullPointerException naming the
        // argument.
        this.service = Objects.requireNonNull(service, "service");
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
    }

    /**
     * Production wiring: the default wallet service from WalletServices plus a Nostr gateway whose
     * relay clients authenticate with NIP-42.
     */
    public static WalletCliConfiguration fromDefaults() {
        BalanceService svc = WalletServices.createDefault();

        // Create Nostr gateway with NIP-42 auth support using canonical provider
        CanonicalNip42AuthProvider authProvider = new CanonicalNip42AuthProvider();
        // The auth provider is handed to the relay client factory, so every relay connection the
        // gateway opens can answer auth challenges.
        NostrJavaRelayClientFactory factory = new NostrJavaRelayClientFactory(authProvider);
        NostrGatewayService gateway = NostrGatewayService.createDefaultWithFactory(factory);

        return new WalletCliConfiguration(svc, gateway);
    }

    public CommandLine commandLine() {
        // The root command receives the base service directly, while Picocli creates its
        // subcommands through this factory, the second argument.
        CommandLine cmd = new CommandLine(new WalletMain(service), this);
        // Every command answers --help (and -V), not only those that declare the mixin themselves.
        cmd.getSubcommands().values().forEach(sub -> sub.getCommandSpec().mixinStandardHelpOptions(true));

        // Global exception handler for unhandled CLI failures
        cmd.setExecutionExceptionHandler((ex, commandLine, parseResult) -> {
            // Only the exception message is printed, not the stack trace; an exception without a
            // message prints "Error: null".
            commandLine.getErr().println("Error: " + ex.getMessage());
            return 2; // failure exit code
        });

        // Parameter/usage error handler with suggestions
        cmd.setParameterExceptionHandler((ex, args) -> {
            CommandLine cmdLine = ex.getCommandLine();
            cmdLine.getErr().println("Error: " + ex.getMessage());
            // printSuggestions returns false when the error is not an unmatched argument or has no
            // close match, and then the full usage is printed instead.
            if (!CommandLine.UnmatchedArgumentException.printSuggestions(ex, cmdLine.getErr())) {
                cmdLine.usage(cmdLine.getErr());
            }
            // Both handlers return exit code 2, so execution failures and usage errors end with
            // the same code.
            return 2; // failure exit code
        });

        return cmd;
    }

    /**
     * Signatures are tested in a fixed order, and the first match wins. For example, a class
     * declaring both (ReceiveUseCase, boolean, MintApi, TokenCodec) and (ReceiveUseCase, boolean)
     * gets the four-argument constructor because it is tested first. getDeclaredConstructor
     * matches exact parameter types only, so a constructor taking WalletApplicationService does
     * not match the SendUseCase check. Only NoSuchMethodException falls back; other reflection
     * failures propagate to Picocli.
     */
    @Override
    public <K> K create(Class<K> targetClass) throws Exception {
        try {
            // The boolean tells the command whether the resolved send or receive service is
            // H2-backed.
            if (hasConstructor(targetClass, SendUseCase.class, boolean.class)) {
                // Building the application service resolves both the send and receive roles, and
                // it throws IllegalStateException if either role lacks its interface.
                WalletApplicationService app = ensureApplicationService();
                return targetClass
                        .getDeclaredConstructor(SendUseCase.class, boolean.class)
                        .newInstance(app, requiresH2Backend());
            }
            if (hasConstructor(targetClass, ReceiveUseCase.class, boolean.class, MintApi.class, TokenCodec.class)) {
                WalletApplicationService app = ensureApplicationService();
                return targetClass
                        .getDeclaredConstructor(ReceiveUseCase.class, boolean.class, MintApi.class, TokenCodec.class)
                        .newInstance(app, requiresH2Backend(), ensureMintApi(), tokenCodec);
            }
            if (hasConstructor(targetClass, ReceiveUseCase.class, boolean.class)) {
                WalletApplicationService app = ensureApplicationService();
                return targetClass
                        .getDeclaredConstructor(ReceiveUseCase.class, boolean.class)
                        .newInstance(app, requiresH2Backend());
            }
            // Commands requiring MintApi + TokenCodec constructor
            if (hasConstructor(targetClass, MintApi.class, TokenCodec.class)) {
                // This branch builds no application service; such commands get only the shared
                // mint client and codec.
                return targetClass
                        .getDeclaredConstructor(MintApi.class, TokenCodec.class)
                        .newInstance(ensureMintApi(), tokenCodec);
            }
            if (hasConstructor(targetClass, SendUseCase.class)) {
                return targetClass
                        .getDeclaredConstructor(SendUseCase.class)
                        .newInstance(ensureApplicationService());
            }
            if (hasConstructor(targetClass, ReceiveUseCase.class)) {
                return targetClass
                        .getDeclaredConstructor(ReceiveUseCase.class)
                        .newInstance(ensureApplicationService());
            }
            if (hasConstructor(targetClass, DmService.class)) {
                return targetClass
                        .getDeclaredConstructor(DmService.class)
                        .newInstance(ensureDmService());
            }
            // Three-argument service signatures come before the two- and one-argument ones, so a
            // command declaring several gets the richest.
            if (hasConstructor(targetClass, ReceiveService.class, NostrGatewayService.class, TokenCodec.class)) {
                BalanceService svc = ensureReceiveService();
                return targetClass
                        .getDeclaredConstructor(ReceiveService.class, NostrGatewayService.class, TokenCodec.class)
                        .newInstance((ReceiveService) svc, nostrGateway, tokenCodec);
            }
            if (hasConstructor(targetClass, SendService.class, NostrGatewayService.class, TokenCodec.class)) {
                BalanceService svc = ensureSendService();
                return targetClass
                        .getDeclaredConstructor(SendService.class, NostrGatewayService.class, TokenCodec.class)
                        .newInstance((SendService) svc, nostrGateway, tokenCodec);
            }
            if (hasConstructor(targetClass, SendService.class, TokenCodec.class)) {
                BalanceService svc = ensureSendService();
                return targetClass
                        .getDeclaredConstructor(SendService.class, TokenCodec.class)
                        .newInstance((SendService) svc, tokenCodec);
            }
            if (hasConstructor(targetClass, ReceiveService.class, NostrGatewayService.class)) {
                BalanceService svc = ensureReceiveService();
                return targetClass
                        .getDeclaredConstructor(ReceiveService.class, NostrGatewayService.class)
                        .newInstance((ReceiveService) svc, nostrGateway);
            }
            if (hasConstructor(targetClass, SendService.class, NostrGatewayService.class)) {
                BalanceService svc = ensureSendService();
                return targetClass
                        .getDeclaredConstructor(SendService.class, NostrGatewayService.class)
                        .newInstance((SendService) svc, nostrGateway);
            }
            if (hasConstructor(targetClass, SendService.class)) {
                BalanceService svc = ensureSendService();
                return targetClass
                        .getDeclaredConstructor(SendService.class)
                        .newInstance((SendService) svc);
            }
            if (hasConstructor(targetClass, ReceiveService.class)) {
                BalanceService svc = ensureReceiveService();
                return targetClass
                        .getDeclaredConstructor(ReceiveService.class)
                        .newInstance((ReceiveService) svc);
            }
            if (hasConstructor(targetClass, MintingService.class)) {
                // This fallback is not stored in a field, so each such command creation builds a
                // new H2-backed service.
                BalanceService svc = (service instanceof MintingService) ? service : WalletServices.createDefault(Map.of("WALLET_STORAGE", "h2"));
                return targetClass
                        .getDeclaredConstructor(MintingService.class)
                        .newInstance((MintingService) svc);
            }
            if (hasConstructor(targetClass, MeltService.class)) {
                BalanceService svc = (service instanceof MeltService) ? service : WalletServices.createDefault(Map.of("WALLET_STORAGE", "h2"));
                return targetClass
                        .getDeclaredConstructor(MeltService.class)
                        .newInstance((MeltService) svc);
            }
            // The voucher service is built once. Building it also builds the DM service and
            // resolves the send role.
            if (hasConstructor(targetClass, VoucherService.class)) {
                // Provide VoucherService instance
                return targetClass
                        .getDeclaredConstructor(VoucherService.class)
                        .newInstance(ensureVoucherService());
            }
            // Plain balance commands get the original service, with no H2 fallback.
            if (hasConstructor(targetClass, BalanceService.class)) {
                return targetClass
                        .getDeclaredConstructor(BalanceService.class)
                        .newInstance(service);
            }
            if (hasConstructor(targetClass, NostrGatewayService.class)) {
                return targetClass
                        .getDeclaredConstructor(NostrGatewayService.class)
                        .newInstance(nostrGateway);
            }
            // Commands taking (WalletRecoveryServiceFactory, BalanceService)
            if (hasConstructor(targetClass, WalletRecoveryServiceFactory.class, BalanceService.class)) {
                // The recovery factory is created once and reused; the base service is passed
                // alongside it unchanged.
                return targetClass
                        .getDeclaredConstructor(WalletRecoveryServiceFactory.class, BalanceService.class)
                        .newInstance(ensureRecoveryServiceFactory(), service);
            }
        } catch (NoSuchMethodException ignore) {
            // fall back to default factory when the specific constructor is absent
        }
        // Reached when no listed signature matched or a lookup threw NoSuchMethodException;
        // Picocli's default factory then instantiates the class itself.
        return defaultFactory.create(targetClass);
    }

    /**
     * Resolves the send role once. For example, if service is a file-backed BalanceService without
     * SendService, the first call creates an H2 service from
     * WalletServices.createDefault(Map.of("WALLET_STORAGE", "h2")), and every later call returns
     * that same object.
     */
    private BalanceService ensureSendService() {
        if (sendServiceInstance != null) {
            return sendServiceInstance;
        }
        if (service instanceof SendService) {
            sendServiceInstance = service;
        } else {
            // Ensure a persistent backend is used so the balance survives across command invocations
            sendServiceInstance = WalletServices.createDefault(Map.of("WALLET_STORAGE", "h2"));
        }
        return sendServiceInstance;
    }

    /**
     * Prefers service, then the send instance. When the H2 fallback implements both roles, one
     * object serves both and only one extra backend is opened.
     */
    private BalanceService ensureReceiveService() {
        if (receiveServiceInstance != null) {
            return receiveServiceInstance;
        }
        if (service instanceof ReceiveService) {
            receiveServiceInstance = service;
            return receiveServiceInstance;
        }
        // Calling this may create the H2 send fallback as a side effect, even for a command that
        // only receives.
        BalanceService candidate = ensureSendService();
        if (candidate instanceof ReceiveService) {
            receiveServiceInstance = candidate;
        } else {
            // Ensure receive operates on a persistent backend
            receiveServiceInstance = WalletServices.createDefault(Map.of("WALLET_STORAGE", "h2"));
        }
        return receiveServiceInstance;
    }

    /**
     * Lazily creates the wallet application service that orchestrates send/receive operations.
     * The application service encapsulates token encoding/decoding and Nostr transport,
     * allowing CLI commands to remain thin and focus on user interaction.
     */
    private WalletApplicationService ensureApplicationService() {
        // Send is resolved before receive so that receive resolution can reuse the send instance
        // instead of opening a second backend.
        if (applicationService == null) {
            BalanceService sendSvc = ensureSendService();
            BalanceService receiveSvc = ensureReceiveService();
            // A failure here leaves applicationService null, so a later call retries the whole
            // build.
            if (!(sendSvc instanceof SendService) || !(receiveSvc instanceof ReceiveService)) {
                throw new IllegalStateException("Wallet services do not support send/receive operations");
            }
            // Building this also creates the transfer publisher and the event publisher, and that
            // is the moment queued subscribers are attached.
            applicationService = new WalletApplicationService(
                    (SendService) sendSvc,
                    (ReceiveService) receiveSvc,
                    tokenCodec,
                    ensureTransferPublisher(),
                    ensureDomainEventPublisher()
            );
        }
        return applicationService;
    }

    private TransferPublisher ensureTransferPublisher() {
        if (transferPublisher == null) {
            // Transfers are published over the same Nostr gateway the commands receive.
            transferPublisher = new NostrTransferPublisher(nostrGateway);
        }
        return transferPublisher;
    }

    private DomainEventPublisher ensureDomainEventPublisher() {
        if (domainEventPublisher == null) {
            // The CLI logging subscriber is registered first, then queued subscribers in the order
            // they were added.
            SynchronousDomainEventPublisher publisher = new SynchronousDomainEventPublisher();
            publisher.registerSubscriber(new CliLoggingSubscriber());
            for (DomainEventSubscriber subscriber : deferredSubscribers) {
                publisher.registerSubscriber(subscriber);
            }
            // From now on, registerDomainEventSubscriber registers directly. The queued list is
            // not read again because this block runs only while the field is null.
            this.domainEventPublisher = publisher;
        }
        return domainEventPublisher;
    }

    private WalletRecoveryServiceFactory ensureRecoveryServiceFactory() {
        if (recoveryServiceFactory == null) {
            recoveryServiceFactory = new WalletRecoveryServiceFactory();
        }
        return recoveryServiceFactory;
    }

    /**
     * Builds the direct-message service once, with identity and wallet keys loaded from the wallet
     * home directory.
     */
    private DmService ensureDmService() {
        if (dmService == null) {
            Path home = StoragePaths.walletHome();
            IdentityKeyService idService = new IdentityKeyService(home);
            SecureKeyStore keystore = SecureKeyStore.create(home);
            WalletKeyManager walletKeyManager = new WalletKeyManager(keystore);

            // Defaults to NIP-44; configurable via system property: -Dwallet.dm.protocol=nip04|nip44
            String protocol = System.getProperty("wallet.dm.protocol", "nip44").toLowerCase();

            // The protocol value is lowercased, so "NIP44" also selects NIP-44. Any other value
            // throws IllegalArgumentException and leaves dmService null, so the next call tries
            // again.
            switch (protocol) {
                case "nip04" -> {
                    // Try to load NIP-04 implementation from service loader
                    ServiceLoader<DmCrypto> nip04Loader = ServiceLoader.load(DmCrypto.class);
                    // The first DmCrypto registered through ServiceLoader is used; when none is
                    // registered, the built-in NIP-04 crypto is used.
                    DmCrypto nip04 = nip04Loader.findFirst().orElse(null);

                    if (nip04 != null) {
                        dmService = new DmServiceNip04(
                                idService,
                                walletKeyManager,
                                new GatewayDmAdapter(nostrGateway),
                                nip04
                        );
                    } else {
                        // Fallback to built-in NIP-04 implementation
                        dmService = new DmServiceNip04(
                                idService,
                                walletKeyManager,
                                new GatewayDmAdapter(nostrGateway),
                                new DmCryptoNip04()
                        );
                    }
                }
                case "nip44" -> {
                    // Try to load NIP-44 implementation from service loader
                    ServiceLoader<DmCrypto44> nip44Loader = ServiceLoader.load(DmCrypto44.class);
                    // Same lookup for DmCrypto44: a registered provider wins, otherwise the
                    // built-in NIP-44 crypto is used.
                    DmCrypto44 nip44 = nip44Loader.findFirst().orElse(null);

                    if (nip44 != null) {
                        dmService = new DmServiceNip44(
                                idService,
                                walletKeyManager,
                                new GatewayDmAdapter(nostrGateway),
                                nip44
                        );
                    } else {
                        // Fallback to built-in NIP-44 implementation
                        dmService = new DmServiceNip44(
                                idService,
                                walletKeyManager,
                                new GatewayDmAdapter(nostrGateway),
                                new DmCryptoNip44()
                        );
                    }
                }
                default -> throw new IllegalArgumentException(
                        "Unsupported DM protocol. wallet.dm.protocol=" + protocol +
                                ". Suggestion: Use 'nip04' or 'nip44', e.g., -Dwallet.dm.protocol=nip44.");
            }
        }
        return dmService;
    }

    private VoucherService ensureVoucherService() {
        if (voucherService == null) {
            EncryptionService encryptionService = new EncryptionService();

            // Get or create wallet storage (reuse H2 if available)
            WalletStorage storage;
            // An H2-backed wallet shares its database with voucher storage; any other service type
            // gets file-based storage.
            if (service != null && service instanceof H2WalletService) {
                // Reuse existing H2WalletService from wallet services by adapting to port using its DataSource
                H2WalletService h2Service = (H2WalletService) service;
                // The method reference defers getDataSource until the adapter asks for a data
                // source.
                storage = new H2WalletStorageAdapter(h2Service::getDataSource);
            } else {
                storage = new FileWalletStorage();
            }

            Path home = StoragePaths.walletHome();
            IdentityKeyService identityKeyService = new IdentityKeyService(home);

            // Reuse the lazily built DM service
            DmService dmSvc = ensureDmService();

            // Prefer NIP-44 loader if available, fallback to built-in implementation
            ServiceLoader<DmCrypto44> nip44Loader = ServiceLoader.load(DmCrypto44.class);
            // This NIP-44 crypto is chosen regardless of wallet.dm.protocol, so backups pair
            // NIP-44 crypto with whichever DM service was built.
            DmCrypto44 dmCrypto44 = nip44Loader.findFirst().orElseGet(DmCryptoNip44::new);

            // The backup service needs both the DM service for transport and the NIP-44 crypto for
            // payloads.
            VoucherBackupServiceImpl backupService = new VoucherBackupServiceImpl(dmSvc, dmCrypto44);

            // Get SendService for proof management
            BalanceService sendSvc = ensureSendService();
            // If the resolved send role cannot send, construction stops here and voucherService
            // stays null.
            if (!(sendSvc instanceof SendService)) {
                throw new IllegalStateException("VoucherService requires SendService for proof management");
            }

            // The voucher service shares the gateway, codec and send service used by the other
            // commands.
            voucherService = new VoucherServiceImpl(storage, encryptionService, backupService, identityKeyService, nostrGateway, (SendService) sendSvc, tokenCodec);
        }
        return voucherService;
    }

    /**
     * Allows callers to register listeners prior to command execution; subscribers registered
     * before the publisher exists are attached when it is created.
     */
    public void registerDomainEventSubscriber(DomainEventSubscriber subscriber) {
        // A null subscriber is ignored silently.
        if (subscriber == null) {
            return;
        }
        // Once the publisher exists, new subscribers skip the queue and are registered right away.
        if (domainEventPublisher != null) {
            domainEventPublisher.registerSubscriber(subscriber);
        } else {
            deferredSubscribers.add(subscriber);
        }
    }

    private boolean requiresH2Backend() {
        // Resolving both roles here may create the H2 fallback as a side effect. The result is
        // true if either role is an H2WalletService.
        return isH2Backend(ensureSendService()) || isH2Backend(ensureReceiveService());
    }

    private boolean isH2Backend(BalanceService svc) {
        return svc instanceof H2WalletService;
    }

    /**
     * Exposes the configured Nostr gateway.
     */
    public NostrGatewayService nostrGateway() {
        return nostrGateway;
    }

    /** Close any AutoCloseable wallet services. */
    public void close() {
        // For example, if service implements both send and receive, all three fields refer to the
        // same object and it is closed once.
        closeQuietly(service);
        if (sendServiceInstance != service) {
            closeQuietly(sendServiceInstance);
        }
        // The receive role is closed only if it is a distinct object from both the base service
        // and the send role.
        if (receiveServiceInstance != service && receiveServiceInstance != sendServiceInstance) {
            closeQuietly(receiveServiceInstance);
        }
    }

    /**
     * Values that are not AutoCloseable, including null, are skipped. Close failures are ignored
     * so the remaining services still get closed.
     */
    private static void closeQuietly(Object candidate) {
        if (candidate instanceof AutoCloseable) {
            try {
                ((AutoCloseable) candidate).close();
            } catch (Exception ignored) {
                // no-op
            }
        }
    }

    /**
     * Each overload reports whether a constructor with exactly these declared parameter types
     * exists, including non-public ones.
     */
    private <T> boolean hasConstructor(Class<?> targetClass, Class<T> constructorParamType) {
        try {
            targetClass.getDeclaredConstructor(constructorParamType);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean hasConstructor(Class<?> targetClass, Class<?> first, Class<?> second) {
        try {
            targetClass.getDeclaredConstructor(first, second);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean hasConstructor(Class<?> targetClass, Class<?> first, Class<?> second, Class<?> third) {
        try {
            targetClass.getDeclaredConstructor(first, second, third);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean hasConstructor(Class<?> targetClass, Class<?> first, Class<?> second, Class<?> third, Class<?> fourth) {
        try {
            targetClass.getDeclaredConstructor(first, second, third, fourth);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * One mint client, built with a RestTemplate from RestTemplateFactory, is created on first use
     * and shared by every command that takes MintApi.
     */
    private MintApi ensureMintApi() {
        if (this.mintApi == null) {
            this.mintApi = new CashuWalletMintApi(RestTemplateFactory.create());
        }
        return this.mintApi;
    }

}
