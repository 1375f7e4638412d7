package xyz.lanlevio.cashu.entities.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the Cashu NUT specification a type implements, e.g. {@code @Nut(9)} for restore.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Nut {

    /**
     * The NUT number.
     */
    int value();
}
