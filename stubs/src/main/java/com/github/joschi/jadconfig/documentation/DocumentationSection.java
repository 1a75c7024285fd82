// Stand-in for the settings documentation annotation that the server's settings library offers: the
// jadconfig release on Maven Central (0.13.0) does not have it.
package com.github.joschi.jadconfig.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Heads the settings of one bean in the generated settings documentation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocumentationSection {
    String heading();

    String description() default "";
}
