/*
 * Persisted state for an Azure logs input, holding the last checkpoint time. Jackson writes the
 * time under "azure_checkpoint" and reads it back through the Builder, whose factory presets type
 * to NAME.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * Input state data holding the last checkpoint time of an Azure logs input.
 */
@Deprecated
@JsonAutoDetect()
@JsonTypeName(AzureLogsCheckpoints.NAME)
@JsonDeserialize(builder = AzureLogsCheckpoints.Builder.class)
@AutoValue
public abstract class AzureLogsCheckpoints implements InputStateData {

  /**
   * Both the JSON type name for this state and the value that builder() puts in type().
   */
  public static final String NAME = "azure_log_checkpoint";
  private static final String FIELD_AZURE_CHECKPOINT_TIME = "azure_checkpoint";

  @JsonProperty(FIELD_AZURE_CHECKPOINT_TIME)
  @Nullable
  public abstract DateTime azureTime();

  @AutoValue.Builder
  public abstract static class Builder implements InputStateData.Builder<Builder> {

    /**
     * Jackson starts deserialization here, so type is already NAME even when the JSON omits it.
     */
    @JsonCreator
    public static Builder create() {
      return builder();
    }

    /**
     * Shares its key with the getter, so written JSON reads back into the same field.
     */
    @JsonProperty(FIELD_AZURE_CHECKPOINT_TIME)
    public abstract Builder azureTime(@Nullable DateTime azureTime);

    public abstract AzureLogsCheckpoints build();
  }

  public static AzureLogsCheckpoints.Builder builder() {
    return new AutoValue_AzureLogsCheckpoints.Builder().type(NAME);
  }
}
