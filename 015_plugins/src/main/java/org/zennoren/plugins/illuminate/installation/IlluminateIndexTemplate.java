/*
 * Turns a raw template map into an index template: "mappings" is used as is, and "settings" falls
 * back to an empty map when absent. The string overload wraps the pattern in an
 * IndexSetMappingTemplate with a null second argument and order 0, builds the Template, then
 * converts it back to a map.
 */
package org.zennoren.plugins.illuminate.installation;

import com.google.common.base.MoreObjects;

import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.indexset.IndexSetMappingTemplate;
import org.graylog2.indexer.indices.Template;

class IlluminateIndexTemplate implements IndexMappingTemplate {
    private final Map<String, Object> source;

    IlluminateIndexTemplate(Map<String, Object> source) {
        this.source = source;
    }

    @Override
    public Map<String, Object> toTemplate(String indexPattern) {
        return toTemplate(new IndexSetMappingTemplate(indexPattern, null), 0L).toMap();
    }

    @Override
    public Template toTemplate(IndexSetMappingTemplate indexSetConfig, Long order) {
        final Template.Mappings mappings = new Template.Mappings((Map<String, Object>) source.get("mappings"));
        final Template.Settings settings = new Template.Settings(MoreObjects.firstNonNull((Map<String, Object>) source.get("settings"), Map.of()));

        return Template.create(indexSetConfig.indexWildcard(), mappings, order, settings);
    }
}
