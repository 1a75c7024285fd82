/*
 * Abstract value type for a multiple-messages retrieval request to an external data lake that
 * Jackson builds through the nested Builder. Its create() method presets only type to EXTERNAL.
 * Data_lake_id, messages and table must come from the input, otherwise build() throws. Timeout is
 * optional. Because of the NON_ABSENT setting, a missing timeout is left out of the JSON output
 * instead of being written as null.
 */
package org.zennoren.plugins.datalake.externaldatalake.retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.datalake.common.retrieval.MultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonTypeName(ExternalDataLakeMultipleMessagesRetrievalRequest.NAME)
@JsonDeserialize(builder = ExternalDataLakeMultipleMessagesRetrievalRequest.Builder.class)
@AutoValue
public abstract class ExternalDataLakeMultipleMessagesRetrievalRequest implements MultipleMessagesRetrievalRequest {

    /**
     * Uses the same EXTERNAL type name as ExternalDataLakeBulkRetrievalRequest; the two types
     * implement different request interfaces.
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
         * Only type gets a default here, so unlike the bulk request there are no preset filters or
         * operator.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ExternalDataLakeMultipleMessagesRetrievalRequest.Builder()
                    .type(NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("data_lake_id")
        public abstract Builder dataLakeId(String dataLakeId);

        @JsonProperty(value = "table", required = true)
        public abstract Builder table(String table);

        /**
         * Optional; leaving it out of the JSON keeps the builder's timeout null, which build()
         * accepts.
         */
        @JsonProperty("timeout")
        public abstract Builder timeout(Long timeout);

        @JsonProperty(value = "messages", required = true)
        public abstract Builder messages(List<DataLakeMessage> messages);

        public abstract ExternalDataLakeMultipleMessagesRetrievalRequest build();
    }

}
