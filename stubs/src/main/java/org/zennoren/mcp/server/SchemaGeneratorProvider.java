// Stand-in for the host server's MCP schema generator: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.github.victools.jsonschema.generator.Module;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.generator.impl.module.SimpleTypeModule;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import org.joda.time.DateTime;

import java.util.Set;

/**
 * Builds the generator of the JSON schemas that describe the MCP tools' parameters, with the
 * schema modules that plug-ins register (addSchemaModule). A new generator each time, so that a
 * module's choices are read anew.
 */
public class SchemaGeneratorProvider implements Provider<SchemaGenerator> {
    private final Set<Module> modules;

    @Inject
    public SchemaGeneratorProvider(Set<Module> modules) {
        this.modules = modules;
    }

    @Override
    public SchemaGenerator get() {
        final SchemaGeneratorConfigBuilder builder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON)
                .with(Option.NONSTATIC_NONVOID_NONGETTER_METHODS, Option.FIELDS_DERIVED_FROM_ARGUMENTFREE_METHODS);
        // the parameters as Jackson reads them from a call's arguments: by their JSON names, methods only where they
        // carry @JsonProperty (records by their fields), dates as strings
        builder.forMethods()
                .withIgnoreCheck(m -> m.getDeclaringType().getErasedType().isRecord()
                        || m.getAnnotationConsideringFieldAndGetterIfSupported(JsonProperty.class) == null)
                .withPropertyNameOverrideResolver(m -> jsonName(m.getAnnotationConsideringFieldAndGetterIfSupported(JsonProperty.class), null))
                .withRequiredCheck(m -> required(m.getAnnotationConsideringFieldAndGetterIfSupported(JsonProperty.class)));
        builder.forFields()
                .withPropertyNameOverrideResolver(f -> jsonName(f.getAnnotation(JsonProperty.class), f.getAnnotation(JsonSetter.class)))
                .withRequiredCheck(f -> required(f.getAnnotation(JsonProperty.class)));
        builder.with(new SimpleTypeModule().withStringType(DateTime.class, "date-time"));
        modules.forEach(builder::with);
        return new SchemaGenerator(builder.build());
    }

    private static boolean required(JsonProperty property) {
        return property != null && property.required();
    }

    private static String jsonName(JsonProperty property, JsonSetter setter) {
        final String name = property != null ? property.value() : setter != null ? setter.value() : "";
        return name.isEmpty() ? null : name;
    }
}
