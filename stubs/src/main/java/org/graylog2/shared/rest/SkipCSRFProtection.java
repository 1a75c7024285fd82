// Stand-in for the host server's CSRF exemption marker: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method takes requests without the CSRF header; the value says why. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SkipCSRFProtection {
    String value();
}
