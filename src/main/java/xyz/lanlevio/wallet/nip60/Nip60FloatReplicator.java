package xyz.lanlevio.wallet.nip60;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.nip60.model.Nip60Proof;

/**
 * Replicates a mint's float onto relays as NIP-60 proof events.
 *
 * <p>For one mint, produces a set of {@link Nip60Proof} events — each carrying the
 * {@code (secret, C, keysetId)} triple of the local proof rows it represents — all sharing
 * the given wallet {@code dTag}. Batches are bounded by proof count and by an estimated
 * encoded size.</p>
 *
 * <p>This class does no local-database reads or writes. The caller reads the rows and
 * passes them in; a failed relay publish therefore cannot change local state.</p>
 */
public class Nip60FloatReplicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60FloatReplicator.class);

    /** Default per-event proof cap. */
    public static final int DEFAULT_BATCH_SIZE = 50;

    /** Default ceiling on an event's estimated encoded content size, in bytes. */
    public static final int MAX_EVENT_CONTENT_BYTES = 65536;

    /** Estimated JSON overhead per proof entry on top of its value fields. */
    private static final int JSON_OVERHEAD_PER_PROOF = 64;

    private final Nip60ProofPublisher publisher;
    private final int batchSize;
    private final int maxContentBytes;

    /** Uses {@link #DEFAULT_BATCH_SIZE} and {@link #MAX_EVENT_CONTENT_BYTES}. */
    public Nip60FloatReplicator(Nip60ProofPublisher publisher) {
        this(publisher, DEFAULT_BATCH_SIZE, MAX_EVENT_CONTENT_BYTES);
    }

    public Nip60FloatReplicator(Nip60ProofPublisher publisher, int batchSize) {
        this(publisher, batchSize, MAX_EVENT_CONTENT_BYTES);
    }

    /**
     * @param batchSize maximum proofs per published event
     * @param maxContentBytes ceiling for an event's estimated encoded content size
     */
    public Nip60FloatReplicator(Nip60ProofPublisher publisher, int batchSize, int maxContentBytes) {
        // A batch size of zero would make batchBySize emit an empty batch before every proof, so
        // it is rejected here.
        if (batchSize < 1) {
            throw new IllegalArgumentException("batchSize must be positive, got " + batchSize);
        }
        if (maxContentBytes < 1) {
            throw new IllegalArgumentException("maxContentBytes must be positive, got " + maxContentBytes);
        }
        this.publisher = publisher;
        this.batchSize = batchSize;
        this.maxContentBytes = maxContentBytes;
    }

    /**
     * One local proof row, already read from the wallet database by the caller. The secret
     * is published as-is.
     *
     * @param amount    integer sats
     * @param secret    secret as stored
     * @param cHex      mint signature, hex
     * @param keysetId  the keyset id of this proof
     * @param isVoucher whether the row is voucher-tagged
     */
    public record LocalProof(long amount, String secret, String cHex, String keysetId, boolean isVoucher) {}

    /**
     * Outcome of one replication run.
     *
     * <p>{@link #complete()} is {@code true} exactly when there was no oversized holdout
     * and no failed publish.</p>
     */
    public record ReplicationResult(
            int proofsConsidered,
            int proofsPublished,
            int vouchersIncluded,
            int eventsPublished,
            int eventsFailed,
            int proofsOversized,
            long satsPublished
    ) {
        public boolean complete() {
            return eventsFailed == 0 && proofsOversized == 0;
        }
    }

    /**
     * Publishes the given mint's proofs as batched NIP-60 events under the given
     * {@code d}-tag.
     *
     * @param proofs        the mint's local proof rows
     * @param walletDTag    the float wallet's dTag
     * @param mintUrl       the mint these proofs belong to
     * @param ownerPrivateKey owner's private key
     * @param ownerPublicKey  owner's public key
     * @param relayUrls     relays to publish to; the publisher's defaults are used when null or empty
     */
    public ReplicationResult replicate(
            List<LocalProof> proofs,
            String walletDTag,
            String mintUrl,
            String ownerPrivateKey,
            String ownerPublicKey,
            List<String> relayUrls) {

        List<LocalProof> all = proofs == null ? List.of() : proofs;
        // Every row is eligible, vouchers included; vouchersIncluded only counts them for the
        // result and the log.
        List<LocalProof> eligible = all;
        // Counted before the empty check so the skipped result still reports it.
        int vouchersIncluded = (int) all.stream().filter(LocalProof::isVoucher).count();

        if (eligible.isEmpty()) {
            LOGGER.info("nip60_float_replicate skipped reason=no_eligible_proofs considered={} vouchers={}",
                    all.size(), vouchersIncluded);
            return new ReplicationResult(all.size(), 0, vouchersIncluded, 0, 0, 0, 0L);
        }

        int proofsPublished = 0;
        int eventsPublished = 0;
        int eventsFailed = 0;
        int proofsOversized = 0;
        long satsPublished = 0L;

        for (List<LocalProof> batch : batchBySize(eligible)) {
            // A single proof whose own encoding exceeds the ceiling cannot become a
            // published event; it stays local only and the run reports incomplete coverage.
            if (batch.size() == 1 && encodedSize(batch.get(0)) > maxContentBytes) {
                proofsOversized++;
                LOGGER.warn("nip60_float_replicate proof_too_large amount={} bytes={} budget={} "
                                + "outcome=not_replicated detail=this proof exists only in the local "
                                + "wallet database and would not survive its loss",
                        batch.get(0).amount(), encodedSize(batch.get(0)), maxContentBytes);
                continue;
            }

            List<Nip60Proof.ProofData> data = new ArrayList<>(batch.size());
            for (LocalProof proof : batch) {
                data.add(new Nip60Proof.ProofData(
                        proof.amount(), proof.secret(), proof.cHex(), proof.keysetId()));
            }
            Nip60Proof event = Nip60Proof.builder()
                    .walletDTag(walletDTag)
                    .mintUrl(mintUrl)
                    .proofs(data)
                    .createdAt(System.currentTimeMillis() / 1000L)
                    .build();

            try {
                // A null or empty relay list falls back to the publisher's default relays.
                String eventId = relayUrls != null && !relayUrls.isEmpty()
                        ? publisher.publishProof(event, ownerPrivateKey, ownerPublicKey, relayUrls)
                        : publisher.publishProof(event, ownerPrivateKey, ownerPublicKey);
                eventsPublished++;
                proofsPublished += batch.size();
                satsPublished += batch.stream().mapToLong(LocalProof::amount).sum();
                LOGGER.debug("nip60_float_replicate batch_published event_id={} proofs={} bytes={}",
                        eventId, batch.size(), batchBytes(batch));
            } catch (RuntimeException e) {
                // Nothing was written locally before the publish, so a relay failure leaves
                // the rows as they are; the run reports incomplete coverage.
                eventsFailed++;
                LOGGER.warn("nip60_float_replicate batch_failed proofs={} reason={} "
                                + "outcome=local_state_unaffected",
                        batch.size(), e.getMessage());
            }
        }

        ReplicationResult result = new ReplicationResult(
                all.size(), proofsPublished, vouchersIncluded,
                eventsPublished, eventsFailed, proofsOversized, satsPublished);
        LOGGER.info("nip60_float_replicate complete={} considered={} published={} sats={} "
                        + "vouchers={} events={} events_failed={} oversized={}",
                result.complete(), result.proofsConsidered(), result.proofsPublished(),
                result.satsPublished(), result.vouchersIncluded(), result.eventsPublished(),
                result.eventsFailed(), result.proofsOversized());
        return result;
    }

    /**
     * Packs proofs into batches bounded by both {@link #batchSize} (count) and
     * {@link #maxContentBytes} (estimated encoded size). Proofs that individually blow the
     * byte budget become single-proof batches here and are rejected with an explicit log line
     * at publish time.
     */
    List<List<LocalProof>> batchBySize(List<LocalProof> proofs) {
        List<List<LocalProof>> batches = new ArrayList<>();
        List<LocalProof> current = new ArrayList<>();
        int currentBytes = 0;

        for (LocalProof proof : proofs) {
            int size = encodedSize(proof);
            // The !current.isEmpty() guard always lets the first proof into a batch, even an
            // oversized one. For example, with a 100-byte budget and a 150-byte proof, that proof
            // ends up alone in its batch.
            boolean wouldExceedBytes = !current.isEmpty() && currentBytes + size > maxContentBytes;
            // Checked before the add, so a batch holds at most batchSize proofs.
            boolean wouldExceedCount = current.size() >= batchSize;
            if (wouldExceedBytes || wouldExceedCount) {
                batches.add(current);
                current = new ArrayList<>();
                currentBytes = 0;
            }
            current.add(proof);
            currentBytes += size;
        }
        if (!current.isEmpty()) {
            batches.add(current);
        }
        return batches;
    }

    private static int batchBytes(List<LocalProof> batch) {
        int total = 0;
        for (LocalProof proof : batch) {
            total += encodedSize(proof);
        }
        return total;
    }

    /** Estimated plaintext JSON size of one proof entry, by UTF-8 byte length. */
    static int encodedSize(LocalProof proof) {
        // This is an estimate, not the real encoding size. Amount is not counted and overhead is a
        // flat 64 bytes. For example, a 64-byte secret, a 66-byte C and a 16-byte id give 210
        // bytes.
        return utf8Length(proof.secret()) + utf8Length(proof.cHex()) + utf8Length(proof.keysetId())
                + JSON_OVERHEAD_PER_PROOF;
    }

    private static int utf8Length(String value) {
        // A null field counts as 0 bytes, so a proof with all-null fields still counts as the
        // 64-byte overhead.
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }
}
