/*
 * Runs a mint flow against a Cashu mint: obtains or accepts a quote, polls until it is paid, then
 * requests blind signatures and stores the resulting proofs. A single deadline from PollingConfig
 * covers both the payment wait and retries when the mint still reports the invoice unpaid. Each
 * mint attempt fetches the active keyset, splits the amount into the keyset's denominations,
 * blinds one random secret per part, posts the request and turns each returned signature into a
 * proof. Secrets, blinding factors, blinded messages and signatures are tied together by list
 * position, and each secret is encrypted before the proofs are persisted.
 */
package xyz.lanlevio.wallet.core.mint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.DLEQProof;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.RandomStringSecret;
import xyz.lanlevio.cashu.common.util.SplittingService;
import xyz.lanlevio.cashu.crypto.DLEQUtils;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.wallet.core.PollingConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.api.MintInvoiceNotPaidException;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.db.ProofRepository;
import xyz.lanlevio.wallet.core.exception.DLEQVerificationException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;

/**
 * Executes a basic mint flow against a Cashu mint.
 * <p>
 * Retrieves keys, blinds secrets, performs the mint request, then unblinds and
 * stores the resulting proofs.
 */
@Slf4j
public class MintService {
    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final ProofRepository repository;
    /**
     * Encrypts each proof secret before it reaches the repository; the blinding factor goes into
     * NewProof as given.
     */
    private final EncryptionService encryptionService;
    /**
     * Created per instance and used only to split the mint amount into denominations.
     */
    private final SplittingService splittingService = new SplittingService();

    public MintService(MintApi mintApi, CryptoAdapter crypto, ProofRepository repository, EncryptionService encryptionService) {
        this.mintApi = mintApi;
        this.crypto = crypto;
        this.repository = repository;
        this.encryptionService = encryptionService;
    }

    /**
     * Executes the mint flow end to end:
     * request a quote, poll for payment, blind secrets, mint proofs, unblind signatures.
     * Throws exceptions on failure.
     */
    public void mint(long amount, String unit, String mintUrl) {
        MintApi.MintQuote quote = mintApi.quoteMint(mintUrl, unit, amount);
        // The deadline is computed once and shared, so time spent in the first wait shortens the
        // window left for retries.
        long deadlineMs = System.currentTimeMillis() + PollingConfig.mintTimeoutMs();
        waitForQuotePaid(mintUrl, unit, quote.quoteId(), deadlineMs);
        executeMintWithPaymentSync(amount, unit, mintUrl, quote.quoteId(), deadlineMs);
    }

    /**
     * Same as mint but for a quote obtained elsewhere; amount and unit are not checked against
     * that quote here.
     */
    public void mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("quoteId must not be null or blank");
        }
        long deadlineMs = System.currentTimeMillis() + PollingConfig.mintTimeoutMs();
        waitForQuotePaid(mintUrl, unit, quoteId, deadlineMs);
        executeMintWithPaymentSync(amount, unit, mintUrl, quoteId, deadlineMs);
    }

    private void waitForQuotePaid(String mintUrl, String unit, String quoteId, long deadlineMs) {
        long delayMs = PollingConfig.mintIntervalMs();
        // If the deadline has already passed, no poll is made and the exception below is thrown
        // straight away.
        while (System.currentTimeMillis() < deadlineMs) {
            if (mintApi.mintQuotePaid(mintUrl, unit, quoteId)) {
                return;
            }
            try {
                // Fixed delay between polls with no backoff.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop exits, so an interrupted wait ends
                // in the same unpaid-quote exception.
                Thread.currentThread().interrupt();
                // Stop polling when interrupted.
                break;
            }
        }
        // Reached only when the deadline passes or the thread is interrupted; a paid quote returns
        // from inside the loop.
        throw new MintApiException(
                "Minting failed due to unpaid quote. Quote remained unpaid after polling timeout. "
                        + "Suggestion: Complete invoice payment and retry minting or request a new quote.",
                mintUrl,
                Map.of("quoteId", quoteId),
                null);
    }

    /**
     * Each retry reruns executeMint in full, so keysets are fetched again and fresh secrets are
     * generated; exceptions other than MintInvoiceNotPaidException propagate at once.
     */
    private void executeMintWithPaymentSync(long amount, String unit, String mintUrl, String quoteId, long deadlineMs) {
        while (true) {
            try {
                executeMint(amount, unit, mintUrl, quoteId);
                return;
            } catch (MintInvoiceNotPaidException e) {
                long remaining = deadlineMs - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Deadline elapsed without the invoice being paid.
                    String what = String.format("Mint rejected mint request because invoice never reached PAID state for quoteId=%s", quoteId);
                    String why = "Mint refused to mint despite repeated confirmations";
                    String suggestion = "Request a new quote after the Lightning payment settles, then retry";
                    throw new MintApiException(String.format("%s. %s. Suggestion: %s", what, why, suggestion), mintUrl,
                            Map.of("quoteId", quoteId, "unit", unit), e);
                }
                // After logging, waitForQuotePaid either returns once the quote reads paid or
                // throws when the deadline passes, so this loop cannot keep retrying past the
                // deadline.
                log.warn("mint_service quote_not_paid_retry quoteId={} remaining_ms={} message={} suggestion=waiting_for_invoice",
                        quoteId,
                        remaining,
                        e.getMessage());
                // Wait for the invoice to be paid again, then retry the mint.
                waitForQuotePaid(mintUrl, unit, quoteId, deadlineMs);
            }
        }
    }

    /**
     * Being protected, this step can be overridden; proofs are persisted only after every
     * signature has been unblinded, checked and encrypted, so a failure in any of them stores
     * none.
     */
    protected void executeMint(long amount, String unit, String mintUrl, String quoteId) {
        KeysetInfo keyset = retrieveKeyset(unit, mintUrl);
        MintRequestData requestData = assembleMintRequest(amount, keyset, quoteId);
        PostMintResponse mintResponse = mintApi.mint(mintUrl, quoteId, unit, requestData.request());
        List<NewProof> newProofs = unblindSignatures(mintResponse, requestData, keyset);
        repository.persistProofs(mintUrl, unit, newProofs);
    }

    private KeysetInfo retrieveKeyset(String unit, String mintUrl) {
        GetActiveKeySetsResponse activeKeySetsResponse = mintApi.activeKeysets(mintUrl);
        // Takes the first keyset that is active and whose unit matches ignoring case, in the order
        // the mint lists them.
        String keysetId = activeKeySetsResponse.getActiveKeySets().stream()
                .filter(k -> unit.equalsIgnoreCase(k.getUnit()) && k.isActive())
                .map(ActiveKeySet::getId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No active keyset for unit " + unit));

        GetKeySetsResponse keysetResp = mintApi.keyset(mintUrl, keysetId);
        // The keyset response may list several keysets; only the one whose id equals the chosen id
        // exactly is kept.
        KeySet keyset = keysetResp.getKeySets().stream()
                .filter(k -> keysetId.equals(k.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Keyset not found: " + keysetId));

        return new KeysetInfo(keysetId, keyset);
    }

    private MintRequestData assembleMintRequest(long amount, KeysetInfo keyset, String quoteId) {
        // The split is given the denominations for which this keyset holds a public key.
        @SuppressWarnings("unchecked")
        List<Integer> parts = splittingService.split(amount, keyset.pubByAmount().keySet());

        PostMintRequest<RandomStringSecret> mintRequest = new PostMintRequest<>();
        mintRequest.setQuoteId(quoteId);
        List<byte[]> blindingFactors = new ArrayList<>();
        List<RandomStringSecret> secrets = new ArrayList<>();
        List<BlindedMessage> blindedMessages = new ArrayList<>();
        // Each iteration appends to secrets, blindingFactors and blindedMessages, keeping index i
        // aligned across the three lists.
        for (int i = 0; i < parts.size(); i++) {
            int amountValue = parts.get(i);
            RandomStringSecret secret = RandomStringSecret.create();
            secrets.add(secret);

            // blindMessage returns the blinded point at index 0 and the blinding factor r at index
            // 1; r is kept because unblinding needs it.
            byte[][] blind = crypto.blindMessage(secret.getData());
            byte[] blindedBytes = blind[0];
            byte[] r = blind[1];
            blindingFactors.add(r);

            BlindedMessage bm = BlindedMessage.builder()
                    .amount(amountValue)
                    .keySetId(KeysetId.fromString(keyset.id()))
                    .blindedMessage(PublicKey.fromBytes(blindedBytes, false))
                    .build();
            blindedMessages.add(bm);
        }

        mintRequest.setBlindedMessages(blindedMessages);
        // Copies keep the returned lists independent from the mint request's lists.
        mintRequest.setSecrets(new ArrayList<>(secrets));
        mintRequest.setBlindingFactors(new ArrayList<>(blindingFactors));

        return new MintRequestData(mintRequest, blindingFactors, secrets);
    }

    private List<NewProof> unblindSignatures(PostMintResponse mintResponse, MintRequestData data, KeysetInfo keyset) {
        Map<Integer, byte[]> pubByAmount = new HashMap<>();
        pubByAmount.putAll(keyset.pubByAmount());
        List<NewProof> newProofs = new ArrayList<>();

        // Signatures are paired with blinding factors, secrets and blinded messages by index, so
        // the mint's response must follow the request's order and count.
        for (int i = 0; i < mintResponse.getBlindSignatures().size(); i++) {
            var blindSignature = mintResponse.getBlindSignatures().get(i);
            int amount = blindSignature.getAmount();
            try {
                String cHex = (blindSignature.getBlindedSignature() == null) ? "null" : blindSignature.getBlindedSignature().toString();
                log.debug("mint_service blinded_signature_received amount={} c_hex={}", amount, cHex);
            } catch (Throwable ignore) {
                // Logging failures are ignored.
            }
            byte[] blindedSig = blindSignature.getBlindedSignature().getBytes();
            byte[] blindingFactor = data.blindingFactors().get(i);
            // The key is chosen by the amount the mint signed; an amount without a key in the
            // keyset aborts the whole batch.
            byte[] mintPublicKey = pubByAmount.get(amount);
            if (mintPublicKey == null) {
                throw new IllegalStateException("Missing mint pubkey for amount " + amount);
            }

            // Verify the DLEQ proof if present (NUT-12 client-side verification)
            if (blindSignature.hasDLEQProof()) {
                BlindedMessage blindedMessage = data.request().getBlindedMessages().get(i);
                verifyAliceDLEQ(blindSignature, blindedMessage, mintPublicKey, keyset.id(), amount);
            }

            // Combines the mint's signature with this message's r and the amount's public key to
            // produce the unblinded signature stored in the proof.
            byte[] unblinded = crypto.unblindSignature(blindedSig, blindingFactor, mintPublicKey);
            String unblindedSignatureHex = bytesToHex(unblinded);
            log.debug("mint_service signature_unblinded amount={} signature={} byte_length={}",
                    amount,
                    unblindedSignatureHex,
                    unblinded == null ? -1 : unblinded.length);

            // The secret's toString form is turned into UTF-8 bytes and encrypted; an encryption
            // failure aborts the batch before anything is persisted.
            String secretHex = data.secrets().get(i).toString();
            byte[] secretBytes = secretHex.getBytes(StandardCharsets.UTF_8);
            try {
                secretBytes = encryptionService.encrypt(secretBytes);
            } catch (EncryptionException e) {
                throw new IllegalStateException("Failed to encrypt proof secret for amount " + amount, e);
            }

            newProofs.add(new NewProof(amount, unblindedSignatureHex, secretBytes, keyset.id(), blindingFactor));
        }
        return newProofs;
    }

    /**
     * Verifies Alice DLEQ proof from mint blind signature.
     * <p>
     * Validates that the mint correctly signed the blinded message:
     * - B' is from the client's blinded message (same B_ used in signature request)
     * - C is from the mint's blind signature response
     * - A is the mint's public key for this amount
     * </p>
     *
     * @param blindSignature the response from mint containing Alice's proof
     * @param blindedMessage the original blinded message sent to mint
     * @param mintPublicKey the mint's public key for the amount
     * @param keysetId keyset identifier for error reporting
     * @param amount amount for error reporting
     * @throws RuntimeException if verification fails
     */
    private void verifyAliceDLEQ(BlindSignature blindSignature, BlindedMessage blindedMessage,
                                  byte[] mintPublicKey, String keysetId, int amount) {
        DLEQProof dleq = blindSignature.getDleq();
        // A missing proof object or a missing e or s only produces a warning, and the signature is
        // then accepted unverified.
        if (dleq == null || dleq.getE() == null || dleq.getS() == null) {
            log.warn("mint_service dleq_verification_skipped keyset={} amount={} reason=incomplete_proof",
                    keysetId, amount);
            return;
        }

        try {
            // Decode Alice's points on the secp256k1 curve
            ECPoint B_ = decodePoint(blindedMessage.getBlindedMessage().toBytes());
            ECPoint C_ = decodePoint(blindSignature.getBlindedSignature().getBytes());
            ECPoint A = decodePoint(mintPublicKey);

            // Verify the DLEQ proof using the shared utility
            boolean valid = DLEQUtils.verifyProof(dleq.getE(), dleq.getS(), B_, C_, A);

            if (!valid) {
                log.error("mint_service dleq_verification_failed keyset={} amount={}", keysetId, amount);
                // Wrapping in a RuntimeException lets this failure pass through the
                // RuntimeException catch below unchanged.
                throw new RuntimeException(DLEQVerificationException
                        .forInvalidProof(keysetId, amount));
            }

            log.debug("mint_service dleq_alice_verified keyset={} amount={}", keysetId, amount);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.error("mint_service dleq_verification_error keyset={} amount={} error={}",
                    keysetId, amount, e.getMessage(), e);
            throw new RuntimeException(DLEQVerificationException
                    .forCryptoFailure("DLEQ verification failed for amount " + amount + ": " + e.getMessage(), e));
        }
    }

    /**
     * Decodes encoded public key bytes to an ECPoint on secp256k1.
     */
    private ECPoint decodePoint(byte[] bytes) {
        // The curve parameters are looked up on every call; normalize converts the decoded point
        // to affine coordinates.
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        return spec.getCurve().decodePoint(bytes).normalize();
    }

    /**
     * Example: byte 0xAB gives v = 171; 171 >>> 4 = 10 selects 'a' and 171 & 0x0F = 11 selects
     * 'b', so output is lowercase with two characters per byte.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keeps the request together with the unblinding inputs; the request holds copies of the
     * secrets and blinding factors while this record holds the originals, all in the same order.
     */
    private record MintRequestData(PostMintRequest<RandomStringSecret> request,
                                   List<byte[]> blindingFactors,
                                   List<RandomStringSecret> secrets) {
    }

    /**
     * Builds the amount-to-public-key map once with the keyset, so splitting and unblinding both
     * draw on the same map.
     */
    private record KeysetInfo(String id, KeySet keyset, Map<Integer, byte[]> pubByAmount) {
        KeysetInfo(String id, KeySet keyset) {
            this(id, keyset, buildPubByAmount(keyset));
        }

        private static Map<Integer, byte[]> buildPubByAmount(KeySet keyset) {
            Map<Integer, byte[]> map = new HashMap<>();
            // A null keyset or key collection yields an empty map, after which unblinding throws
            // on any signature for lack of a key.
            if (keyset == null || keyset.getKeys() == null) {
                return map;
            }
            // Amounts are converted to int to match the Integer keys used for split parts and
            // signature amounts.
            keyset.getKeys().getValues().forEach((amount, key) -> map.put(amount.intValue(), key.toBytes()));
            return map;
        }
    }
}
