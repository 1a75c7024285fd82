/*
 * Holds one detector configuration as an immutable value whose accessors carry the Jackson
 * property names used to read and write it as JSON. The private constructor is called only from
 * the nested Builder's build, which first checks that every required property was set. equals and
 * hashCode cover all seventeen properties, and nullable properties match when both sides are null.
 * toString lists every property under the DetectorConfig name.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_DetectorConfig extends DetectorConfig {

  private final String id;

  private final String name;

  private final String title;

  private final String description;

  /**
   * Stored as primitives here; the builder keeps boxed copies so it can tell whether these were
   * ever set.
   */
  private final boolean enabled;

  private final boolean wasCreated;

  private final String currentStatus;

  private final String timeField;

  /**
   * The lists are kept by reference, exactly as passed to the builder, and may be null.
   */
  private final List<String> indices;

  private final List<FeatureField> featureFields;

  private final List<String> categoryField;

  /**
   * Interval, delay and shingle size are plain ints with no range checks, so zero or negative
   * values pass through unchanged.
   */
  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  private final String error;

  /**
   * Written as opensearch_detector_id, separate from id, which maps to _id.
   */
  private final String openSearchId;

  private final DateTime lastAnomalyResultsRetrieved;

  /**
   * Stores every argument as given; the builder, not this constructor, ensures that name, title
   * and description are non-null.
   */
  private AutoValue_DetectorConfig(
      @Nullable String id,
      String name,
      String title,
      String description,
      boolean enabled,
      boolean wasCreated,
      @Nullable String currentStatus,
      @Nullable String timeField,
      @Nullable List<String> indices,
      @Nullable List<FeatureField> featureFields,
      @Nullable List<String> categoryField,
      int detectorIntervalMinutes,
      int windowDelayMinutes,
      int shingleSize,
      @Nullable String error,
      @Nullable String openSearchId,
      @Nullable DateTime lastAnomalyResultsRetrieved) {
    this.id = id;
    this.name = name;
    this.title = title;
    this.description = description;
    this.enabled = enabled;
    this.wasCreated = wasCreated;
    this.currentStatus = currentStatus;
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
  }

  /**
   * _id is left out of the JSON when null. currentStatus, timeField and the list properties have
   * no inclusion rule of their own.
   */
  @JsonProperty("_id")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public String id() {
    return id;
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

  @JsonProperty("description")
  @Override
  public String description() {
    return description;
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

  @JsonProperty("current_status")
  @Nullable
  @Override
  public String currentStatus() {
    return currentStatus;
  }

  @JsonProperty("time_field")
  @Nullable
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty("indices")
  @Nullable
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty("feature_fields")
  @Nullable
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

  @JsonProperty("category_field")
  @Nullable
  @Override
  public List<String> categoryField() {
    return categoryField;
  }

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
   * Written under error_message rather than error, and omitted when null.
   */
  @JsonProperty("error_message")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public String error() {
    return error;
  }

  /**
   * Omitted from the JSON when null, like _id and error_message.
   */
  @JsonProperty("opensearch_detector_id")
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public String openSearchId() {
    return openSearchId;
  }

  @Nullable
  @JsonProperty("last_anomaly_results_retrieved")
  @Override
  public DateTime lastAnomalyResultsRetrieved() {
    return lastAnomalyResultsRetrieved;
  }

  @Override
  public String toString() {
    // Prints every property, nullable ones as the text null, and labels the output DetectorConfig
    // rather than this class's own name.
    return "DetectorConfig{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "enabled=" + enabled + ", "
        + "wasCreated=" + wasCreated + ", "
        + "currentStatus=" + currentStatus + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "featureFields=" + featureFields + ", "
        + "categoryField=" + categoryField + ", "
        + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
        + "windowDelayMinutes=" + windowDelayMinutes + ", "
        + "shingleSize=" + shingleSize + ", "
        + "error=" + error + ", "
        + "openSearchId=" + openSearchId + ", "
        + "lastAnomalyResultsRetrieved=" + lastAnomalyResultsRetrieved
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DetectorConfig, not only this class, and reads the other side through its
    // accessors. Nullable properties match when both are null, and lists compare element by
    // element in order. name, title and description are compared directly because build guarantees
    // they are non-null.
    if (o instanceof DetectorConfig) {
      DetectorConfig that = (DetectorConfig) o;
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
          && this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.enabled == that.enabled()
          && this.wasCreated == that.wasCreated()
          && ((this.currentStatus == null) ? (that.currentStatus() == null) : this.currentStatus.equals(that.currentStatus()))
          && ((this.timeField == null) ? (that.timeField() == null) : this.timeField.equals(that.timeField()))
          && ((this.indices == null) ? (that.indices() == null) : this.indices.equals(that.indices()))
          && ((this.featureFields == null) ? (that.featureFields() == null) : this.featureFields.equals(that.featureFields()))
          && ((this.categoryField == null) ? (that.categoryField() == null) : this.categoryField.equals(that.categoryField()))
          && this.detectorIntervalMinutes == that.detectorIntervalMinutes()
          && this.windowDelayMinutes == that.windowDelayMinutes()
          && this.shingleSize == that.shingleSize()
          && ((this.error == null) ? (that.error() == null) : this.error.equals(that.error()))
          && ((this.openSearchId == null) ? (that.openSearchId() == null) : this.openSearchId.equals(that.openSearchId()))
          && ((this.lastAnomalyResultsRetrieved == null) ? (that.lastAnomalyResultsRetrieved() == null) : this.lastAnomalyResultsRetrieved.equals(that.lastAnomalyResultsRetrieved()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each property in declaration order. Nulls contribute 0,
    // and booleans contribute 1231 or 1237, the values Boolean.hashCode uses. E.g. with a null id
    // the first steps give 1 * 1000003 = 1000003, XOR 0 leaves 1000003, and the next multiply
    // starts from that; int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= wasCreated ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (currentStatus == null) ? 0 : currentStatus.hashCode();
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
    return h$;
  }

  /**
   * Collects values through chained setters. Required booleans and ints are held boxed so that
   * null means never set, which a primitive default of false or 0 could not show.
   */
  static final class Builder extends DetectorConfig.Builder {
    private String id;
    private String name;
    private String title;
    private String description;
    private Boolean enabled;
    private Boolean wasCreated;
    private String currentStatus;
    private String timeField;
    private List<String> indices;
    private List<FeatureField> featureFields;
    private List<String> categoryField;
    private Integer detectorIntervalMinutes;
    private Integer windowDelayMinutes;
    private Integer shingleSize;
    private String error;
    private String openSearchId;
    private DateTime lastAnomalyResultsRetrieved;
    @Override
    public DetectorConfig.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public DetectorConfig.Builder name(String name) {
      // Required strings are rejected at the setter when null, so the failure points at the call
      // that passed the null.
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
    public DetectorConfig.Builder enabled(boolean enabled) {
      // Autoboxed; once this is called, enabled counts as set even when the value is false.
      this.enabled = enabled;
      return this;
    }
    @Override
    public DetectorConfig.Builder wasCreated(boolean wasCreated) {
      this.wasCreated = wasCreated;
      return this;
    }
    @Override
    public DetectorConfig.Builder currentStatus(String currentStatus) {
      this.currentStatus = currentStatus;
      return this;
    }
    @Override
    public DetectorConfig.Builder timeField(String timeField) {
      this.timeField = timeField;
      return this;
    }
    @Override
    public DetectorConfig.Builder indices(List<String> indices) {
      // Stores the caller's list reference, so later changes to that list show in any value built
      // from it.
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
    @Override
    public DetectorConfig.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      return this;
    }
    @Override
    public DetectorConfig.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      return this;
    }
    @Override
    public DetectorConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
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
    public DetectorConfig build() {
      // Gathers the names of all unset required properties before failing, so one exception
      // reports them together. E.g. a builder given only name and title fails with "Missing
      // required properties: description enabled wasCreated detectorIntervalMinutes
      // windowDelayMinutes shingleSize".
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.title == null) {
        missing += " title";
      }
      if (this.description == null) {
        missing += " description";
      }
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (this.wasCreated == null) {
        missing += " wasCreated";
      }
      if (this.detectorIntervalMinutes == null) {
        missing += " detectorIntervalMinutes";
      }
      if (this.windowDelayMinutes == null) {
        missing += " windowDelayMinutes";
      }
      if (this.shingleSize == null) {
        missing += " shingleSize";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Boxed values unbox into the constructor's primitive parameters once the checks above have
      // ruled out null; optional properties pass through as null when never set. The builder can
      // be reused, and each build returns a new instance.
      return new AutoValue_DetectorConfig(
          this.id,
          this.name,
          this.title,
          this.description,
          this.enabled,
          this.wasCreated,
          this.currentStatus,
          this.timeField,
          this.indices,
          this.featureFields,
          this.categoryField,
          this.detectorIntervalMinutes,
          this.windowDelayMinutes,
          this.shingleSize,
          this.error,
          this.openSearchId,
          this.lastAnomalyResultsRetrieved);
    }
  }

}
