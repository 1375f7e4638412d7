package xyz.lanlevio.cashu.wallet.client.service;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.DeterministicSecret;
import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.SecretDerivationPath;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.PostRestoreResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestRestore;
import xyz.lanlevio.wallet.core.ClientConfig;

/**
 * NUT-13 recovery against one mint.
 *
 * <p>For each keyset, counters are walked in batches: every counter gives a secret and a blinding
 * factor (BIP-32 path {@code m/129372'/0'/{keyset_int}'/{counter}'/0} and {@code .../1} of the
 * mnemonic's seed), their blinded messages are sent to {@code POST /v1/restore}, and each output
 * the mint answers for is unblinded with the keyset's key for the signed amount. A keyset is done
 * after {@value #EMPTY_BATCHES_TO_STOP} batches in a row with no signature; of its proofs, those the
 * mint reports spent (NUT-07) are left out.</p>
 */
@Slf4j
public class WalletRecoveryServiceImpl implements WalletRecoveryService {

    /** Outputs per restore request. */
    static final int BATCH_SIZE = 100;

    /** Consecutive unanswered batches after which a keyset counts as fully restored. */
    static final int EMPTY_BATCHES_TO_STOP = 3;

    /**
     * Curve parameters used to compute r·G in derive(); they are looked up once and shared by
     * every call.
     */
    private static final ECNamedCurveParameterSpec SECP256K1 = ECNamedCurveTable.getParameterSpec("secp256k1");

    private final String mintUrl;

    /**
     * The keySet argument is not used here: every call builds a new RequestRestore from only the
     * base URL and the request.
     */
    private final RestoreClientFactory restoreClientFactory =
            (baseUrl, keySet, request) -> new RequestRestore(baseUrl, request);

    public WalletRecoveryServiceImpl(@NonNull String mintUrl) {
        this.mintUrl = mintUrl;
    }

    @Override
    public List<Proof<DeterministicSecret>> recover(@NonNull String mnemonic,
                                                    String passphrase,
                                                    @NonNull List<KeysetId> keysetIds,
                                                    @NonNull List<KeySet> keysets) {
        // Trimming and splitting on runs of whitespace means extra spaces or line breaks between
        // words give the same word list.
        List<String> words = Arrays.asList(mnemonic.trim().split("\\s+"));
        // A null passphrase is treated as the empty one, so both produce the same seed.
        byte[] seed = MnemonicCode.toSeed(words, passphrase == null ? "" : passphrase);
        DeterministicKey master = HDKeyDerivation.createMasterPrivateKey(seed);
        // The seed, master key and API base are computed once and shared by every keyset.
        String baseUrl = apiBase(mintUrl);

        List<Proof<DeterministicSecret>> recovered = new ArrayList<>();
        // Proofs are appended in keysetIds order, and a keyset ID listed twice is recovered twice.
        for (KeysetId keysetId : keysetIds) {
            // Keysets are matched by the ID's string form. The first match wins, and keysets not
            // named in keysetIds are ignored.
            KeySet keySet = keysets.stream()
                    .filter(ks -> keysetId.toString().equals(ks.getId()))
                    .findFirst()
                    .orElse(null);
            // Without the keyset's keys no signature could be unblinded, so the keyset is skipped.
            if (keySet == null || keySet.getKeys() == null || keySet.getKeys().getValues().isEmpty()) {
                log.warn("wallet_recovery_keyset_skipped keyset_id={} reason=no_keys", keysetId);
                continue;
            }
            List<Proof<DeterministicSecret>> proofs = recoverKeyset(baseUrl, seed, master, keysetId, keySet);
            log.info("wallet_recovery_keyset_done keyset_id={} proofs={}", keysetId, proofs.size());
            recovered.addAll(proofs);
        }
        return recovered;
    }

    private List<Proof<DeterministicSecret>> recoverKeyset(String baseUrl, byte[] seed, DeterministicKey master,
                                                           KeysetId keysetId, KeySet keySet) {
        Map<BigInteger, PublicKey> keys = keySet.getKeys().getValues();
        // The mint matches restore outputs by B_ alone; the amount only has to be one it signs.
        int placeholderAmount = keys.keySet().iterator().next().intValueExact();

        List<Proof<DeterministicSecret>> proofs = new ArrayList<>();
        int emptyBatches = 0;
        // The loop stops only after three empty batches in a row, so at least 300 counters are
        // always queried. Example: outputs signed at counters 0 to 150 make batches 0 and 100
        // non-empty and batches 200, 300 and 400 empty, so counters up to 499 are queried.
        for (int start = 0; emptyBatches < EMPTY_BATCHES_TO_STOP; start += BATCH_SIZE) {
            Map<String, Output> byBlindedMessage = new HashMap<>();
            List<BlindedMessage> outputs = new ArrayList<>(BATCH_SIZE);
            for (int counter = start; counter < start + BATCH_SIZE; counter++) {
                Output output = derive(seed, master, keysetId, counter);
                PublicKey blinded = PublicKey.fromBytes(output.blindedMessage());
                outputs.add(BlindedMessage.builder()
                        .amount(placeholderAmount)
                        .keySetId(keysetId)
                        .blindedMessage(blinded)
                        .build());
                // Keyed by the string form of B_, which is how the mint's returned outputs are
                // matched back to their counter.
                byBlindedMessage.put(blinded.toString(), output);
            }

            PostRestoreResponse response = restoreClientFactory
                    .create(baseUrl, keySet, new PostRestoreRequest(outputs))
                    .execute();
            List<BlindedMessage> found = response == null || response.getBlindedMessages() == null
                    ? List.of() : response.getBlindedMessages();
            List<BlindSignature> signatures = response == null || response.getBlindSignatures() == null
                    ? List.of() : response.getBlindSignatures();
            // Outputs and signatures are paired by index, so a length mismatch aborts the whole
            // recovery instead of guessing the pairing.
            if (found.size() != signatures.size()) {
                throw new IllegalStateException("the mint restored " + found.size()
                        + " outputs with " + signatures.size() + " signatures");
            }

            int kept = 0;
            for (int i = 0; i < found.size(); i++) {
                Output output = byBlindedMessage.get(found.get(i).getBlindedMessage().toString());
                BlindSignature signature = signatures.get(i);
                if (output == null) {
                    // Not one of the outputs sent in this batch.
                    continue;
                }
                // The key is chosen by the amount the mint signed, not by the placeholder amount
                // that was sent.
                PublicKey mintKey = keys.get(BigInteger.valueOf(signature.getAmount()));
                if (mintKey == null) {
                    log.warn("wallet_recovery_signature_skipped keyset_id={} counter={} amount={} reason=no_key_for_amount",
                            keysetId, output.secret().getCounter(), signature.getAmount());
                    continue;
                }
                byte[] c = BDHKEUtils.unblindSignature(
                        signature.getBlindedSignature().getBytes(), output.blindingFactor(), mintKey.toBytes());
                proofs.add(new Proof<>(signature.getAmount(), keysetId.toString(), output.secret(),
                        Signature.fromBytes(c), null, null));
                kept++;
            }
            log.debug("wallet_recovery_batch keyset_id={} start={} signed={}", keysetId, start, kept);
            // A batch counts as empty only if the mint returned nothing. Returned outputs that
            // were skipped above still reset the count.
            emptyBatches = found.isEmpty() ? emptyBatches + 1 : 0;
        }
        // Spent state is checked once per keyset, after all of its batches.
        return unspent(baseUrl, proofs);
    }

    /** The restored proofs the mint reports unspent (NUT-07); the spent ones are no longer the wallet's. */
    private static List<Proof<DeterministicSecret>> unspent(String baseUrl, List<Proof<DeterministicSecret>> proofs) {
        // With no proofs, no check-state request is sent.
        if (proofs.isEmpty()) {
            return proofs;
        }
        // ys is built in the same order as proofs, so index i links each Y back to its proof.
        List<HashToCurveSecret> ys = proofs.stream().map(proof -> new HashToCurveSecret(proof.getSecret())).toList();
        PostCheckStateResponse response = new RequestCheckState(baseUrl, new PostCheckStateRequest(ys)).execute();
        Set<String> unspentYs = new HashSet<>();
        for (PostCheckStateResponse.ProofState state : response.getStates()) {
            if ("UNSPENT".equalsIgnoreCase(state.getState())) {
                // Only a state equal to UNSPENT, in any letter case, keeps a proof, and every
                // other state drops it. Ys are lowercased to compare with the string form of the
                // Ys sent.
                unspentYs.add(state.getY().toLowerCase());
            }
        }
        List<Proof<DeterministicSecret>> kept = new ArrayList<>();
        for (int i = 0; i < proofs.size(); i++) {
            if (unspentYs.contains(ys.get(i).toString())) {
                kept.add(proofs.get(i));
            }
        }
        return kept;
    }

    /**
     * The secret and blinding factor of one counter, and the blinded message B_ = Y + r·G built
     * from them.
     */
    private static Output derive(byte[] seed, DeterministicKey master, KeysetId keysetId, int counter) {
        SecretDerivationPath path = new SecretDerivationPath(keysetId, counter);
        DeterministicSecret secret = DeterministicSecret.create(seed, path);

        DeterministicKey node = master;
        // Walks the counter's BIP-32 path from the master key, one child at a time.
        for (ChildNumber child : path.toPath()) {
            node = HDKeyDerivation.deriveChildKey(node, child);
        }
        byte[] r = HDKeyDerivation.deriveChildKey(node, ChildNumber.ONE).getPrivKeyBytes();

        ECPoint y = BDHKEUtils.hashToCurve(secret.toBytes());
        // r is read as an unsigned big-endian number. The point is normalized to affine
        // coordinates and encoded compressed, 33 bytes.
        byte[] blinded = y.add(SECP256K1.getG().multiply(new BigInteger(1, r))).normalize().getEncoded(true);
        return new Output(secret, r, blinded);
    }

    /**
     * The mint URL with its API prefix ({@code /v1} by default), as the mint client calls it.
     */
    private static String apiBase(String mintUrl) {
        String base = mintUrl.trim();
        // All trailing slashes are stripped. With the default prefix, "host//" and "host" both
        // become "host/v1", and "host/v1/" becomes "host/v1".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String prefix = ClientConfig.apiPrefix();
        return base.endsWith(prefix) ? base : base + prefix;
    }

    private record Output(DeterministicSecret secret, byte[] blindingFactor, byte[] blindedMessage) {
    }
}
