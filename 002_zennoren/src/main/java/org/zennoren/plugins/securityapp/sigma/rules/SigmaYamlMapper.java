/*
 * Guice binding annotation marking the ObjectMapper that SigmaRuleParser receives as its YAML
 * mapper for Sigma rules.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SigmaYamlMapper {
}
