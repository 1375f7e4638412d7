package xyz.lanlevio.wallet.core.mint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.math.ec.ECPoint;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.DLEQProof;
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
 * Coordinates the full Cashu mint flow: request a quote, wait for payment, blind/unblind signatures, and
 * persist proofs. Waiting for payment is bounded by a wall-clock deadline
 * (see {@link xyz.lanlevio.wallet.core.PollingConfig#mintTimeoutMs()}).
 */
@Slf4j
public class MintService {

    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final ProofRepository repository;
    private final EncryptionService encryptionService;
    private final SplittingService splittingService = new SplittingService();

    public MintService(MintApi mintApi, CryptoAdapter crypto, ProofRepository repository, EncryptionService encryptionService) {
        this.mintApi = mintApi;
        this.crypto = crypto;
        this.repository = repository;
        this.encryptionService = encryptionService;
    }

    public void mint(long amount, String unit, String mintUrl) {
        // 1. Create quote
        MintApi.MintQuote quote = mintApi.quoteMint(mintUrl, unit, amount);

        // 2. Create a single deadline that applies consistently to both quote polling and mint execution
        long deadlineMs = System.currentTimeMillis() + PollingConfig.mintTimeoutMs();

        // 3. Wait for quote to be paid
        waitForQuotePaid(mintUrl, unit, quote.quoteId(), deadlineMs);

        executeMintWithPaymentSync(amount, unit, mintUrl, quote.quoteId(), deadlineMs);
    }

    /**
     * Mint tokens using a pre-existing quote.
     * This skips the quote creation step, waits for the quote to be paid and then mints using the provided quoteId.
     * @param quoteId the quote identifier
     * @param amount the amount to mint in the given unit
     * @param unit the unit of measurement (e.g., "sat")
     * @param mintUrl the mint URL
     */
    public void mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("quoteId must not be null or blank");
        }

        long deadlineMs = System.currentTimeMillis() + PollingConfig.mintTimeoutMs();

        // Wait for quote to be paid before attempting to mint
        waitForQuotePaid(mintUrl, unit, quoteId, deadlineMs);

        executeMintWithPaymentSync(amount, unit, mintUrl, quoteId, deadlineMs);
    }

    /**
     * Mint tokens using a pre-existing quote without checking its payment state first.
     * @param quoteId the quote identifier
     * @param amount the amount to mint in the given unit
     * @param unit the unit of measurement (e.g., "sat")
     * @param mintUrl the mint URL
     */
    public void mintWithQuoteSkipPaymentCheck(String quoteId, long amount, String unit, String mintUrl) {
        if (quoteId == null || quoteId.isBlank()) {
            throw new IllegalArgumentException("quoteId must not be null or blank");
        }

        log.info("mint_service skip_payment_check quoteId={} amount={} unit={}", quoteId, amount, unit);
        // Runs one attempt with no polling or retry. A MintInvoiceNotPaidException reaches the
        // caller unchanged.
        executeMint(amount, unit, mintUrl, quoteId);
    }

    /**
     * Polls for quote payment at a fixed interval until the wall-clock deadline.
     * Throws a {@link MintApiException} if the quote is still unpaid at the deadline
     * or the thread is interrupted while waiting.
     */
    private void waitForQuotePaid(String mintUrl, String unit, String quoteId, long deadlineMs) {
        long delayMs = PollingConfig.mintIntervalMs();
        // If the deadline has already passed, the mint is never polled and the timeout error is
        // thrown at once. The last sleep can overrun the deadline by up to one interval.
        while (System.currentTimeMillis() < deadlineMs) {
            boolean quotePaid = mintApi.mintQuotePaid(mintUrl, unit, quoteId);
            if (quotePaid) {
                return; // quote status => paid
            }

            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and break out so the timeout error can be generated
                Thread.currentThread().interrupt();
                // After an interrupt, the caller gets the same unpaid-quote error as on timeout,
                // with the interrupt flag still set.
                break;
            }
        }

        // Timed out or interrupted while waiting
        throw new MintApiException(
                "Minting failed due to unpaid quote. Quote remained unpaid after polling timeout. " +
                        "Suggestion: Complete invoice payment and retry minting or request a new quote.",
                mintUrl,
                Map.of("quoteId", quoteId),
                null
        );
    }

    /**
     * Retries because the mint can still report the invoice unpaid after polling saw it paid. Each
     * attempt calls executeMint again, which fetches the keyset and creates fresh secrets and
     * blinding factors.
     */
    private void executeMintWithPaymentSync(long amount, String unit, String mintUrl, String quoteId, long deadlineMs) {
        while (true) {
            try {
                executeMint(amount, unit, mintUrl, quoteId);
                return;
            } catch (MintInvoiceNotPaidException invoiceNotPaid) {
                // A not-paid rejection after the deadline ends the loop. Any other exception from
                // executeMint ends it immediately, without a retry.
                long remaining = deadlineMs - System.currentTimeMillis();
                if (remaining <= 0) {
                    String what = String.format(
                            "Mint rejected mint request because invoice never reached PAID state for quoteId=%s",
                            quoteId);
                    String why = "Mint refused to mint despite repeated confirmations";
                    String suggestion = "Request a new quote after the Lightning payment settles, then retry";
                    throw new MintApiException(
                            String.format("%s. %s. Suggestion: %s", what, why, suggestion),
                            mintUrl,
                            Map.of("quoteId", quoteId, "unit", unit),
                            invoiceNotPaid);
                }
                log.warn("mint_service quote_not_paid_retry quoteId={} remaining_ms={} message={} suggestion=waiting_for_invoice",
                        quoteId,
                        remaining,
                        invoiceNotPaid.getMessage());
                // Uses the same deadline. If the quote stays unpaid, this throws the polling
                // timeout error instead of the one built above.
                waitForQuotePaid(mintUrl, unit, quoteId, deadlineMs);
            }
        }
    }

    /**
     * Each call generates new secrets, so a repeated call sends a different request for the same
     * quote.
     */
    protected void executeMint(long amount, String unit, String mintUrl, String quoteId) {
        KeysetInfo keyset = retrieveKeyset(unit, mintUrl);
        MintRequestData requestData = assembleMintRequest(amount, keyset, quoteId);
        PostMintResponse mintResponse = mintApi.mint(mintUrl, quoteId, unit, requestData.request());
        List<NewProof> newProofs = unblindSignatures(mintResponse, requestData, keyset);
        // Proofs are persisted only after every signature is unblinded. Any failure in
        // unblindSignatures leaves nothing stored for this attempt.
        repository.persistProofs(mintUrl, unit, newProofs);
    }

    private KeysetInfo retrieveKeyset(String unit, String mintUrl) {
        GetActiveKeySetsResponse activeKeySetsResponse = mintApi.activeKeysets(mintUrl);
        // When several active keysets match the unit, case-insensitively, the first one in the
        // response order is used.
        String keysetId = activeKeySetsResponse.getActiveKeySets().stream()
                .filter(k -> unit.equalsIgnoreCase(k.getUnit()) && k.isActive())
                .map(xyz.lanlevio.cashu.common.ActiveKeySet::getId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No active keyset for unit " + unit));

        GetKeySetsResponse keysetResp = mintApi.keyset(mintUrl, keysetId);
        // The keyset response can hold more than one keyset, so the entry is matched by the
        // requested id.
        xyz.lanlevio.cashu.common.KeySet keyset = keysetResp.getKeySets().stream()
                .filter(k -> keysetId.equals(k.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Keyset not found: " + keysetId));
        return new KeysetInfo(keysetId, keyset);
    }

    private MintRequestData assembleMintRequest(long amount, KeysetInfo keyset, String quoteId) {
        // Denominations come only from the amounts this keyset has keys for. Each part becomes one
        // blinded message with its own secret.
        List<Integer> parts = splittingService.split(amount, keyset.pubByAmount().keySet());
        PostMintRequest<RandomStringSecret> mintRequest = new PostMintRequest<>();
        mintRequest.setQuoteId(quoteId);

        List<byte[]> blindingFactors = new ArrayList<>();
        List<RandomStringSecret> secrets = new ArrayList<>();
        List<BlindedMessage> blindedMessages = new ArrayList<>();
        for (int i : parts) {
            RandomStringSecret secret = RandomStringSecret.create();
            secrets.add(secret);

            byte[][] blind = crypto.blindMessage(secret.getData()); // [B_, r]
            byte[] B_ = blind[0];
            byte[] r = blind[1];
            blindingFactors.add(r);

            BlindedMessage bm = BlindedMessage.builder()
                    .amount(i)
                    .keySetId(KeysetId.fromString(keyset.id()))
                    .blindedMessage(PublicKey.fromBytes(B_, false))
                    .build();
            blindedMessages.add(bm);
        }

        mintRequest.setBlindedMessages(blindedMessages);
        // The request gets its own copies of these lists, while MintRequestData keeps the
        // originals for unblinding by index.
        mintRequest.setSecrets(new ArrayList<>(secrets));
        mintRequest.setBlindingFactors(new ArrayList<>(blindingFactors));
        return new MintRequestData(mintRequest, blindingFactors, secrets);
    }

    private List<NewProof> unblindSignatures(PostMintResponse mintResponse, MintRequestData data, KeysetInfo keyset) {
        Map<Integer, byte[]> pubByAmount = new HashMap<>();
        pubByAmount.putAll(keyset.pubByAmount());

        List<NewProof> newProofs = new ArrayList<>();
        for (int i = 0; i < mintResponse.getBlindSignatures().size(); i++) {
            BlindSignature blindSignature = mintResponse.getBlindSignatures().get(i);
            int amount = blindSignature.getAmount();
            try {
                // This catch covers only the debug log, so a failure while formatting cannot stop
                // minting.
                String cHex = (blindSignature.getBlindedSignature() == null) ? "null" : blindSignature.getBlindedSignature().toString();
                log.debug("mint_service blinded_signature_received amount={} c_hex={}", amount, cHex);
            } catch (Throwable ignored) { }
            
            byte[] blindedSig = blindSignature.getBlindedSignature().getBytes();
            // The signature at index i is paired with the blinding factor, blinded message and
            // secret at the same index of the request, so the response must keep the order of the
            // blinded messages sent.
            byte[] blindingFactor = data.blindingFactors().get(i);
            // The key is chosen by the amount the mint returned, not the amount requested at this
            // index.
            byte[] mintPublicKey = pubByAmount.get(amount);

            if (mintPublicKey == null) {
                // Throwing here discards all proofs built so far in this call.
                throw new IllegalStateException("Missing mint pubkey for amount " + amount);
            }

            // Verify DLEQ proof from mint (Alice's verification)
            if (blindSignature.hasDLEQProof()) {
                BlindedMessage blindedMessage = data.request().getBlindedMessages().get(i);
                verifyAliceDLEQ(blindSignature, blindedMessage, mintPublicKey, keyset.id(), amount);
            }

            byte[] unblinded = crypto.unblindSignature(blindedSig, blindingFactor, mintPublicKey);
            String unblindedSignatureHex = bytesToHex(unblinded);
            log.debug("mint_service signature_unblinded amount={} signature={} byte_length={}",
                    amount, unblindedSignatureHex, unblinded == null ? -1 : unblinded.length);
            // What is stored is the UTF-8 encoding of the secret's string form, not its raw data
            // bytes.
            String secretHex = data.secrets().get(i).toString();
            byte[] secretBytes = secretHex.getBytes(StandardCharsets.UTF_8);
            // Try to encrypt the secret before it is stored
            try {
                secretBytes = encryptionService.encrypt(secretBytes);
            } catch (EncryptionException e) {
                // Keep plaintext bytes as fallback
            }

            newProofs.add(new NewProof(
                    amount,
                    unblindedSignatureHex,
                    secretBytes,
                    keyset.id(),
                    blindingFactor
            ));
        }
        return newProofs;
    }

    /**
     * Verify the DLEQ proof from the mint for blind signature (Alice's verification).
     * This proves that the mint signed with the private key belonging to its public key A.
     * Throws a RuntimeException if verification fails.
     */
    private void verifyAliceDLEQ(BlindSignature blindSignature,
                                 BlindedMessage blindedMessage,
                                 byte[] mintPublicKey,
                                 String keysetId,
                                 int amount) {
        DLEQProof dleq = blindSignature.getDleq();
        if (dleq == null || dleq.getE() == null || dleq.getS() == null) {
            // No complete DLEQ proof provided: skip verification, but log a warning
            log.warn("mint_service dleq_verification_skipped keyset={} amount={} reason=incomplete_proof", keysetId, amount);
            // A proof missing e or s counts as absent. Minting continues after the warning.
            return;
        }

        try {
            // Convert blinded message B_ from encoded bytes to ECPoint
            ECPoint B_ = decodePoint(blindedMessage.getBlindedMessage().toBytes());

            // Convert blinded signature C_ from encoded bytes to ECPoint
            ECPoint C_ = decodePoint(blindSignature.getBlindedSignature().getBytes());

            // Convert mint public key A from encoded bytes to ECPoint
            ECPoint A = decodePoint(mintPublicKey);

            // Verify the DLEQ proof (Alice's verification)
            boolean valid = DLEQUtils.verifyProof(
                    dleq.getE(),
                    dleq.getS(),
                    B_,
                    C_,
                    A
            );

            if (!valid) {
                log.error("mint_service dleq_verification_failed keyset={} amount={}", keysetId, amount);
                throw new RuntimeException(DLEQVerificationException.forInvalidProof(keysetId, amount));
            }

            log.debug("mint_service dleq_alice_verified keyset={} amount={}", keysetId, amount);
        } catch (RuntimeException e) {
            throw e; // Re-throw runtime exceptions unchanged
        } catch (Exception e) {
            // Any reconstruction or crypto error is treated as verification failure.
            log.error("mint_service dleq_verification_error keyset={} amount={} error={}", keysetId, amount, e.getMessage(), e);
            throw new RuntimeException(DLEQVerificationException.forCryptoFailure(
                    "DLEQ verification failed for amount " + amount + ": " + e.getMessage(), e));
        }
    }

    /**
     * Decodes an encoded secp256k1 public key. Normalization ensures canonical affine coordinates
     * so DLEQ verification uses consistent inputs regardless of how BC returns the point.
     */
    private ECPoint decodePoint(byte[] bytes) {
        // The curve parameters are looked up on every call, once per decoded point.
        org.bouncycastle.jce.spec.ECNamedCurveParameterSpec spec =
                org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec("secp256k1");
        return spec.getCurve().decodePoint(bytes).normalize();
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255. For example, -1 becomes 255 and
            // prints as "ff", and 0xAB is 171, giving 171 >>> 4 = 10 ('a') and 171 & 0x0F = 11
            // ('b'), so "ab".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2]     = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * pubByAmount is derived once from the keyset. A null keyset or null keys gives an empty map,
     * so unblinding then fails on the first signature with a missing pubkey.
     */
    private record KeysetInfo(String id, xyz.lanlevio.cashu.common.KeySet keyset, Map<Integer, byte[]> pubByAmount) {
        KeysetInfo(String id, xyz.lanlevio.cashu.common.KeySet keyset) {
            this(id, keyset, buildPubByAmount(keyset));
        }

        private static Map<Integer, byte[]> buildPubByAmount(xyz.lanlevio.cashu.common.KeySet keyset) {
            Map<Integer, byte[]> map = new HashMap<>();
            if (keyset == null || keyset.getKeys() == null) {
                return map;
            }
            keyset.getKeys().getValues()
                    .forEach((amount, key) -> map.put(amount.intValue(), key.toBytes()));
            return map;
        }
    }

    /**
     * The three lists are index-aligned with the blinded messages in the request.
     */
    private record MintRequestData(PostMintRequest<RandomStringSecret> request, List<byte[]> blindingFactors, List<RandomStringSecret> secrets) {}
}
