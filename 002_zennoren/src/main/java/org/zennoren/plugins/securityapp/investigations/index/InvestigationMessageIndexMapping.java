package org.zennoren.plugins.securityapp.investigations.index;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;

/**
 * Index template of the investigation messages index set: the messages added to investigations as
 * evidence, copied with their fields. Strings are kept as keywords, the message text is analysed,
 * and the timestamp is a date in the search server's message format.
 */
public abstract class InvestigationMessageIndexMapping implements IndexMappingTemplate {
    static final String DATE_FORMAT = "uuuu-MM-dd HH:mm:ss.SSS";

    @Override
    public Map<String, Object> toTemplate(String indexPattern) {
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("message", Map.of("type", "text", "analyzer", "standard"));
        properties.put("full_message", Map.of("type", "text", "analyzer", "standard"));
        properties.put("source", Map.of("type", "text", "analyzer", "analyzer_keyword", "fielddata", true));
        properties.put("timestamp", Map.of("type", "date", "format", DATE_FORMAT));
        properties.put("streams", Map.of("type", "keyword"));

        final Map<String, Object> mappings = Map.of(
                "dynamic_templates", List.of(Map.of("store_generic", Map.of(
                        "match_mapping_type", "string",
                        "mapping", Map.of("type", "keyword")))),
                "properties", properties);
        final Map<String, Object> settings = Map.of("index", Map.of("analysis", Map.of("analyzer",
                Map.of("analyzer_keyword", Map.of("tokenizer", "keyword", "filter", "lowercase")))));
        return Map.of("index_patterns", List.of(indexPattern), "settings", settings, "mappings", mappings);
    }
}
