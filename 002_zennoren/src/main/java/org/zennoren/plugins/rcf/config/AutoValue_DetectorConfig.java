/*
 * Immutable value behind DetectorConfig, stored in Mongo with id mapped to _id as an ObjectId and
 * every other field under its FIELD_* name. Instances come from Builder.build or
 * toBuilder().build(): the builder keeps nullable slots, checks the three required properties at
 * build time, and wraps entityField and stateId in Optionals so the value never holds a null
 * Optional. id is the only property that may be null, and equality, hashing and toString cover all
 * six fields.
 */
package org.zennoren.plugins.rcf.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.rcf.model.RCFType;

final class AutoValue_DetectorConfig extends DetectorConfig {

  private final @Nullable String id;

  private final String eventDefinitionId;

  private final RCFType rcfType;

  private final ForestConfig forestConfig;

  /**
   * Never null itself; an absent value is Optional.empty(), which is also the builder's starting
   * value.
   */
  private final Optional<String> entityField;

  private final Optional<String> stateId;

  private AutoValue_DetectorConfig(
          @Nullable String id,
          String eventDefinitionId,
          RCFType rcfType,
          ForestConfig forestConfig,
          Optional<String> entityField,
          Optional<String> stateId) {
    this.id = id;
    this.eventDefinitionId = eventDefinitionId;
    this.rcfType = rcfType;
    this.forestConfig = forestConfig;
    this.entityField = entityField;
    this.stateId = stateId;
  }

  /**
   * The only property that may be null, so a config can be built without an id.
   */
  @Id
  @ObjectId
  @JsonProperty(FIELD_ID)
  @Override
  public @Nullable String id() {
    return id;
  }

  @JsonProperty(FIELD_EVENT_DEFINITION_ID)
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty(FIELD_RCF_TYPE)
  @Override
  public RCFType rcfType() {
    return rcfType;
  }

  @JsonProperty(FIELD_FOREST_CONFIG)
  @Override
  public ForestConfig forestConfig() {
    return forestConfig;
  }

  @JsonProperty(FIELD_ENTITY_FIELD)
  @Override
  public Optional<String> entityField() {
    return entityField;
  }

  @JsonProperty(FIELD_STATE_ID)
  @Override
  public Optional<String> stateId() {
    return stateId;
  }

  @Override
  public String toString() {
    return "DetectorConfig{"
        + "id=" + id + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "rcfType=" + rcfType + ", "
        + "forestConfig=" + forestConfig + ", "
        + "entityField=" + entityField + ", "
        + "stateId=" + stateId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorConfig) {
      DetectorConfig that = (DetectorConfig) o;
      // id is compared null-safely through Objects.equals, while the other five are non-null by
      // construction and use plain equals. Optionals compare by their content, so two empty
      // Optionals are equal.
      return Objects.equals(this.id, that.id())
           && this.eventDefinitionId.equals(that.eventDefinitionId())
           && this.rcfType.equals(that.rcfType())
           && this.forestConfig.equals(that.forestConfig())
           && this.entityField.equals(that.entityField())
           && this.stateId.equals(that.stateId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as h = (h * 1000003) ^ field.hashCode(), in declaration order, with
    // a null id counting as 0; values equal under equals therefore always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= rcfType.hashCode();
    h$ *= 1000003;
    h$ ^= forestConfig.hashCode();
    h$ *= 1000003;
    h$ ^= entityField.hashCode();
    h$ *= 1000003;
    h$ ^= stateId.hashCode();
    return h$;
  }

  @Override
  public DetectorConfig.Builder toBuilder() {
    // Copies every field into a new Builder, so later changes to the builder never affect this
    // instance.
    return new Builder(this);
  }

  static final class Builder extends DetectorConfig.Builder {
    private @Nullable String id;
    private @Nullable String eventDefinitionId;
    private @Nullable RCFType rcfType;
    private @Nullable ForestConfig forestConfig;
    /**
     * Both start empty, so a config built without calling entityField or stateId is valid and
     * holds empty Optionals.
     */
    private Optional<String> entityField = Optional.empty();
    private Optional<String> stateId = Optional.empty();
    Builder() {
    }
    /**
     * Copy constructor used by toBuilder; the Optionals are taken over as they are, without being
     * wrapped again.
     */
    private Builder(DetectorConfig source) {
      this.id = source.id();
      this.eventDefinitionId = source.eventDefinitionId();
      this.rcfType = source.rcfType();
      this.forestConfig = source.forestConfig();
      this.entityField = source.entityField();
      this.stateId = source.stateId();
    }
    @Override
    public DetectorConfig.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventDefinitionId(String eventDefinitionId) {
      // The required setters reject null at once with NullPointerException; build() still checks
      // for the case where a setter was never called.
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public DetectorConfig.Builder rcfType(RCFType rcfType) {
      if (rcfType == null) {
        throw new NullPointerException("Null rcfType");
      }
      this.rcfType = rcfType;
      return this;
    }
    @Override
    public DetectorConfig.Builder forestConfig(ForestConfig forestConfig) {
      if (forestConfig == null) {
        throw new NullPointerException("Null forestConfig");
      }
      this.forestConfig = forestConfig;
      return this;
    }
    @Override
    public DetectorConfig.Builder entityField(@Nullable String entityField) {
      // A null argument becomes Optional.empty(), so passing null clears a value that toBuilder
      // copied over; stateId works the same way.
      this.entityField = Optional.ofNullable(entityField);
      return this;
    }
    @Override
    public DetectorConfig.Builder stateId(@Nullable String stateId) {
      this.stateId = Optional.ofNullable(stateId);
      return this;
    }
    @Override
    public DetectorConfig build() {
      // Collects the names of every missing property before throwing, so one message lists them
      // all: with only rcfType set, the message is "Missing required properties: eventDefinitionId
      // forestConfig".
      if (this.eventDefinitionId == null
          || this.rcfType == null
          || this.forestConfig == null) {
        StringBuilder missing = new StringBuilder();
        if (this.eventDefinitionId == null) {
          missing.append(" eventDefinitionId");
        }
        if (this.rcfType == null) {
          missing.append(" rcfType");
        }
        if (this.forestConfig == null) {
          missing.append(" forestConfig");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // id may still be null at this point and is passed on without any check.
      return new AutoValue_DetectorConfig(
          this.id,
          this.eventDefinitionId,
          this.rcfType,
          this.forestConfig,
          this.entityField,
          this.stateId);
    }
  }

}
