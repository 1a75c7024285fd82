package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zennoren.plugins.datalake.iceberg.IcebergSchemaRegistry;

/**
 * A field that retrievals can filter on: the type its value must have, whether it is filtered in
 * memory (list columns) instead of by an Iceberg expression, and whether the value is lowercased
 * like the column is when it is written.
 */
public record FilterTypeInfo(@JsonProperty("field_name") String fieldName,
                             @JsonIgnore Class<?> clazz,
                             @JsonProperty("in_memory_filter") boolean inMemoryFilter,
                             @JsonIgnore boolean normalizeValue) {

    public static final FilterTypeInfo COLUMN_ID =
            new FilterTypeInfo(IcebergSchemaRegistry.COLUMN_ID, String.class, false, false);

    /**
     * The filterable columns by name. The writer lowercases the additional fields, not the streams.
     */
    public static final Map<String, FilterTypeInfo> ALL_FILTERS = allFilters();

    @JsonProperty("type")
    public String type() {
        return clazz.getSimpleName().toLowerCase(java.util.Locale.ROOT);
    }

    private static Map<String, FilterTypeInfo> allFilters() {
        final Map<String, FilterTypeInfo> filters = new HashMap<>();
        IcebergSchemaRegistry.ADDITIONAL_FIELDS.forEach(field -> filters.put(field,
                new FilterTypeInfo(field, String.class, false, true)));
        filters.put(IcebergSchemaRegistry.COLUMN_ASSOCIATED_ASSETS,
                new FilterTypeInfo(IcebergSchemaRegistry.COLUMN_ASSOCIATED_ASSETS, Collection.class, true, true));
        filters.put(IcebergSchemaRegistry.COLUMN_STREAMS,
                new FilterTypeInfo(IcebergSchemaRegistry.COLUMN_STREAMS, Collection.class, true, false));
        return Map.copyOf(filters);
    }
}
