/*
 * Describes a request to retrieve specific messages from one stream, of the INTERNAL kind, as an
 * AutoValue type that Jackson writes and reads. Reading starts from create(), which presets only
 * the type, then applies each JSON property through its annotated setter and ends with build().
 * data_lake_id, stream_id and messages must be supplied; timeout may be absent and stays null.
 */
package org.zennoren.plugins.datalake.iceberg.retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.datalake.common.retrieval.MultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;

/**
 * NON_ABSENT drops a null timeout from written JSON instead of writing it as null.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonTypeName(InternalDataLakeMultipleMessagesRetrievalRequest.NAME)
@JsonDeserialize(builder = InternalDataLakeMultipleMessagesRetrievalRequest.Builder.class)
@AutoValue
public abstract class InternalDataLakeMultipleMessagesRetrievalRequest implements MultipleMessagesRetrievalRequest {

    public static final String NAME = "INTERNAL";

    @Override
    @JsonProperty(value = "type")
    public abstract String type();

    @JsonProperty(value = "stream_id", required = true)
    public abstract String streamId();

    @AutoValue.Builder
    public static abstract class Builder {

        /**
         * Jackson starts every read here; only type is preset, so data_lake_id, stream_id and
         * messages must all come from the payload.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_InternalDataLakeMultipleMessagesRetrievalRequest.Builder()
                    .type(NAME);
        }

        @JsonProperty(value = "type")
        public abstract Builder type(String type);

        @JsonProperty(value = "data_lake_id")
        public abstract Builder dataLakeId(String dataLakeId);

        @JsonProperty(value = "stream_id", required = true)
        public abstract Builder streamId(String streamId);

        /**
         * Optional: leaving it out, or sending null, leaves the built request with a null timeout.
         */
        @JsonProperty(value = "timeout")
        public abstract Builder timeout(Long timeout);

        @JsonProperty(value = "messages", required = true)
        public abstract Builder messages(List<DataLakeMessage> messages);

        public abstract InternalDataLakeMultipleMessagesRetrievalRequest build();
    }

}
