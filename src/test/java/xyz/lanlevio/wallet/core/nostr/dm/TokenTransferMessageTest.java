/*
 * Checks TokenTransferMessage through the of and withMemo factories, the fluent builder,
 * constructor validation, JSON round trips and isExpired. Each nested class covers one concern and
 * builds messages from the shared sample constants. Together the tests pin the fixed type
 * "cashu_token_transfer" and version "1.0", the snake_case JSON keys and the omission of null
 * fields. They also pin tolerance of unknown keys and the exception types thrown for null, blank
 * or malformed input.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link TokenTransferMessage}.
 */
class TokenTransferMessageTest {

  /**
   * An opaque token value; the tests only compare it for equality and look for it in the JSON
   * token field.
   */
  private static final String SAMPLE_TOKEN = "cashuBpGFteCJodHRwczovL21pbnQuZXhhbXBsZS5jb20i";
  private static final String SAMPLE_UNIT = "sat";
  /**
   * Boxed to match the nullable amount hint, which other tests pass as null.
   */
  private static final Long SAMPLE_AMOUNT = 1000L;

  @Nested
  @DisplayName("Factory Methods")
  class FactoryMethodTests {

    @Test
    void shouldCreateMessageWithOf() {
      // of sets only the token, amount hint and unit. It fills in type, version and createdAt
      // itself and leaves memo, expiresAt and requestId null.
      TokenTransferMessage message = TokenTransferMessage.of(SAMPLE_TOKEN, SAMPLE_AMOUNT, SAMPLE_UNIT);

      assertThat(message.type()).isEqualTo("cashu_token_transfer");
      assertThat(message.version()).isEqualTo("1.0");
      assertThat(message.token()).isEqualTo(SAMPLE_TOKEN);
      assertThat(message.amountHint()).isEqualTo(SAMPLE_AMOUNT);
      assertThat(message.unit()).isEqualTo(SAMPLE_UNIT);
      assertThat(message.createdAt()).isNotNull();
      assertThat(message.memo()).isNull();
      assertThat(message.expiresAt()).isNull();
      assertThat(message.requestId()).isNull();
    }

    @Test
    void shouldCreateMessageWithMemo() {
      String memo = "Payment for coffee";

      TokenTransferMessage message = TokenTransferMessage.withMemo(
          SAMPLE_TOKEN, memo, SAMPLE_AMOUNT, SAMPLE_UNIT);

      assertThat(message.memo()).isEqualTo(memo);
      assertThat(message.token()).isEqualTo(SAMPLE_TOKEN);
    }
  }

  @Nested
  @DisplayName("Builder")
  class BuilderTests {

    @Test
    void shouldBuildCompleteMessage() {
      long now = Instant.now().getEpochSecond();
      long expiry = now + 3600;
      String requestId = "req-123";

      // Every builder setter is used here, so each accessor must return exactly what was set,
      // including an explicit createdAt and an expiry 3600 seconds later.
      TokenTransferMessage message = TokenTransferMessage.builder(SAMPLE_TOKEN)
          .memo("Test payment")
          .amountHint(500L)
          .unit("usd")
          .createdAt(now)
          .expiresAt(expiry)
          .requestId(requestId)
          .build();

      assertThat(message.type()).isEqualTo("cashu_token_transfer");
      assertThat(message.version()).isEqualTo("1.0");
      assertThat(message.token()).isEqualTo(SAMPLE_TOKEN);
      assertThat(message.memo()).isEqualTo("Test payment");
      assertThat(message.amountHint()).isEqualTo(500L);
      assertThat(message.unit()).isEqualTo("usd");
      assertThat(message.createdAt()).isEqualTo(now);
      assertThat(message.expiresAt()).isEqualTo(expiry);
      assertThat(message.requestId()).isEqualTo(requestId);
    }

    @Test
    void shouldSetDefaultCreatedAt() {
      // isBetween is inclusive, so a default createdAt that falls in the same second as before or
      // after still passes. This pins the builder's default to the current epoch second.
      long before = Instant.now().getEpochSecond();
      TokenTransferMessage message = TokenTransferMessage.builder(SAMPLE_TOKEN).build();
      long after = Instant.now().getEpochSecond();

      assertThat(message.createdAt()).isBetween(before, after);
    }
  }

  @Nested
  @DisplayName("Validation")
  class ValidationTests {

    @Test
    void shouldRejectNullToken() {
      // Null and blank tokens fail differently. Null raises a NullPointerException naming token,
      // while an empty string raises an IllegalArgumentException mentioning blank.
      assertThatThrownBy(() -> TokenTransferMessage.of(null, 100L, "sat"))
          .isInstanceOf(NullPointerException.class)
          .hasMessageContaining("token");
    }

    @Test
    void shouldRejectBlankToken() {
      assertThatThrownBy(() -> TokenTransferMessage.of("", 100L, "sat"))
          .isInstanceOf(IllegalArgumentException.class)
          .hasMessageContaining("blank");
    }

    @Test
    void shouldRejectInvalidType() {
      // Calls the 14-argument constructor directly, without the factories, to show that the
      // constructor itself rejects any type other than cashu_token_transfer.
      assertThatThrownBy(() -> new TokenTransferMessage(
          "invalid_type", "1.0", SAMPLE_TOKEN, null, null, null, null, null, null, null, null, null, null, null))
          .isInstanceOf(IllegalArgumentException.class)
          .hasMessageContaining("Invalid message type");
    }
  }

  @Nested
  @DisplayName("JSON Serialization")
  class SerializationTests {

    @Test
    void shouldSerializeAndDeserialize() {
      TokenTransferMessage original = TokenTransferMessage.builder(SAMPLE_TOKEN)
          .memo("Test memo")
          .amountHint(1000L)
          .unit("sat")
          .requestId("req-456")
          .build();

      // The round trip through toJson and fromJson must keep type, version and every field set on
      // the builder.
      String json = original.toJson();
      TokenTransferMessage parsed = TokenTransferMessage.fromJson(json);

      assertThat(parsed.type()).isEqualTo(original.type());
      assertThat(parsed.version()).isEqualTo(original.version());
      assertThat(parsed.token()).isEqualTo(original.token());
      assertThat(parsed.memo()).isEqualTo(original.memo());
      assertThat(parsed.amountHint()).isEqualTo(original.amountHint());
      assertThat(parsed.unit()).isEqualTo(original.unit());
      assertThat(parsed.requestId()).isEqualTo(original.requestId());
    }

    @Test
    void shouldSerializeWithCorrectFieldNames() {
      TokenTransferMessage message = TokenTransferMessage.of(SAMPLE_TOKEN, 100L, "sat");

      String json = message.toJson();

      assertThat(json).contains("\"type\":\"cashu_token_transfer\"");
      assertThat(json).contains("\"version\":\"1.0\"");
      assertThat(json).contains("\"token\":\"" + SAMPLE_TOKEN + "\"");
      // Keys are written in snake_case (amount_hint, created_at), and the amount is a bare number
      // rather than a quoted string.
      assertThat(json).contains("\"amount_hint\":100");
      assertThat(json).contains("\"unit\":\"sat\"");
      assertThat(json).contains("\"created_at\":");
    }

    @Test
    void shouldOmitNullFields() {
      // With null amount and unit, the null-valued properties must be left out of the JSON
      // entirely rather than written as null.
      TokenTransferMessage message = TokenTransferMessage.of(SAMPLE_TOKEN, null, null);

      String json = message.toJson();

      assertThat(json).doesNotContain("amount_hint");
      assertThat(json).doesNotContain("\"unit\"");
      assertThat(json).doesNotContain("memo");
      assertThat(json).doesNotContain("expires_at");
      assertThat(json).doesNotContain("request_id");
    }

    @Test
    void shouldIgnoreUnknownFields() {
      // The extra keys future_field and another_unknown must be skipped rather than rejected. Only
      // type and token are checked afterward.
      String json = """
          {
              "type": "cashu_token_transfer",
              "version": "1.0",
              "token": "cashuBtest",
              "future_field": "ignored",
              "another_unknown": 123
          }
          """;

      TokenTransferMessage message = TokenTransferMessage.fromJson(json);

      assertThat(message.token()).isEqualTo("cashuBtest");
      assertThat(message.type()).isEqualTo("cashu_token_transfer");
    }

    @Test
    void shouldThrowOnInvalidJson() {
      // Malformed text surfaces as the type's own TokenTransferSerializationException, with a
      // message containing Failed to parse.
      assertThatThrownBy(() -> TokenTransferMessage.fromJson("not valid json"))
          .isInstanceOf(TokenTransferMessage.TokenTransferSerializationException.class)
          .hasMessageContaining("Failed to parse");
    }

    @Test
    void shouldThrowOnNullJson() {
      // Null input is rejected with a plain NullPointerException, not the serialization exception.
      assertThatThrownBy(() -> TokenTransferMessage.fromJson(null))
          .isInstanceOf(NullPointerException.class);
    }
  }

  @Nested
  @DisplayName("Expiration")
  class ExpirationTests {

    @Test
    void shouldNotBeExpiredWithoutExpiresAt() {
      // Without expiresAt, a message never reports itself as expired.
      TokenTransferMessage message = TokenTransferMessage.of(SAMPLE_TOKEN, 100L, "sat");

      assertThat(message.isExpired()).isFalse();
    }

    @Test
    void shouldNotBeExpiredWithFutureExpiry() {
      // The one-hour margin keeps the result stable even if the test runs slowly or crosses a
      // second boundary.
      long futureExpiry = Instant.now().getEpochSecond() + 3600;
      TokenTransferMessage message = TokenTransferMessage.builder(SAMPLE_TOKEN)
          .expiresAt(futureExpiry)
          .build();

      assertThat(message.isExpired()).isFalse();
    }

    @Test
    void shouldBeExpiredWithPastExpiry() {
      // An expiry one hour in the past must report expired.
      long pastExpiry = Instant.now().getEpochSecond() - 3600;
      TokenTransferMessage message = TokenTransferMessage.builder(SAMPLE_TOKEN)
          .expiresAt(pastExpiry)
          .build();

      assertThat(message.isExpired()).isTrue();
    }
  }
}
