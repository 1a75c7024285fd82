// Stand-in for the host server's Jackson type references: the server that loads the plug-ins is not part of this project.
package org.graylog2.jackson;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public final class TypeReferences {
    public static final TypeReference<Map<String, Object>> MAP_STRING_OBJECT = new TypeReference<>() {};
    public static final TypeReference<Map<String, String>> MAP_STRING_STRING = new TypeReference<>() {};
    public static final TypeReference<Map<Object, Object>> MAP_OBJECT_OBJECT = new TypeReference<>() {};

    private TypeReferences() {
    }
}
