// Stand-in for the host server's MCP schema generator: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import com.github.victools.jsonschema.generator.Module;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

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
                .with(Option.NONSTATIC_NONVOID_NONGETTER_METHODS);
        modules.forEach(builder::with);
        return new SchemaGenerator(builder.build());
    }
}
