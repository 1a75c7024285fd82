package org.zennoren.plugins.illuminate.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deep merge of nested maps, e.g. to lay a fixed mapping over an index template.
 */
public final class NestedMapMerger {
    private NestedMapMerger() {
    }

    /**
     * Returns a new map with the entries of both maps. Where both hold a map under the same key,
     * those maps are merged the same way; otherwise the value of the overlay wins. Neither argument
     * is changed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> overlay) {
        final Map<String, Object> merged = new LinkedHashMap<>(base);
        overlay.forEach((key, value) -> {
            final Object existing = merged.get(key);
            if (existing instanceof Map && value instanceof Map) {
                merged.put(key, mergeMaps((Map<String, Object>) existing, (Map<String, Object>) value));
            } else {
                merged.put(key, value);
            }
        });
        return merged;
    }
}
