/*
 * Holds one immutable detector configuration, which can only be made through the nested Builder.
 * Callers set properties on the Builder, and build() checks that every required one is present
 * before it calls the private constructor. The accessors carry Jackson annotations that give each
 * property its snake_case JSON name, and MongoJack annotations that map id to the document key.
 * equals and hashCode both walk every property in the same fixed order, so two values that compare
 * equal always hash alike.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_DetectorConfig extends DetectorConfig {

  @Nullable
  private final String id;

  private final String scope;

  private final String name;

  private final String title;

  private final String description;

  @Nullable
  private final String remediationSteps;

  /**
   * The primitive fields have no null state, so the Builder tracks whether each was set with a
   * separate bit in setFlags rather than by checking for null.
   */
  private final boolean enabled;

  private final boolean wasCreated;

  @Nullable
  private final String currentStatus;

  @Nullable
  private final Integer queuePlace;

  @Nullable
  private final String timeField;

  @Nullable
  private final List<String> indices;

  @Nullable
  private final List<FeatureField> featureFields;

  @Nullable
  private final List<String> categoryField;

  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  @Nullable
  private final String error;

  @Nullable
  private final String openSearchId;

  @Nullable
  private final DateTime lastAnomalyResultsRetrieved;

  @Nullable
  private final String eventDefinitionId;

  private final boolean eventDefinitionEnabled;

  @Nullable
  private final String eventProcedureId;

  /**
   * Does no checking of its own; it is private, so the only caller is Builder.build(), which has
   * already enforced the non-null and must-be-set rules.
   */
  private AutoValue_DetectorConfig(
          @Nullable String id,
          String scope,
          String name,
          String title,
          String description,
          @Nullable String remediationSteps,
          boolean enabled,
          boolean wasCreated,
          @Nullable String currentStatus,
          @Nullable Integer queuePlace,
          @Nullable String timeField,
          @Nullable List<String> indices,
          @Nullable List<FeatureField> featureFields,
          @Nullable List<String> categoryField,
          int detectorIntervalMinutes,
          int windowDelayMinutes,
          int shingleSize,
          @Nullable String error,
          @Nullable String openSearchId,
          @Nullable DateTime lastAnomalyResultsRetrieved,
          @Nullable String eventDefinitionId,
          boolean eventDefinitionEnabled,
          @Nullable String eventProcedureId) {
    this.id = id;
    this.scope = scope;
    this.name = name;
    this.title = title;
    this.description = description;
    this.remediationSteps = remediationSteps;
    this.enabled = enabled;
    this.wasCreated = wasCreated;
    this.currentStatus = currentStatus;
    this.queuePlace = queuePlace;
    this.timeField = timeField;
    this.indices = indices;
    this.featureFields = featureFields;
    this.categoryField = categoryField;
    this.detectorIntervalMinutes = detectorIntervalMinutes;
    this.windowDelayMinutes = windowDelayMinutes;
    this.shingleSize = shingleSize;
    this.error = error;
    this.openSearchId = openSearchId;
    this.lastAnomalyResultsRetrieved = lastAnomalyResultsRetrieved;
    this.eventDefinitionId = eventDefinitionId;
    this.eventDefinitionEnabled = eventDefinitionEnabled;
    this.eventProcedureId = eventProcedureId;
  }

  @JsonProperty(value = "id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  /**
   * The JSON key carries a leading underscore ("_scope"), unlike the other keys, so anything
   * reading or writing the JSON by hand must use that exact name.
   */
  @JsonProperty(value = "_scope")
  @Override
  public String scope() {
    return scope;
  }

  @JsonProperty(value = "name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  /**
   * The HTML sanitizer converter runs only when Jackson serializes this value; the field and this
   * accessor keep the text as it was passed to the builder.
   */
  @JsonProperty(value = "description")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String description() {
    return description;
  }

  /**
   * Sanitized on JSON output in the same way as description, while the accessor returns the stored
   * text unchanged.
   */
  @JsonProperty(value = "remediation_steps")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Nullable
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty(value = "enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty(value = "was_created")
  @Override
  public boolean wasCreated() {
    return wasCreated;
  }

  @JsonProperty(value = "current_status")
  @Nullable
  @Override
  public String currentStatus() {
    return currentStatus;
  }

  @JsonProperty(value = "queue_place")
  @Nullable
  @Override
  public Integer queuePlace() {
    return queuePlace;
  }

  @JsonProperty(value = "time_field")
  @Nullable
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty(value = "indices")
  @Nullable
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty(value = "feature_fields")
  @Nullable
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

  @JsonProperty(value = "category_field")
  @Nullable
  @Override
  public List<String> categoryField() {
    return categoryField;
  }

  @JsonProperty(value = "detector_interval_minutes")
  @Override
  public int detectorIntervalMinutes() {
    return detectorIntervalMinutes;
  }

  @JsonProperty(value = "window_delay_minutes")
  @Override
  public int windowDelayMinutes() {
    return windowDelayMinutes;
  }

  @JsonProperty(value = "shingle_size")
  @Override
  public int shingleSize() {
    return shingleSize;
  }

  /**
   * Written under the key "error_message" rather than "error", and left out of the JSON entirely
   * when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "error_message")
  @Nullable
  @Override
  public String error() {
    return error;
  }

  /**
   * Left out of the JSON when null, so a config with no OpenSearch detector id has no
   * "opensearch_detector_id" key at all.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "opensearch_detector_id")
  @Nullable
  @Override
  public String openSearchId() {
    return openSearchId;
  }

  /**
   * Has no NON_NULL rule, so a null timestamp is written as an explicit JSON null instead of being
   * omitted.
   */
  @JsonProperty(value = "last_anomaly_results_retrieved")
  @Nullable
  @Override
  public DateTime lastAnomalyResultsRetrieved() {
    return lastAnomalyResultsRetrieved;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "event_definition_id")
  @Nullable
  @ObjectId
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "event_definition_enabled")
  @Override
  public boolean eventDefinitionEnabled() {
    return eventDefinitionEnabled;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(value = "event_procedure_id")
  @Nullable
  @Override
  public String eventProcedureId() {
    return eventProcedureId;
  }

  /**
   * Lists every property in declaration order, including the raw description and remediation text;
   * the HTML sanitizer plays no part here.
   */
  @Override
  public String toString() {
    return "DetectorConfig{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "enabled=" + enabled + ", "
        + "wasCreated=" + wasCreated + ", "
        + "currentStatus=" + currentStatus + ", "
        + "queuePlace=" + queuePlace + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "featureFields=" + featureFields + ", "
        + "categoryField=" + categoryField + ", "
        + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
        + "windowDelayMinutes=" + windowDelayMinutes + ", "
        + "shingleSize=" + shingleSize + ", "
        + "error=" + error + ", "
        + "openSearchId=" + openSearchId + ", "
        + "lastAnomalyResultsRetrieved=" + lastAnomalyResultsRetrieved + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "eventDefinitionEnabled=" + eventDefinitionEnabled + ", "
        + "eventProcedureId=" + eventProcedureId
        + "}";
  }

  /**
   * Accepts any DetectorConfig, not just this class, and reads the other side only through its
   * accessors. Nullable fields are compared null-safely, while non-null fields are dereferenced
   * directly, which relies on the builder invariant. List fields use List.equals, so element order
   * matters. The Joda DateTime is compared with DateTime.equals, which also checks chronology and
   * time zone, so the same instant in two zones is not equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorConfig) {
      DetectorConfig that = (DetectorConfig) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
           && this.scope.equals(that.scope())
           && this.name.equals(that.name())
           && this.title.equals(that.title())
           && this.description.equals(that.description())
           && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
           && this.enabled == that.enabled()
           && this.wasCreated == that.wasCreated()
           && (this.currentStatus == null ? that.currentStatus() == null : this.currentStatus.equals(that.currentStatus()))
           && (this.queuePlace == null ? that.queuePlace() == null : this.queuePlace.equals(that.queuePlace()))
           && (this.timeField == null ? that.timeField() == null : this.timeField.equals(that.timeField()))
           && (this.indices == null ? that.indices() == null : this.indices.equals(that.indices()))
           && (this.featureFields == null ? that.featureFields() == null : this.featureFields.equals(that.featureFields()))
           && (this.categoryField == null ? that.categoryField() == null : this.categoryField.equals(that.categoryField()))
           && this.detectorIntervalMinutes == that.detectorIntervalMinutes()
           && this.windowDelayMinutes == that.windowDelayMinutes()
           && this.shingleSize == that.shingleSize()
           && (this.error == null ? that.error() == null : this.error.equals(that.error()))
           && (this.openSearchId == null ? that.openSearchId() == null : this.openSearchId.equals(that.openSearchId()))
           && (this.lastAnomalyResultsRetrieved == null ? that.lastAnomalyResultsRetrieved() == null : this.lastAnomalyResultsRetrieved.equals(that.lastAnomalyResultsRetrieved()))
           && (this.eventDefinitionId == null ? that.eventDefinitionId() == null : this.eventDefinitionId.equals(that.eventDefinitionId()))
           && this.eventDefinitionEnabled == that.eventDefinitionEnabled()
           && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()));
    }
    return false;
  }

  /**
   * Starts from 1, and for each property in declaration order multiplies by 1000003 and then XORs
   * in that property's hash. Int overflow wraps silently, and that is acceptable for a hash. Null
   * contributes 0, ints are XORed in as they are, and booleans use 1231 or 1237 as
   * Boolean.hashCode does. For example, after id is null the running value is 1000003 ^ 0 =
   * 1000003, and the next step multiplies that by 1000003 before folding in scope. The order must
   * match equals, so add any new property to both.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= scope.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= wasCreated ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (currentStatus == null) ? 0 : currentStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (queuePlace == null) ? 0 : queuePlace.hashCode();
    h$ *= 1000003;
    h$ ^= (timeField == null) ? 0 : timeField.hashCode();
    h$ *= 1000003;
    h$ ^= (indices == null) ? 0 : indices.hashCode();
    h$ *= 1000003;
    h$ ^= (featureFields == null) ? 0 : featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= (categoryField == null) ? 0 : categoryField.hashCode();
    h$ *= 1000003;
    h$ ^= detectorIntervalMinutes;
    h$ *= 1000003;
    h$ ^= windowDelayMinutes;
    h$ *= 1000003;
    h$ ^= shingleSize;
    h$ *= 1000003;
    h$ ^= (error == null) ? 0 : error.hashCode();
    h$ *= 1000003;
    h$ ^= (openSearchId == null) ? 0 : openSearchId.hashCode();
    h$ *= 1000003;
    h$ ^= (lastAnomalyResultsRetrieved == null) ? 0 : lastAnomalyResultsRetrieved.hashCode();
    h$ *= 1000003;
    h$ ^= (eventDefinitionId == null) ? 0 : eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : eventProcedureId.hashCode();
    return h$;
  }

  /**
   * A mutable accumulator. Its reference fields start as null and its primitives start as false or
   * 0. Setters may be called any number of times, the last call wins, and each returns this so
   * calls can be chained.
   */
  static final class Builder extends DetectorConfig.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String scope;
    private @org.jspecify.annotations.Nullable String name;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String description;
    private String remediationSteps;
    private boolean enabled;
    private boolean wasCreated;
    private String currentStatus;
    private Integer queuePlace;
    private String timeField;
    private List<String> indices;
    private List<FeatureField> featureFields;
    private List<String> categoryField;
    private int detectorIntervalMinutes;
    private int windowDelayMinutes;
    private int shingleSize;
    private String error;
    private String openSearchId;
    private DateTime lastAnomalyResultsRetrieved;
    private String eventDefinitionId;
    private boolean eventDefinitionEnabled;
    private String eventProcedureId;
    // Bit mask of the required primitive properties that have been set.
    private byte setFlags;
    /**
     * No null check, because id is optional; a null here yields a config without an id.
     */
    @Override
    public DetectorConfig.Builder id(String id) {
      this.id = id;
      return this;
    }
    /**
     * Rejects null right away with a NullPointerException, so an unset scope can only mean the
     * setter was never called; name, title and description follow the same rule.
     */
    @Override
    public DetectorConfig.Builder scope(String scope) {
      if (scope == null) {
        throw new NullPointerException("Null scope");
      }
      this.scope = scope;
      return this;
    }
    @Override
    public DetectorConfig.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public DetectorConfig.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public DetectorConfig.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public DetectorConfig.Builder remediationSteps(String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    /**
     * Sets bit 1 even when the value is false, so false only counts once it has been set
     * explicitly; the field's default false alone does not satisfy build().
     */
    @Override
    public DetectorConfig.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      setFlags |= 1;
      return this;
    }
    @Override
    public DetectorConfig.Builder wasCreated(boolean wasCreated) {
      this.wasCreated = wasCreated;
      setFlags |= 2;
      return this;
    }
    @Override
    public DetectorConfig.Builder currentStatus(String currentStatus) {
      this.currentStatus = currentStatus;
      return this;
    }
    @Override
    public DetectorConfig.Builder queuePlace(Integer queuePlace) {
      this.queuePlace = queuePlace;
      return this;
    }
    @Override
    public DetectorConfig.Builder timeField(String timeField) {
      this.timeField = timeField;
      return this;
    }
    @Override
    public DetectorConfig.Builder indices(List<String> indices) {
      this.indices = indices;
      return this;
    }
    @Override
    public DetectorConfig.Builder featureFields(List<FeatureField> featureFields) {
      this.featureFields = featureFields;
      return this;
    }
    @Override
    public DetectorConfig.Builder categoryField(List<String> categoryField) {
      this.categoryField = categoryField;
      return this;
    }
    /**
     * Only marks the value as set; no range is checked, so 0 or a negative number of minutes
     * passes through to the config.
     */
    @Override
    public DetectorConfig.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      setFlags |= 4;
      return this;
    }
    @Override
    public DetectorConfig.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      setFlags |= 8;
      return this;
    }
    @Override
    public DetectorConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      setFlags |= 16;
      return this;
    }
    @Override
    public DetectorConfig.Builder error(String error) {
      this.error = error;
      return this;
    }
    @Override
    public DetectorConfig.Builder openSearchId(String openSearchId) {
      this.openSearchId = openSearchId;
      return this;
    }
    @Override
    public DetectorConfig.Builder lastAnomalyResultsRetrieved(DateTime lastAnomalyResultsRetrieved) {
      this.lastAnomalyResultsRetrieved = lastAnomalyResultsRetrieved;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventDefinitionId(String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventDefinitionEnabled(boolean eventDefinitionEnabled) {
      this.eventDefinitionEnabled = eventDefinitionEnabled;
      setFlags |= 32;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventProcedureId(String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    /**
     * Fails unless all six primitive bits are set and all four required strings are non-null. For
     * example, if every setter except eventDefinitionEnabled was called, setFlags is 31, so
     * build() throws "Missing required properties: eventDefinitionEnabled". The builder's state is
     * left untouched, so the missing setter can be called and build() tried again.
     */
    @Override
    public DetectorConfig build() {
      if (setFlags != 63
          || this.scope == null
          || this.name == null
          || this.title == null
          || this.description == null) {
        // Each missing name is appended with a leading space, so the message reads, for example,
        // "Missing required properties: scope shingleSize".
        StringBuilder missing = new StringBuilder();
        if (this.scope == null) {
          missing.append(" scope");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if ((setFlags & 1) == 0) {
          missing.append(" enabled");
        }
        if ((setFlags & 2) == 0) {
          missing.append(" wasCreated");
        }
        if ((setFlags & 4) == 0) {
          missing.append(" detectorIntervalMinutes");
        }
        if ((setFlags & 8) == 0) {
          missing.append(" windowDelayMinutes");
        }
        if ((setFlags & 16) == 0) {
          missing.append(" shingleSize");
        }
        if ((setFlags & 32) == 0) {
          missing.append(" eventDefinitionEnabled");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the builder's current values to a new instance; list arguments are handed over as
      // they are.
      return new AutoValue_DetectorConfig(
          this.id,
          this.scope,
          this.name,
          this.title,
          this.description,
          this.remediationSteps,
          this.enabled,
          this.wasCreated,
          this.currentStatus,
          this.queuePlace,
          this.timeField,
          this.indices,
          this.featureFields,
          this.categoryField,
          this.detectorIntervalMinutes,
          this.windowDelayMinutes,
          this.shingleSize,
          this.error,
          this.openSearchId,
          this.lastAnomalyResultsRetrieved,
          this.eventDefinitionId,
          this.eventDefinitionEnabled,
          this.eventProcedureId);
    }
  }

}
