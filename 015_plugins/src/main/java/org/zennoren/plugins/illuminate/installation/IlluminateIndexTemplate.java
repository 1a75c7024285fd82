package org.zennoren.plugins.illuminate.installation;

import io.trino.hadoop.$internal.com.google.common.base.Objects;

import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.indexset.IndexSetMappingTemplate;
import org.graylog2.indexer.indices.Template;

/**
 * Index template built from a raw source map, reading its "mappings" and "settings" entries.
 */
class IlluminateIndexTemplate implements IndexMappingTemplate {
    private final Map<String, Object> source;

    IlluminateIndexTemplate(Map<String, Object> source) {
        this.source = source;
    }

    @Override
    public Template toTemplate(IndexSetMappingTemplate indexSetConfig, Long order) {
        final Template.Mappings mappings = new Template.Mappings((Map<String, Object>) source.get("mappings"));
        // A missing "settings" entry becomes an empty map; a value that is not a Map throws
        // ClassCastException.
        final Template.Settings settings = new Template.Settings(Objects.firstNonNull((Map<String, Object>) source.get("settings"), Map.of()));

        return Template.create(indexSetConfig.indexWildcard(), mappings, order, settings);
    }
}
