/*
 * Provides one YAML ObjectMapper, with Java time and Joda modules registered, so YAML date values
 * can map to both kinds of time type.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.inject.Provider;

public class SigmaYamlMapperProvider implements Provider<ObjectMapper> {
    /**
     * Built once per provider instance, so every get call on that provider returns this same
     * mapper.
     */
    private final ObjectMapper yamlMapper = new YAMLMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new JodaModule());

    @Override
    public ObjectMapper get() {
        return this.yamlMapper;
    }
}
