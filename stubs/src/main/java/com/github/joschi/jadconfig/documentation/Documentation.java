// Stand-in for the settings documentation annotation that the server's settings library offers: the
// jadconfig release on Maven Central (0.13.0) does not have it.
package com.github.joschi.jadconfig.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a setting for the generated settings documentation; invisible ones are left out of it. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Documentation {
    String value() default "";

    boolean visible() default true;
}
