/*
 * Runtime-retained injection qualifier that may only be placed on parameters; it selects a
 * separately bound instance of the parameter's type.
 */
package org.zennoren.plugins.illuminate;

import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface IlluminateInternal {
}
