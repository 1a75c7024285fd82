/*
 * Polymorphic results of a completed aggregation, typed by their existing "strategy" property:
 * "field_metrics" maps to field metrics results and "pdf" to PDF results. The property stays
 * visible to the chosen class, and input that lacks it is read as field metrics results.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.plugins.outliers.fieldmetrics.CompletedFieldMetricsAggregation;
import org.zennoren.plugins.outliers.pdf.CompletedPDFAggregation;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = Results.FIELD_STRATEGY,
        visible = true,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        defaultImpl = CompletedFieldMetricsAggregation.class
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = CompletedFieldMetricsAggregation.class, name = "field_metrics"),
        @JsonSubTypes.Type(value = CompletedPDFAggregation.class, name = "pdf")
})
public interface Results {
    String FIELD_STRATEGY = "strategy";

    @JsonProperty(FIELD_STRATEGY)
    String strategy();
}
