// Stand-in for the host server's MCP tool base: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.zennoren.mcp.tools.PermissionHelper;

import java.util.Map;

/** An MCP tool: its name, title and description, the schema of its parameters P, and its work, which gives O. */
public abstract class Tool<P, O> {
    private final ObjectMapper objectMapper;
    private final SchemaGeneratorProvider schemaGeneratorProvider;
    private final TypeReference<P> parameterType;
    private final TypeReference<O> outputType;
    private final String name;
    private final String title;
    private final String description;

    protected Tool(ObjectMapper objectMapper,
                   SchemaGeneratorProvider schemaGeneratorProvider,
                   TypeReference<P> parameterType,
                   TypeReference<O> outputType,
                   String name,
                   String title,
                   String description) {
        this.objectMapper = objectMapper;
        this.schemaGeneratorProvider = schemaGeneratorProvider;
        this.parameterType = parameterType;
        this.outputType = outputType;
        this.name = name;
        this.title = title;
        this.description = description;
    }

    public String name() {
        return name;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /** The JSON schema of the tool's parameters, as tools/list shows it. */
    public ObjectNode inputSchema() {
        return schemaGeneratorProvider.get().generateSchema(parameterType.getType());
    }

    /** Runs the tool for the caller with the arguments of a tools/call request, read as P. */
    public O call(PermissionHelper permissionHelper, Map<String, Object> arguments) {
        final P parameters = objectMapper.convertValue(arguments == null ? Map.of() : arguments,
                objectMapper.getTypeFactory().constructType(parameterType));
        return apply(permissionHelper, parameters);
    }

    /** The tool's result as the text of the reply: a String as it is, anything else as JSON. */
    public String outputText(O output) {
        if (output instanceof String text) {
            return text;
        }
        try {
            return objectMapper.writerFor(objectMapper.getTypeFactory().constructType(outputType)).writeValueAsString(output);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the result of tool " + name, e);
        }
    }

    protected abstract O apply(PermissionHelper permissionHelper, P parameters);
}
