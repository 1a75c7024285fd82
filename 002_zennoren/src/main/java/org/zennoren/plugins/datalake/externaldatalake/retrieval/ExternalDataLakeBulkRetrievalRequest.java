/*
 * Abstract value type for an external bulk retrieval request that Jackson reads and writes through
 * the nested Builder. Its create() method is the starting point for deserialization. It presets
 * type to EXTERNAL, the operator to AND and the filters to an empty set, so JSON input needs to
 * supply only data_lake_id and table. Jackson then calls the annotated setters by property name
 * and finishes with build().
 */
package org.zennoren.plugins.datalake.externaldatalake.retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import org.zennoren.plugins.datalake.rest.RetrievalBulkRequest;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonTypeName(ExternalDataLakeBulkRetrievalRequest.NAME)
@JsonDeserialize(builder = ExternalDataLakeBulkRetrievalRequest.Builder.class)
@AutoValue
public abstract class ExternalDataLakeBulkRetrievalRequest implements RetrievalBulkRequest {

    /**
     * Used both as the JSON type name and as the default value of type() that create() sets.
     */
    public static final String NAME = "EXTERNAL";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty(value = "table", required = true)
    public abstract String table();

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson starts every deserialized instance here; properties missing from the JSON keep
         * these defaults, while data_lake_id and table must arrive or build() throws
         * IllegalStateException.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ExternalDataLakeBulkRetrievalRequest.Builder()
                    .type(NAME)
                    .operator(RetrievalFilter.Operator.AND)
                    .retrievalFieldFilters(Set.of());
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("data_lake_id")
        public abstract Builder dataLakeId(String dataLakeId);

        @JsonProperty(value = "table", required = true)
        public abstract Builder table(String table);

        @JsonProperty("field_filters")
        public abstract Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters);

        @JsonProperty("operator")
        public abstract Builder operator(RetrievalFilter.Operator operator);

        public abstract ExternalDataLakeBulkRetrievalRequest build();
    }

}
