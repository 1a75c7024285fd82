/*
 * Index template provider for the asset history index set. For a given index pattern it builds a
 * template that maps the listed asset fields with explicit types. Every other string field falls
 * back to keyword, so history documents can be filtered and aggregated on any string value.
 */
package org.zennoren.plugins.securityapp.asset.history;

import java.util.List;
import java.util.Map;

import org.graylog2.indexer.IndexMappingTemplate;
import org.graylog2.indexer.template.BasicIndexTemplateProvider;

/**
 * The index template of the asset history index set ("asset-history" template type): the fields
 * of the asset states that IndexedAssetHistory writes, names and ids as keywords so that they can
 * be filtered and aggregated on.
 */
public class AssetIndexTemplateProvider extends BasicIndexTemplateProvider<IndexMappingTemplate> {
    public static final String ASSET_HISTORY_TEMPLATE_TYPE = "asset-history";

    /**
     * One unmodifiable keyword mapping, reused by the dynamic template and every keyword property.
     */
    private static final Map<String, Object> KEYWORD = Map.of("type", "keyword");

    @Override
    protected IndexMappingTemplate createTemplateInstance() {
        // Returns a function from index pattern to template map. Only "message" is analysed as
        // full text. The two date fields must use the year-month-day hours:minutes:seconds.millis
        // pattern given here. Map.of and Map.ofEntries throw IllegalArgumentException on a
        // repeated key, so adding a property that is already listed fails when the template is
        // built.
        return indexPattern -> Map.of(
                "index_patterns", indexPattern,
                "mappings", Map.of(
                        "dynamic_templates", List.of(Map.of("strings_as_keywords", Map.of(
                                "match_mapping_type", "string",
                                "mapping", KEYWORD))),
                        "properties", Map.ofEntries(
                                Map.entry("timestamp", Map.of("type", "date", "format", "uuuu-MM-dd HH:mm:ss.SSS")),
                                Map.entry("original_asset_creation_time", Map.of("type", "date", "format", "uuuu-MM-dd HH:mm:ss.SSS")),
                                Map.entry("message", Map.of("type", "text", "analyzer", "standard")),
                                Map.entry("asset_id", KEYWORD),
                                Map.entry("asset_type", KEYWORD),
                                Map.entry("name", KEYWORD),
                                Map.entry("action", KEYWORD),
                                Map.entry("source", KEYWORD),
                                Map.entry("priority", Map.of("type", "long")),
                                Map.entry("risk_score", Map.of("type", "double")),
                                Map.entry("schema_version", Map.of("type", "long")),
                                Map.entry("streams", KEYWORD))));
    }
}
