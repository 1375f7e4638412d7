package xyz.lanlevio.cashu.voucher.nostr;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.ElementAttribute;
import nostr.base.GenericTagQuery;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;
import nostr.id.Identity;

import xyz.lanlevio.cashu.voucher.app.ports.VoucherLedgerPort;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;
import xyz.lanlevio.wallet.core.voucher.SignedVoucherCodec;

/**
 * Voucher ledger kept on Nostr relays.
 *
 * <p>Each ledger entry is an addressable application-data event (NIP-78, kind 30078) signed by
 * the issuer identity:
 * <ul>
 *   <li>tag {@code ["d", <voucherId>]}: one entry per voucher; a newer event replaces an older
 *       one (NIP-01 addressable events)</li>
 *   <li>tag {@code ["status", "issued"|"redeemed"|"revoked"|"expired"]}: the voucher status</li>
 *   <li>content: JSON of the signed voucher (its fields, issuer signature hex and issuer key)</li>
 * </ul>
 * Queries ask the relays for {@code #d = voucherId} and take the newest kind-30078 event.
 */
@Slf4j
public class NostrVoucherLedgerRepository implements VoucherLedgerPort {

    /** NIP-78 application-specific data, addressable by its {@code d} tag. */
    public static final int VOUCHER_LEDGER_KIND = 30078;

    private static final String D_TAG = "d";
    private static final String STATUS_TAG = "status";

    private final NostrClientAdapter nostrClient;
    private final Identity issuerIdentity;
    private final SignedVoucherCodec codec = new SignedVoucherCodec(new ObjectMapper());

    /**
     * @param nostrClient transport for publishing and querying ledger events
     * @param issuerIdentity identity that signs the ledger events
     */
    public NostrVoucherLedgerRepository(@NonNull NostrClientAdapter nostrClient,
                                        @NonNull Identity issuerIdentity) {
        this.nostrClient = nostrClient;
        this.issuerIdentity = issuerIdentity;
    }

    @Override
    public void publish(@NonNull SignedVoucher voucher, @NonNull VoucherStatus status) {
        String voucherId = voucher.getSecret().getVoucherId().toString();
        // notBefore 0 lets the clock alone set created_at. Publishing again for a known voucher
        // replaces its entry only if the new timestamp is later.
        publishEntry(voucherId, status, new String(codec.serialize(voucher), StandardCharsets.UTF_8), 0L);
    }

    /**
     * Republishes the voucher's newest entry with the new status.
     *
     * @throws IllegalStateException if the ledger has no entry for the voucher
     */
    @Override
    public void updateStatus(@NonNull String voucherId, @NonNull VoucherStatus newStatus) {
        // Throws when no entry exists, so only published vouchers can change status. The content
        // is copied unchanged from the newest entry, so only the status tag differs.
        GenericEvent current = latestEntry(voucherId)
                .orElseThrow(() -> new IllegalStateException("Voucher not on ledger: " + voucherId));
        // The replacement must be newer than the entry it replaces; with equal timestamps relays
        // keep whichever event has the lower id.
        publishEntry(voucherId, newStatus, current.getContent(), current.getCreatedAt() + 1);
    }

    @Override
    public Optional<VoucherStatus> queryStatus(@NonNull String voucherId) {
        // An entry without a status tag gives empty, like a missing voucher. An unknown status
        // value makes valueOf throw IllegalArgumentException.
        return latestEntry(voucherId)
                .flatMap(event -> tagValue(event, STATUS_TAG))
                .map(value -> VoucherStatus.valueOf(value.toUpperCase(Locale.ROOT)));
    }

    @Override
    public boolean exists(@NonNull String voucherId) {
        // Each call is a fresh relay query; nothing is cached between calls.
        return latestEntry(voucherId).isPresent();
    }

    @Override
    public Optional<SignedVoucher> queryVoucher(@NonNull String voucherId) {
        return latestEntry(voucherId).map(event -> codec.deserialize(event.getContent().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * notBefore is a lower bound on created_at in epoch seconds. The event gets the later of now
     * and notBefore.
     */
    private void publishEntry(String voucherId, VoucherStatus status, String content, long notBefore) {
        GenericEvent event = new GenericEvent();
        event.setPubKey(issuerIdentity.getPublicKey());
        event.setKind(VOUCHER_LEDGER_KIND);
        // Example: the current entry has 1000 and the clock reads 998, so notBefore 1001 wins.
        // With the clock at 1005 the event gets 1005.
        event.setCreatedAt(Math.max(Instant.now().getEpochSecond(), notBefore));
        List<BaseTag> tags = new ArrayList<>();
        tags.add(tag(D_TAG, voucherId));
        // Stored lowercase to match the wallet's status strings; queryStatus upper-cases it back
        // before valueOf.
        tags.add(tag(STATUS_TAG, status.name().toLowerCase(Locale.ROOT)));
        event.setTags(tags);
        event.setContent(content);
        // Signed last, after every field is set, because the NIP-01 id and signature cover pubkey,
        // created_at, kind, tags and content.
        issuerIdentity.sign(event);

        // Throws after the last failed attempt, so a caller never continues as if the status were
        // recorded.
        if (!nostrClient.publishEvent(event, nostrClient.getTimeoutMs())) {
            throw new IllegalStateException("Ledger event not published for voucher " + voucherId);
        }
        log.debug("voucher_ledger entry_published voucher_id={} status={} event_id={}",
                voucherId, status, event.getId());
    }

    /**
     * Relays may return other kinds, other authors or loose tag matches. Only this issuer's
     * kind-30078 events whose d tag equals the id count, and the newest created_at wins. Empty
     * when nothing matches.
     */
    private Optional<GenericEvent> latestEntry(String voucherId) {
        List<GenericEvent> events = nostrClient.queryEvents(
                new GenericTagQuery("#" + D_TAG, voucherId), (int) nostrClient.getTimeoutMs());
        return events.stream()
                .filter(event -> Objects.equals(event.getKind(), VOUCHER_LEDGER_KIND))
                .filter(event -> Objects.equals(event.getPubKey(), issuerIdentity.getPublicKey()))
                .filter(event -> tagValue(event, D_TAG).filter(voucherId::equals).isPresent())
                .max(Comparator.comparingLong(GenericEvent::getCreatedAt));
    }

    private static BaseTag tag(String code, String value) {
        // One value per tag, giving ["d", id] or ["status", value].
        return new GenericTag(code, List.of(new ElementAttribute("param0", value)));
    }

    /**
     * Value of the first tag with this code. Empty when there are no tags, no such tag, or the tag
     * has no value.
     */
    private static Optional<String> tagValue(GenericEvent event, String code) {
        if (event.getTags() == null) {
            return Optional.empty();
        }
        for (BaseTag tag : event.getTags()) {
            if (tag instanceof GenericTag genericTag && code.equals(genericTag.getCode())
                    && genericTag.getAttributes() != null && !genericTag.getAttributes().isEmpty()) {
                Object value = genericTag.getAttributes().get(0).value();
                return Optional.ofNullable(value).map(Object::toString);
            }
        }
        return Optional.empty();
    }
}
