/*
 * Defines the pdf create-command: the shared command fields plus a group field, deserialized
 * through its Builder. The @JsonTypeName value is the pdf subtype name that PDFStrategyModule
 * registers, which lets a polymorphic CreateAggregationCommand payload resolve to this class.
 * createDefault seeds the builder's strategy before Jackson applies the JSON properties.
 */
package org.zennoren.plugins.outliers.pdf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/**
 * Asks for the distribution of one field's terms over the time of day.
 */
@AutoValue
@JsonAutoDetect
@JsonTypeName(PDFStrategyModule.STRATEGY_NAME)
@JsonDeserialize(builder = CreatePDFAggregationCommand.Builder.class)
public abstract class CreatePDFAggregationCommand implements CreateAggregationCommand {
    /**
     * One name is shared by the getter and the builder setter, so JSON reads and writes both use
     * group_field.
     */
    private static final String FIELD_GROUP_FIELD = "group_field";

    @JsonProperty(FIELD_GROUP_FIELD)
    public abstract String groupField();

    @AutoValue.Builder
    public abstract static class Builder extends CreateAggregationCommand.Builder<Builder, CreatePDFAggregationCommand> {
        @JsonProperty("strategy")
        public abstract Builder strategy(String strategy);

        @JsonProperty(FIELD_GROUP_FIELD)
        public abstract Builder groupField(String groupField);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("query")
        public abstract Builder query(String query);

        /**
         * Jackson starts from this builder with strategy preset to pdf, so a body without strategy
         * still passes build(), while groupField, timerange, streams and query must come from the
         * JSON.
         */
        @JsonCreator
        public static Builder createDefault() {
            return new AutoValue_CreatePDFAggregationCommand.Builder().strategy(PDFStrategyModule.STRATEGY_NAME);
        }

        @Override
        public abstract CreatePDFAggregationCommand build();
    }
}
