/*
 * Holds one immutable anomaly detector configuration record and the builder that produces it.
 * Callers set properties on Builder. Its setters reject null for the four required strings and
 * record each of the six primitive properties in a bit mask. build refuses to create the record
 * until every required property is present, then hands the values to the private constructor. The
 * accessors carry Jackson and MongoJack annotations that fix the JSON field names, leave some null
 * values out and map id to the document identifier. equals and hashCode cover all twenty-two
 * properties, so two records built from the same values compare equal and hash alike.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Concrete DetectorConfig whose fields are all final. No instance method changes state, so any
 * change means building a new record through Builder.
 */
final class AutoValue_DetectorConfig extends DetectorConfig {

  /**
   * May be null in a built record, because neither the id setter nor build checks it.
   */
  private final @Nullable String id;

  /**
   * scope, name, title and description are never null in a built record: their setters throw on
   * null and build checks them again. equals and hashCode rely on this and dereference them
   * without a null test.
   */
  private final String scope;

  private final String name;

  private final String title;

  private final String description;

  /**
   * Nullable, like every field marked with the jakarta annotation below; these are compared and
   * hashed through null-safe branches.
   */
  private final @jakarta.annotation.Nullable String remediationSteps;

  private final boolean enabled;

  private final boolean wasCreated;

  private final @jakarta.annotation.Nullable String currentStatus;

  private final @jakarta.annotation.Nullable Integer queuePlace;

  private final @jakarta.annotation.Nullable String timeField;

  /**
   * Holds the same list reference the builder received, with no copy. Later changes to the
   * caller's list show through this record and alter its equals and hashCode results.
   */
  private final @jakarta.annotation.Nullable List<String> indices;

  private final @jakarta.annotation.Nullable List<FeatureField> featureFields;

  private final @jakarta.annotation.Nullable List<String> categoryField;

  /**
   * The int and boolean fields cannot be null, so the builder records whether each was set with a
   * bit in its mask instead of a null test.
   */
  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  private final @jakarta.annotation.Nullable String error;

  private final @jakarta.annotation.Nullable String openSearchId;

  private final @jakarta.annotation.Nullable DateTime lastAnomalyResultsRetrieved;

  private final @jakarta.annotation.Nullable String eventDefinitionId;

  private final boolean eventDefinitionEnabled;

  /**
   * Private and free of checks. It trusts Builder.build to have validated the required values, and
   * build is the only place here that calls it.
   */
  private AutoValue_DetectorConfig(
      @Nullable String id,
      String scope,
      String name,
      String title,
      String description,
      @jakarta.annotation.Nullable String remediationSteps,
      boolean enabled,
      boolean wasCreated,
      @jakarta.annotation.Nullable String currentStatus,
      @jakarta.annotation.Nullable Integer queuePlace,
      @jakarta.annotation.Nullable String timeField,
      @jakarta.annotation.Nullable List<String> indices,
      @jakarta.annotation.Nullable List<FeatureField> featureFields,
      @jakarta.annotation.Nullable List<String> categoryField,
      int detectorIntervalMinutes,
      int windowDelayMinutes,
      int shingleSize,
      @jakarta.annotation.Nullable String error,
      @jakarta.annotation.Nullable String openSearchId,
      @jakarta.annotation.Nullable DateTime lastAnomalyResultsRetrieved,
      @jakarta.annotation.Nullable String eventDefinitionId,
      boolean eventDefinitionEnabled) {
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
  }

  /**
   * MongoJack's Id and ObjectId annotations map this property to the document identifier and
   * convert it between string and ObjectId form; Jackson still names it id.
   */
  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  /**
   * Written under the key _scope rather than scope, so JSON readers must use that key.
   */
  @JsonProperty("_scope")
  @Override
  public String scope() {
    return scope;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  /**
   * Only Jackson serialization passes the value through HTMLSanitizerConverter. The stored field,
   * equals and toString keep the text exactly as it was built.
   */
  @JsonProperty("description")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Override
  public String description() {
    return description;
  }

  /**
   * Same converter as description applies here on serialization, and a null value is written as
   * null.
   */
  @JsonProperty("remediation_steps")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @jakarta.annotation.Nullable
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("was_created")
  @Override
  public boolean wasCreated() {
    return wasCreated;
  }

  /**
   * No JsonInclude setting here, so a null status is written to JSON as an explicit null.
   */
  @JsonProperty("current_status")
  @jakarta.annotation.Nullable
  @Override
  public String currentStatus() {
    return currentStatus;
  }

  @JsonProperty("queue_place")
  @jakarta.annotation.Nullable
  @Override
  public Integer queuePlace() {
    return queuePlace;
  }

  @JsonProperty("time_field")
  @jakarta.annotation.Nullable
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty("indices")
  @jakarta.annotation.Nullable
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty("feature_fields")
  @jakarta.annotation.Nullable
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

  @JsonProperty("category_field")
  @jakarta.annotation.Nullable
  @Override
  public List<String> categoryField() {
    return categoryField;
  }

  /**
   * Read back as a plain int; if never set the builder fails rather than returning 0.
   */
  @JsonProperty("detector_interval_minutes")
  @Override
  public int detectorIntervalMinutes() {
    return detectorIntervalMinutes;
  }

  @JsonProperty("window_delay_minutes")
  @Override
  public int windowDelayMinutes() {
    return windowDelayMinutes;
  }

  @JsonProperty("shingle_size")
  @Override
  public int shingleSize() {
    return shingleSize;
  }

  /**
   * NON_NULL drops error_message from the JSON when no error is set, unlike current_status, which
   * is still written.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("error_message")
  @jakarta.annotation.Nullable
  @Override
  public String error() {
    return error;
  }

  /**
   * Written as opensearch_detector_id and left out of the JSON entirely when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("opensearch_detector_id")
  @jakarta.annotation.Nullable
  @Override
  public String openSearchId() {
    return openSearchId;
  }

  @JsonProperty("last_anomaly_results_retrieved")
  @jakarta.annotation.Nullable
  @Override
  public DateTime lastAnomalyResultsRetrieved() {
    return lastAnomalyResultsRetrieved;
  }

  /**
   * Like id, marked ObjectId, so MongoJack converts it between string and ObjectId form. It is
   * omitted from JSON when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("event_definition_id")
  @jakarta.annotation.Nullable
  @ObjectId
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("event_definition_enabled")
  @Override
  public boolean eventDefinitionEnabled() {
    return eventDefinitionEnabled;
  }

  /**
   * Prints all twenty-two properties in declaration order, including the unconverted description
   * and remediation steps, with null values shown as the text null.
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
        + "eventDefinitionEnabled=" + eventDefinitionEnabled
        + "}";
  }

  /**
   * Accepts any DetectorConfig and reads the other side only through its accessors. A record can
   * therefore equal another DetectorConfig type that reports the same values.
   */
  @Override
  public boolean equals(Object o) {
    // Identity shortcut that skips the twenty-two comparisons when both references are the same
    // object.
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorConfig) {
      DetectorConfig that = (DetectorConfig) o;
      // Nullable properties use a null-safe comparison, while the four required strings are
      // compared directly because build guarantees them. Lists compare element by element in
      // order, so a list of a then b differs from b then a.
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
           && this.eventDefinitionEnabled == that.eventDefinitionEnabled();
    }
    // Reached for null and for any object that is not a DetectorConfig.
    return false;
  }

  /**
   * Each step multiplies the running value by 1000003 and XORs in the next property's hash. The
   * order matches the properties that equals checks, so equal records hash alike.
   */
  @Override
  public int hashCode() {
    // Worked start: from 1 the first multiply gives 1000003. A null id XORs in 0 and leaves
    // 1000003, which the next multiply carries forward. Later products overflow and wrap as
    // ordinary int arithmetic.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id == null ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.scope.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.remediationSteps == null ? 0 : this.remediationSteps.hashCode();
    h$ *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
    // returns.
    h$ ^= this.enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.wasCreated ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.currentStatus == null ? 0 : this.currentStatus.hashCode();
    h$ *= 1000003;
    h$ ^= this.queuePlace == null ? 0 : this.queuePlace.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeField == null ? 0 : this.timeField.hashCode();
    h$ *= 1000003;
    h$ ^= this.indices == null ? 0 : this.indices.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureFields == null ? 0 : this.featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= this.categoryField == null ? 0 : this.categoryField.hashCode();
    h$ *= 1000003;
    // int properties are XORed in as their own value, so a 0 leaves the running hash unchanged
    // apart from the multiply.
    h$ ^= this.detectorIntervalMinutes;
    h$ *= 1000003;
    h$ ^= this.windowDelayMinutes;
    h$ *= 1000003;
    h$ ^= this.shingleSize;
    h$ *= 1000003;
    h$ ^= this.error == null ? 0 : this.error.hashCode();
    h$ *= 1000003;
    h$ ^= this.openSearchId == null ? 0 : this.openSearchId.hashCode();
    h$ *= 1000003;
    h$ ^= this.lastAnomalyResultsRetrieved == null ? 0 : this.lastAnomalyResultsRetrieved.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventDefinitionId == null ? 0 : this.eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventDefinitionEnabled ? 1231 : 1237;
    return h$;
  }

  /**
   * Mutable holder of pending values. build leaves the builder's state as it is, so the same
   * builder can be adjusted and built again, and an unchanged builder yields an equal record.
   */
  static final class Builder extends DetectorConfig.Builder {
    private String id;
    private String scope;
    private String name;
    private String title;
    private String description;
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
    /**
     * Bit mask of the primitive properties set so far: 1 enabled, 2 wasCreated, 4
     * detectorIntervalMinutes, 8 windowDelayMinutes, 16 shingleSize, 32 eventDefinitionEnabled. 63
     * means all six have been set.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Accepts null with no later check, so a record can be built without an id.
     */
    @Override
    public DetectorConfig.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public DetectorConfig.Builder scope(String scope) {
      // Fails right away with a NullPointerException naming the property, so a null value is
      // reported at the call site rather than at build.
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
    /**
     * Optional property: null is stored as given and build does not ask for it.
     */
    @Override
    public DetectorConfig.Builder remediationSteps(@jakarta.annotation.Nullable String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public DetectorConfig.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      // Setting false still sets the bit. This is how build tells an explicit false from the
      // untouched default.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public DetectorConfig.Builder wasCreated(boolean wasCreated) {
      this.wasCreated = wasCreated;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public DetectorConfig.Builder currentStatus(@jakarta.annotation.Nullable String currentStatus) {
      this.currentStatus = currentStatus;
      return this;
    }
    @Override
    public DetectorConfig.Builder queuePlace(@jakarta.annotation.Nullable Integer queuePlace) {
      this.queuePlace = queuePlace;
      return this;
    }
    @Override
    public DetectorConfig.Builder timeField(@jakarta.annotation.Nullable String timeField) {
      this.timeField = timeField;
      return this;
    }
    /**
     * Stores the reference unchanged and allows null. The built record shares this list with the
     * caller.
     */
    @Override
    public DetectorConfig.Builder indices(@jakarta.annotation.Nullable List<String> indices) {
      this.indices = indices;
      return this;
    }
    @Override
    public DetectorConfig.Builder featureFields(@jakarta.annotation.Nullable List<FeatureField> featureFields) {
      this.featureFields = featureFields;
      return this;
    }
    @Override
    public DetectorConfig.Builder categoryField(@jakarta.annotation.Nullable List<String> categoryField) {
      this.categoryField = categoryField;
      return this;
    }
    @Override
    public DetectorConfig.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      // Any int is accepted, including zero and negative values; only whether it was called is
      // tracked.
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public DetectorConfig.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public DetectorConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    public DetectorConfig.Builder error(@jakarta.annotation.Nullable String error) {
      this.error = error;
      return this;
    }
    @Override
    public DetectorConfig.Builder openSearchId(@jakarta.annotation.Nullable String openSearchId) {
      this.openSearchId = openSearchId;
      return this;
    }
    @Override
    public DetectorConfig.Builder lastAnomalyResultsRetrieved(@jakarta.annotation.Nullable DateTime lastAnomalyResultsRetrieved) {
      this.lastAnomalyResultsRetrieved = lastAnomalyResultsRetrieved;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventDefinitionId(@jakarta.annotation.Nullable String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public DetectorConfig.Builder eventDefinitionEnabled(boolean eventDefinitionEnabled) {
      this.eventDefinitionEnabled = eventDefinitionEnabled;
      // Bit 32 completes the mask: after the five other primitive setters, 1+2+4+8+16+32 equals
      // 63.
      set$0 |= (byte) 32;
      return this;
    }
    @Override
    public DetectorConfig build() {
      // The mask test covers the six primitives and the null tests cover the four required
      // strings. Any failure falls through so that every missing name is gathered into one
      // message.
      if (set$0 != 63
          || this.scope == null
          || this.name == null
          || this.title == null
          || this.description == null) {
        // Example: with scope unset and set$0 at 47 (every bit but 16), the message reads Missing
        // required properties: scope shingleSize. Each name is led by a space.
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
        // A zero bit means the setter was never called, whatever value the field happens to hold.
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" wasCreated");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" detectorIntervalMinutes");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" windowDelayMinutes");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" shingleSize");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" eventDefinitionEnabled");
        }
        // Incomplete builders fail with IllegalStateException, a different exception type from the
        // NullPointerException the setters throw.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the builder's current values, including list references, so the new record and the
      // builder share those lists.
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
          this.eventDefinitionEnabled);
    }
  }

}
