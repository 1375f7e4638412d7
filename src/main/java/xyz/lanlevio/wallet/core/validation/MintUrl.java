package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.ReportAsSingleViolation;
import jakarta.validation.constraints.Pattern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated string must be an http or https mint URL without whitespace. Null is valid.
 * Composed from {@link Pattern}, so it needs no validator class of its own.
 */
@Documented
@Constraint(validatedBy = {})
@Pattern(regexp = "https?://\\S+", flags = Pattern.Flag.CASE_INSENSITIVE)
@ReportAsSingleViolation
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE,
        ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MintUrl {

    String message() default "must be an http(s) mint URL";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
