// Stand-in for the host server's index mappings: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer;

import java.util.Map;

/**
 * The index template (settings and field mappings) of indices that match a pattern, as a map or as
 * a Template made from that map.
 */
public interface IndexMappingTemplate {
    Map<String, Object> toTemplate(String indexPattern);

    @SuppressWarnings("unchecked")
    default org.graylog2.indexer.indices.Template toTemplate(org.graylog2.indexer.indexset.IndexSetMappingTemplate indexSetConfig, Long order) {
        final Map<String, Object> template = toTemplate(indexSetConfig.indexWildcard());
        return org.graylog2.indexer.indices.Template.create(indexSetConfig.indexWildcard(),
                new org.graylog2.indexer.indices.Template.Mappings((Map<String, Object>) template.getOrDefault("mappings", Map.of())),
                order,
                new org.graylog2.indexer.indices.Template.Settings((Map<String, Object>) template.getOrDefault("settings", Map.of())));
    }
}
