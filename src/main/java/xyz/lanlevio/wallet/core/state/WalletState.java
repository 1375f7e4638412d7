package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record WalletState(
    @Valid @NotNull WalletSchemaMetadata schema,
    @NotNull Instant exportedAt,
    List<@Valid WalletToken> tokens,
    List<@Valid WalletHistoryEvent> history,
    List<@Valid QuarantinedHistoryEvent> quarantined,
    @JsonProperty("encrypted_mnemonic") String encryptedMnemonic,
    @JsonProperty("deterministic_mode") Boolean deterministicMode,
    @JsonProperty("derivation_counters") Map<String, Integer> derivationCounters,
    List<@Valid StoredVoucher> vouchers,
    @JsonProperty("voucher_backup_state") VoucherBackupState voucherBackupState
) {
    public WalletState {
        // Every optional field is normalised here, so only schema and encryptedMnemonic can be
        // null afterwards. A missing exportedAt gets the construction time.
        exportedAt = exportedAt == null ? Instant.now() : exportedAt;
        // Collections are stored as immutable copies. Null elements, or null map keys or values,
        // throw NullPointerException here.
        tokens = tokens == null ? List.of() : List.copyOf(tokens);
        history = history == null ? List.of() : List.copyOf(history);
        quarantined = quarantined == null ? List.of() : List.copyOf(quarantined);
        deterministicMode = deterministicMode != null ? deterministicMode : false;
        derivationCounters = derivationCounters == null ? Map.of() : Map.copyOf(derivationCounters);
        vouchers = vouchers == null ? List.of() : List.copyOf(vouchers);
        voucherBackupState = voucherBackupState == null ? new VoucherBackupState() : voucherBackupState;
    }

    /**
     * Convenience constructor.
     * Creates a non-deterministic wallet state.
     *
     * @param schema schema metadata
     * @param exportedAt export timestamp
     * @param tokens list of wallet tokens
     * @param history transaction history
     * @param quarantined quarantined events
     */
    public WalletState(
        WalletSchemaMetadata schema,
        Instant exportedAt,
        List<WalletToken> tokens,
        List<WalletHistoryEvent> history,
        List<QuarantinedHistoryEvent> quarantined
    ) {
        // Mnemonic, counters, vouchers and backup state are passed as null and filled with empty
        // defaults by the canonical constructor. Deterministic mode is off.
        this(schema, exportedAt, tokens, history, quarantined, null, false, null, null, null);
    }

    /**
     * Checks if this wallet has a mnemonic stored.
     *
     * @return true if mnemonic is present
     */
    public boolean hasMnemonic() {
        // An empty string counts as no mnemonic.
        return encryptedMnemonic != null && !encryptedMnemonic.isEmpty();
    }

    /**
     * Checks if this wallet is in deterministic mode.
     *
     * @return true if deterministic mode is enabled
     */
    public boolean isDeterministic() {
        return Boolean.TRUE.equals(deterministicMode);
    }

    /**
     * Gets the derivation counter for a keyset.
     *
     * @param keysetId keyset identifier
     * @return derivation counter (0 if not found)
     */
    public int getDerivationCounter(String keysetId) {
        // A keyset with no entry reads as 0.
        return derivationCounters.getOrDefault(keysetId, 0);
    }

    /**
     * Creates a new WalletState with an updated derivation counter.
     *
     * @param keysetId keyset identifier
     * @return new WalletState with incremented counter
     */
    public WalletState withIncrementedCounter(String keysetId) {
        // The stored map is immutable, so the increment works on a mutable copy and this instance
        // is unchanged. An absent keyset becomes 1, and 4 becomes 5.
        Map<String, Integer> newCounters = new HashMap<>(derivationCounters);
        newCounters.put(keysetId, newCounters.getOrDefault(keysetId, 0) + 1);
        return new WalletState(schema, exportedAt, tokens, history, quarantined,
                             encryptedMnemonic, deterministicMode, newCounters, vouchers, voucherBackupState);
    }

    /**
     * Creates a new WalletState with a mnemonic enabled.
     *
     * @param encryptedMnemonic encrypted mnemonic string
     * @return new WalletState with deterministic mode enabled
     */
    public WalletState withEncryptedMnemonic(String encryptedMnemonic) {
        // Always switches deterministic mode on, whatever the argument, and keeps the existing
        // counters.
        return new WalletState(schema, exportedAt, tokens, history, quarantined,
                             encryptedMnemonic, true, derivationCounters, vouchers, voucherBackupState);
    }

    /**
     * Creates a new WalletState with updated tokens.
     *
     * @param newTokens new token list
     * @return new WalletState with updated tokens
     */
    public WalletState withTokens(List<WalletToken> newTokens) {
        // These with methods keep the original exportedAt rather than taking a new timestamp. The
        // new list goes through the same copying and null defaults.
        return new WalletState(schema, exportedAt, newTokens, history, quarantined,
                             encryptedMnemonic, deterministicMode, derivationCounters, vouchers, voucherBackupState);
    }

    /**
     * Creates a new WalletState with updated vouchers.
     *
     * @param newVouchers new voucher list
     * @return new WalletState with updated vouchers
     */
    public WalletState withVouchers(List<StoredVoucher> newVouchers) {
        return new WalletState(schema, exportedAt, tokens, history, quarantined,
                             encryptedMnemonic, deterministicMode, derivationCounters, newVouchers, voucherBackupState);
    }

    /**
     * Creates a new WalletState with updated voucher backup state.
     *
     * @param newBackupState new voucher backup state
     * @return new WalletState with updated backup state
     */
    public WalletState withVoucherBackupState(VoucherBackupState newBackupState) {
        return new WalletState(schema, exportedAt, tokens, history, quarantined,
                             encryptedMnemonic, deterministicMode, derivationCounters, vouchers, newBackupState);
    }
}
