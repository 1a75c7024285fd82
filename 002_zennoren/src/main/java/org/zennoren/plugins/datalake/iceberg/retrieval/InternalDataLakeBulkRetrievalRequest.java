/*
 * Describes a bulk retrieval request of the INTERNAL kind as an AutoValue type that Jackson both
 * writes and reads. Reading goes through Builder: Jackson calls create(), which presets the type,
 * an AND operator and an empty filter set, then applies each JSON property through the matching
 * annotated setter and finishes with build(). Properties without a preset, namely data_lake_id,
 * stream_ids and inclusion_type, must come from the payload or the caller, otherwise build()
 * throws IllegalStateException.
 */
package org.zennoren.plugins.datalake.iceberg.retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.ws.rs.DefaultValue;

import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalBulkRequest;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;

/**
 * NON_ABSENT keeps null values out of the written JSON; the builder named here is how Jackson
 * reads this type back.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonTypeName(InternalDataLakeBulkRetrievalRequest.NAME)
@JsonDeserialize(builder = InternalDataLakeBulkRetrievalRequest.Builder.class)
@AutoValue
public abstract class InternalDataLakeBulkRetrievalRequest implements RetrievalBulkRequest {

    /**
     * Used both as the Jackson type name and as the type value preset by create(), so the two stay
     * in step.
     */
    public static final String NAME = "INTERNAL";

    @Override
    @JsonProperty(value = "type")
    public abstract String type();

    @JsonProperty(value = "stream_ids", required = true)
    public abstract Set<String> streamIds();

    @JsonProperty(value = "inclusion_type")
    @DefaultValue("BOTH")
    public abstract IcebergFilter.InclusionType inclusionType();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_InternalDataLakeBulkRetrievalRequest.Builder()
                    .type(NAME)
                    .operator(RetrievalFilter.Operator.AND) // Add default value for 'operator'
                    .retrievalFieldFilters(Set.of());  // Add default value for 'retrievalFieldFilters'
        }

        /**
         * A type property in the payload replaces the preset NAME, since later setter calls
         * overwrite earlier ones.
         */
        @JsonProperty(value = "type")
        public abstract Builder type(String type);

        @JsonProperty(value = "data_lake_id")
        public abstract Builder dataLakeId(String dataLakeId);

        @JsonProperty(value = "stream_ids", required = true)
        public abstract Builder streamIds(Set<String> streamIds);

        @JsonProperty(value = "inclusion_type")
        public abstract Builder inclusionType(IcebergFilter.InclusionType inclusionType);

        @JsonProperty(value = "field_filters")
        public abstract Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters);

        @JsonProperty(value = "operator")
        public abstract Builder operator(RetrievalFilter.Operator operator);

        public abstract InternalDataLakeBulkRetrievalRequest build();
    }

}
