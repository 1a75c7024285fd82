// Stand-in for the host server's marker of resources served outside the API path: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The resource is served under this prefix of the web root instead of the API path. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NonApiResource {
    String prefix();
}
