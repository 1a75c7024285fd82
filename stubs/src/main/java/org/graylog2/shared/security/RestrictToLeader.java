// Stand-in for the host server's REST annotations: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a resource whose calls are only answered by the cluster's leader; the host is a single node, which leads. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RestrictToLeader {
}
