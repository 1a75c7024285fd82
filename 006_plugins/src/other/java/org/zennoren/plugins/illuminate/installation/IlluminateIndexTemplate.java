/*
 * Wraps a template body parsed from a bundle file and produces a per-set template by copying it
 * and setting the index pattern and order.
 */
package org.zennoren.plugins.illuminate.installation;

import java.util.HashMap;
import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.indexset.IndexSetConfig;

class IlluminateIndexTemplate implements IndexMappingTemplate {

    private final Map<String, Object> source;

    IlluminateIndexTemplate(Map<String, Object> source) {
        this.source = source;
    }

    @Override
    public Map<String, Object> toTemplate(IndexSetConfig indexSetConfig, String indexPattern, int order) {
        // Only the top-level map is copied, so repeated calls never change the shared source map.
        final Map<String, Object> template = new HashMap<>(source);

        template.put("index_patterns", indexPattern);
        template.put("order", order);

        return template;
    }
}
