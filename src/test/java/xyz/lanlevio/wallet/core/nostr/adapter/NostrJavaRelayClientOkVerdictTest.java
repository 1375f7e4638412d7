package xyz.lanlevio.wallet.core.nostr.adapter;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Unit coverage for {@link NostrJavaRelayClient#parseOkVerdict(String)}.
 *
 * <p>NIP-01 defines the OK frame as {@code ["OK", <event-id>, <accepted:bool>, <message>]}.
 * A rejection that <em>mentions</em> the word "true" must not be read as an acceptance.
 * These cases pin the strict, position-aware parse.
 */
class NostrJavaRelayClientOkVerdictTest {

    /**
     * 32 repetitions of "ab" give a 64-hex-char event id, the length a NIP-01 id has.
     */
    private static final String EVENT_ID = "ab".repeat(32);

    @Test
    void acceptedOkIsAccepted() {
        var verdict = NostrJavaRelayClient.parseOkVerdict(
                "[\"OK\",\"" + EVENT_ID + "\",true,\"\"]");
        Assertions.assertThat(verdict.accepted()).isTrue();
    }

    @Test
    void rejectionMentioningTrueIsStillARejection() {
        // The pinned false-positive: "true" appears only inside the human-readable message.
        var verdict = NostrJavaRelayClient.parseOkVerdict(
                "[\"OK\",\"" + EVENT_ID + "\",false,\"blocked: it is true that you are rate limited\"]");
        Assertions.assertThat(verdict.accepted()).isFalse();
        // The message must come from the fourth array element unchanged, including the word
        // "true".
        Assertions.assertThat(verdict.message()).isEqualTo("blocked: it is true that you are rate limited");
    }

    @Test
    void quotedTrueIsNotAcceptance() {
        // A string "true" is not the boolean true; the verifier must reject it, not substring-match it.
        var verdict = NostrJavaRelayClient.parseOkVerdict(
                "[\"OK\",\"" + EVENT_ID + "\",\"true\",\"\"]");
        Assertions.assertThat(verdict.accepted()).isFalse();
    }

    @Test
    void malformedFrameIsNotAccepted() {
        // A truncated frame must give a rejected verdict rather than throw.
        var verdict = NostrJavaRelayClient.parseOkVerdict("[\"OK\", true");
        Assertions.assertThat(verdict.accepted()).isFalse();
    }
}
