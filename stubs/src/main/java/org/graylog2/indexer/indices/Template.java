// Stand-in for the host server's index template: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An index template: the index patterns it applies to, its mappings, order and settings. */
public record Template(List<String> indexPatterns, Mappings mappings, Long order, Settings settings) {
    public static Template create(String indexPattern, Mappings mappings, Long order, Settings settings) {
        return new Template(List.of(indexPattern), mappings, order, settings);
    }

    /** The template as the search server takes it. */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("index_patterns", indexPatterns);
        map.put("mappings", mappings.map());
        map.put("order", order);
        map.put("settings", settings.map());
        return map;
    }

    public record Mappings(Map<String, Object> map) {
    }

    public record Settings(Map<String, Object> map) {
    }
}
