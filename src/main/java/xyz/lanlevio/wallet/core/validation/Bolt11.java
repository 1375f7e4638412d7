package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated string must be a BOLT11 Lightning invoice with a valid bech32 checksum.
 * Null is valid; combine with {@code @NotBlank} to require a value.
 *
 * @see Bolt11Validator
 */
@Documented
@Constraint(validatedBy = Bolt11Validator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE,
        ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Bolt11 {

    // Bean Validation requires these three members on every constraint annotation. A use can
    // override message, and groups and payload stay empty unless set.
    String message() default "must be a valid BOLT11 invoice";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
