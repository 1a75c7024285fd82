/*
 * Runtime-retained injection qualifier that tags license signing key bindings on fields,
 * parameters and methods.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Qualifier
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseSigningKey {
}
