// Stand-in for the host server's encrypted input configuration helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.encryption;

import java.util.HashMap;
import java.util.Map;

/** Input configurations whose secret values are stored as encrypted values (maps holding "encrypted_value"). */
public class EncryptedInputConfigs {
    private EncryptedInputConfigs() {
    }

    /**
     * The update's values win, except where the update leaves a stored encrypted value as it was
     * shown (an encrypted value without its content, or none): then the stored one is kept.
     */
    public static Map<String, Object> merge(Map<String, Object> stored, Map<String, Object> update) {
        final Map<String, Object> merged = new HashMap<>(update);
        stored.forEach((key, value) -> {
            if (isEncrypted(value) && (!update.containsKey(key) || keepStored(update.get(key)))) {
                merged.put(key, value);
            }
        });
        return merged;
    }

    private static boolean isEncrypted(Object value) {
        return value instanceof Map<?, ?> map && map.containsKey("encrypted_value");
    }

    private static boolean keepStored(Object value) {
        return value instanceof Map<?, ?> map && map.get("encrypted_value") == null && !Boolean.TRUE.equals(map.get("delete_value"));
    }
}
