// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** A value in a content pack: a plain value, or the name of a parameter whose value is given on install. */
public record ValueReference(@JsonProperty("@type") String valueType, @JsonProperty("@value") Object value) {
    public static final String PARAMETER = "parameter";

    public static ValueReference of(String value) {
        return new ValueReference("string", value);
    }

    public static ValueReference of(boolean value) {
        return new ValueReference("boolean", value);
    }

    public static ValueReference of(int value) {
        return new ValueReference("integer", value);
    }

    public static ValueReference of(Enum<?> value) {
        return new ValueReference("string", value.name());
    }

    /** null for a null value. */
    public static ValueReference ofNullable(String value) {
        return value == null ? null : of(value);
    }

    private Object resolve(Map<String, ValueReference> parameters) {
        if (PARAMETER.equals(valueType)) {
            final ValueReference parameter = parameters.get(String.valueOf(value));
            if (parameter == null) {
                throw new IllegalArgumentException("Missing parameter " + value);
            }
            return parameter.resolve(parameters);
        }
        return value;
    }

    public String asString(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved == null ? null : String.valueOf(resolved);
    }

    public boolean asBoolean(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(resolved));
    }

    public static ValueReference of(long value) {
        return new ValueReference("long", value);
    }

    /** The value as a string, for a value that is not a parameter. */
    public String asString() {
        return asString(Map.of());
    }

    public long asLong(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(resolved));
    }

    public int asInteger(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(resolved));
    }
}
