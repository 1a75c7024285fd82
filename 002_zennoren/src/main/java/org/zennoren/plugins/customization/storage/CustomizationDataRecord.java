/*
 * Describes one document in the customization collection: a type key, an optional default flag and
 * a free-form payload, plus audit fields. It joins the shared Mongo entity support through
 * BuildableMongoEntity, and Jackson reads documents through the Builder.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_CustomizationDataRecord.Builder.class)
abstract class CustomizationDataRecord implements BuildableMongoEntity<CustomizationDataRecord, CustomizationDataRecord.Builder> {

  @Override
  @Id
  @ObjectId
  @Nullable
  public abstract String id();

  @JsonProperty
  @Nullable
  public abstract String type();

  /**
   * Stored under is_default, the name the storage filters query, so the two must stay in step.
   */
  @JsonProperty("is_default")
  @Nullable
  public abstract Boolean isDefault();

  /**
   * Any Jackson-serializable object can be stored here; on read it comes back untyped and must be
   * converted.
   */
  @JsonProperty
  @Nullable
  public abstract Object payload();

  @JsonProperty
  @Nullable
  public abstract DateTime lastUpdated();

  @JsonProperty
  @Nullable
  public abstract String lastUpdatedBy();

  public static Builder builder() {
    return new AutoValue_CustomizationDataRecord.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder implements BuildableMongoEntity.Builder<CustomizationDataRecord, Builder> {

    @Override
    @Id
    @ObjectId
    @JsonProperty
    public abstract Builder id(String id);

    @JsonProperty
    public abstract Builder type(String type);

    @JsonProperty("is_default")
    public abstract Builder isDefault(@Nullable Boolean isDefault);

    @JsonProperty
    public abstract Builder payload(Object payload);

    @JsonProperty
    public abstract Builder lastUpdated(DateTime lastUpdated);

    @JsonProperty
    public abstract Builder lastUpdatedBy(String lastUpdatedBy);

    @Override
    public abstract CustomizationDataRecord build();
  }

}
