// Stand-in for the host server's input configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The values an input, transport or codec was configured with. */
public class Configuration {
    private final Map<String, Object> source;

    public Configuration(Map<String, Object> source) {
        this.source = source == null ? new HashMap<>() : new HashMap<>(source);
    }

    public Map<String, Object> getSource() {
        return Collections.unmodifiableMap(source);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean stringIsSet(String key) {
        final String value = getString(key);
        return value != null && !value.isBlank();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        final Object value = source.get(key);
        if (value instanceof Number n) {
            return n.intValue();
        }
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final Object value = source.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    /** A secret field: stored as an encrypted value (or its map form). */
    public org.graylog2.security.encryption.EncryptedValue getEncryptedValue(String key) {
        final Object value = source.get(key);
        if (value instanceof org.graylog2.security.encryption.EncryptedValue encrypted) {
            return encrypted;
        }
        if (value instanceof Map<?, ?> map) {
            return org.graylog2.security.encryption.EncryptedValue.builder()
                    .value((String) map.get("encrypted_value"))
                    .salt((String) map.get("salt"))
                    .build();
        }
        return null;
    }
}
