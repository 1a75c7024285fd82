package org.zennoren.plugins.license.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the annotation can be read by reflection on the annotated methods and
 * classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
// The license subject which is required to access this element.
public @interface RequiresLicense {
    String subject() default "";

    // If other license subjects also have this feature, they can be specified here.
    String[] anySubject() default {};

    String message();
}
