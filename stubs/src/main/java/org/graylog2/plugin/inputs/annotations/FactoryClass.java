// Stand-in for the host server's input factory annotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FactoryClass {
}
