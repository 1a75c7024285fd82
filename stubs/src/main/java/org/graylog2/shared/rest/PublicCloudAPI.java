// Stand-in for the host server's marker of REST resources public on cloud: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PublicCloudAPI {
}
