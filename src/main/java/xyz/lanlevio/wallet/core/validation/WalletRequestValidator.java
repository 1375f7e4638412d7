/*
 * Checks a value against its Jakarta Bean Validation annotations and returns it unchanged when it
 * passes, using a Validator drawn from one factory shared by every instance.
 */
package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Objects;
import java.util.Set;

public final class WalletRequestValidator {

    /**
     * Built once at class load and shared by every instance.
     */
    private static final ValidatorFactory FACTORY = Validation.buildDefaultValidatorFactory();

    private final Validator validator;

    private WalletRequestValidator(Validator validator) {
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    public static WalletRequestValidator usingDefaultProvider() {
        return new WalletRequestValidator(FACTORY.getValidator());
    }

    public <T> T validate(T value) {
        if (value == null) {
            // A null value is passed back without any check, so callers that need a value must
            // test for null themselves.
            return null;
        }
        Set<ConstraintViolation<T>> violations = validator.validate(value);
        if (!violations.isEmpty()) {
            // The exception carries the full set of violations found, not only the first one.
            throw new ConstraintViolationException("Wallet request validation failed", violations);
        }
        return value;
    }
}
