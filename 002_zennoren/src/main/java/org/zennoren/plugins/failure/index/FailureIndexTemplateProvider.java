package org.zennoren.plugins.failure.index;

import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.template.BasicIndexTemplateProvider;

/**
 * The index template of the failure index set ("failures" template type): the fields that
 * FailureIndexWriter writes, with the failed message kept as an object that is not indexed.
 */
public class FailureIndexTemplateProvider extends BasicIndexTemplateProvider<IndexMappingTemplate> {
    public static final String FAILURE_TEMPLATE_TYPE = "failures";

    @Override
    protected IndexMappingTemplate createTemplateInstance() {
        return indexPattern -> Map.of(
                "index_patterns", indexPattern,
                "mappings", Map.of(
                        "dynamic", false,
                        "properties", Map.of(
                                "failure_type", Map.of("type", "keyword"),
                                "failure_cause", Map.of("type", "keyword"),
                                "failure_details", Map.of("type", "text"),
                                "message", Map.of("type", "text"),
                                "timestamp", Map.of("type", "date"),
                                "source_message_id", Map.of("type", "keyword"),
                                "target_index", Map.of("type", "keyword"),
                                "failed_message", Map.of("type", "object", "enabled", false))));
    }
}
