// Stand-in for the host server's system entity binding annotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.system;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the bindings of lookup adapters and caches that only the server's own entities may use. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface SystemEntity {
}
