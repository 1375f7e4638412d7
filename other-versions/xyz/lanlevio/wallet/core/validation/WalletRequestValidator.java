/*
 * Runs Jakarta Bean Validation on request objects through a validator taken from one factory
 * shared by the class, returning the object unchanged when it passes and throwing with the full
 * violation set when it does not.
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
            // A null request is passed back as null instead of being validated or rejected.
            return null;
        }
        Set<ConstraintViolation<T>> violations = validator.validate(value);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException("Wallet request validation failed", violations);
        }
        return value;
    }
}
