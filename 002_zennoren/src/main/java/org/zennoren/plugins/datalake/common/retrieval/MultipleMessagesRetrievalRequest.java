package org.zennoren.plugins.datalake.common.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;

import java.util.List;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;

/**
 * A request to retrieve the given messages from one data lake right away. Its "type" tells the
 * internal data lake from an external one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface MultipleMessagesRetrievalRequest {
    @JsonProperty("type")
    String type();

    @JsonProperty("data_lake_id")
    String dataLakeId();

    /**
     * Milliseconds the retrieval may take; null for the default.
     */
    @Nullable
    @JsonProperty("timeout")
    Long timeout();

    @JsonProperty("messages")
    List<DataLakeMessage> messages();
}
