/*
 * Common type for pushed-down filters: each implementation renders itself as an Iceberg
 * Expression, and Jackson picks the subtype from the type property.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.iceberg.expressions.Expression;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TimeRangeFilterExpression.class, name = "time_range_filter"),
        @JsonSubTypes.Type(value = MultipleFilterExpression.class, name = "multiple_filter"),
        @JsonSubTypes.Type(value = FieldFilterExpression.class, name = "field_filter")
})
public interface IcebergFilter {

    Expression toExpression();

    // Decides which rows a time range keeps by their indexed flag; TimeRangeFilterExpression
    // defines the exact predicates.
    enum InclusionType {
        DATA_LAKE_ONLY,
        INDEXER_ONLY,
        BOTH
    }
}
