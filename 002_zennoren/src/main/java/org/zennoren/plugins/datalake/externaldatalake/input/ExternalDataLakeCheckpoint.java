package org.zennoren.plugins.datalake.externaldatalake.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.time.Instant;

import org.graylog2.inputs.persistence.InputStateData;

/**
 * How far an external data lake input has read: the end of the last time span it retrieved.
 */
@JsonTypeName(ExternalDataLakeCheckpoint.NAME)
public record ExternalDataLakeCheckpoint(@JsonProperty("type") String type,
                                         @JsonProperty("read_until") Instant readUntil) implements InputStateData {
    public static final String NAME = "external_datalake_retrieval_checkpoint";

    @JsonCreator
    public ExternalDataLakeCheckpoint {
        type = type == null ? NAME : type;
    }

    public static ExternalDataLakeCheckpoint readUntil(Instant readUntil) {
        return new ExternalDataLakeCheckpoint(NAME, readUntil);
    }
}
