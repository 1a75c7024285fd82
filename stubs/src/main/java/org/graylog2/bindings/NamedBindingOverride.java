// Stand-in for the host server's named binding annotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.bindings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a settings getter whose result is bound under the given name instead of the raw setting. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NamedBindingOverride {
    String value();
}
