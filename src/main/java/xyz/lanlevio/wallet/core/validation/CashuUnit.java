package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated string must be a mint unit: a special Cashu unit (sat, msat, btc, auth), an
 * ISO-4217 currency code, or a 3 to 12 letter unit name. Null is valid.
 *
 * @see CashuUnitValidator
 */
@Documented
@Constraint(validatedBy = CashuUnitValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE,
        ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CashuUnit {

    // This is the violation text unless a use sets its own. TYPE_USE among the targets also allows
    // it on element types, as in List<@CashuUnit String>.
    String message() default "must be a valid Cashu unit";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
