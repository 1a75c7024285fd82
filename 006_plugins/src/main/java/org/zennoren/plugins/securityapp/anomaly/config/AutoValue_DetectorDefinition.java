/*
 * Holds one immutable detector definition and the builder that assembles it. Callers set fields
 * one by one on Builder, whose required reference setters reject null, then call build(). build()
 * checks that every required field was set before passing all thirteen values to the private
 * constructor. The resulting object exposes the values through accessors carrying snake_case JSON
 * names, and compares, hashes and prints by value across all thirteen fields.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import jakarta.annotation.Nullable;

/**
 * Immutable value behind DetectorDefinition. The Builder rejects null in each setter, and build()
 * rejects any unset field, so every reference field here but the nullable remediationSteps and
 * eventDefinitionId is non-null. That is why equals and hashCode dereference the others without checks.
 */
final class AutoValue_DetectorDefinition extends DetectorDefinition {

  private final String name;

  private final String title;

  private final String description;

  private final String remediationSteps;

  private final String timeField;

  /**
   * The three lists are stored exactly as the builder received them, so equals, hashCode and
   * toString see whatever each list holds when they are called.
   */
  private final List<String> indices;

  private final List<FeatureField> featureFields;

  private final List<String> categoryField;

  /**
   * The three int settings are primitives here, while the builder holds them boxed so it can tell
   * an unset value from zero.
   */
  private final int detectorIntervalMinutes;

  private final int windowDelayMinutes;

  private final int shingleSize;

  private final String eventDefinitionId;

  private final boolean eventDefinitionEnabled;

  /**
   * Only Builder.build() calls this constructor, after its missing-property check, so the
   * constructor itself does no validation.
   */
  private AutoValue_DetectorDefinition(
      String name,
      String title,
      String description,
      @Nullable String remediationSteps,
      String timeField,
      List<String> indices,
      List<FeatureField> featureFields,
      List<String> categoryField,
      int detectorIntervalMinutes,
      int windowDelayMinutes,
      int shingleSize,
      @Nullable String eventDefinitionId,
      boolean eventDefinitionEnabled) {
    this.name = name;
    this.title = title;
    this.description = description;
    this.remediationSteps = remediationSteps;
    this.timeField = timeField;
    this.indices = indices;
    this.featureFields = featureFields;
    this.categoryField = categoryField;
    this.detectorIntervalMinutes = detectorIntervalMinutes;
    this.windowDelayMinutes = windowDelayMinutes;
    this.shingleSize = shingleSize;
    this.eventDefinitionId = eventDefinitionId;
    this.eventDefinitionEnabled = eventDefinitionEnabled;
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

  @JsonProperty(value = "description")
  @Override
  public String description() {
    return description;
  }

  @Nullable
  @JsonProperty(value = "remediation_steps")
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty(value = "time_field")
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty(value = "indices")
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty(value = "feature_fields")
  @Override
  public List<FeatureField> featureFields() {
    return featureFields;
  }

  @JsonProperty(value = "category_field")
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

  @Nullable
  @JsonProperty(value = "event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty(value = "event_definition_enabled")
  @Override
  public boolean eventDefinitionEnabled() {
    return eventDefinitionEnabled;
  }

  /**
   * Prints every property in declaration order; a null nullable field prints as the text null, and
   * lists print through their own toString.
   */
  @Override
  public String toString() {
    return "DetectorDefinition{"
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "featureFields=" + featureFields + ", "
        + "categoryField=" + categoryField + ", "
        + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
        + "windowDelayMinutes=" + windowDelayMinutes + ", "
        + "shingleSize=" + shingleSize + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "eventDefinitionEnabled=" + eventDefinitionEnabled
        + "}";
  }

  /**
   * Accepts any DetectorDefinition, not only this class, and compares through the other object's
   * accessors, so another implementation holding the same values counts as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorDefinition) {
      DetectorDefinition that = (DetectorDefinition) o;
      // Required references use equals, the two nullable strings take a null-safe branch where
      // both null counts as a match, and the ints and boolean use ==. Lists compare element by
      // element in order, so [a, b] and [b, a] differ.
      return this.name.equals(that.name())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && ((this.remediationSteps == null) ? (that.remediationSteps() == null) : this.remediationSteps.equals(that.remediationSteps()))
          && this.timeField.equals(that.timeField())
          && this.indices.equals(that.indices())
          && this.featureFields.equals(that.featureFields())
          && this.categoryField.equals(that.categoryField())
          && this.detectorIntervalMinutes == that.detectorIntervalMinutes()
          && this.windowDelayMinutes == that.windowDelayMinutes()
          && this.shingleSize == that.shingleSize()
          && ((this.eventDefinitionId == null) ? (that.eventDefinitionId() == null) : this.eventDefinitionId.equals(that.eventDefinitionId()))
          && this.eventDefinitionEnabled == that.eventDefinitionEnabled();
    }
    return false;
  }

  /**
   * Folds the fields in the same order as equals: multiply the running value by 1000003, then XOR
   * in the field's hash. Overflow wraps, as int arithmetic does in Java.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    // Worked start: h$ = 1 * 1000003 = 1000003, then XOR with name.hashCode(); for a name whose
    // hash is 0 it stays 1000003 until the next multiply.
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    // Null contributes 0, which keeps hashCode consistent with the null-safe branch in equals.
    h$ ^= (remediationSteps == null) ? 0 : this.remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeField.hashCode();
    h$ *= 1000003;
    h$ ^= this.indices.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= this.categoryField.hashCode();
    h$ *= 1000003;
    // Ints are XORed in directly as their own hash.
    h$ ^= this.detectorIntervalMinutes;
    h$ *= 1000003;
    h$ ^= this.windowDelayMinutes;
    h$ *= 1000003;
    h$ ^= this.shingleSize;
    h$ *= 1000003;
    h$ ^= (eventDefinitionId == null) ? 0 : this.eventDefinitionId.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= this.eventDefinitionEnabled ? 1231 : 1237;
    return h$;
  }

  /**
   * Reference fields start null, and the int and boolean settings are boxed so that null means
   * never set. Calling build() twice gives two equal values that share the same list instances.
   */
  static final class Builder extends DetectorDefinition.Builder {
    private String name;
    private String title;
    private String description;
    private String remediationSteps;
    private String timeField;
    private List<String> indices;
    private List<FeatureField> featureFields;
    private List<String> categoryField;
    private Integer detectorIntervalMinutes;
    private Integer windowDelayMinutes;
    private Integer shingleSize;
    private String eventDefinitionId;
    private Boolean eventDefinitionEnabled;
    Builder() {
    }
    @Override
    public DetectorDefinition.Builder name(String name) {
      // Throws NullPointerException at the call, so a null never reaches build(). The same guard
      // appears on each required reference setter.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public DetectorDefinition.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public DetectorDefinition.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    /**
     * No null check here: remediationSteps may stay null, and build() does not require it.
     */
    @Override
    public DetectorDefinition.Builder remediationSteps(String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    @Override
    public DetectorDefinition.Builder timeField(String timeField) {
      if (timeField == null) {
        throw new NullPointerException("Null timeField");
      }
      this.timeField = timeField;
      return this;
    }
    @Override
    public DetectorDefinition.Builder indices(List<String> indices) {
      if (indices == null) {
        throw new NullPointerException("Null indices");
      }
      this.indices = indices;
      return this;
    }
    @Override
    public DetectorDefinition.Builder featureFields(List<FeatureField> featureFields) {
      if (featureFields == null) {
        throw new NullPointerException("Null featureFields");
      }
      this.featureFields = featureFields;
      return this;
    }
    @Override
    public DetectorDefinition.Builder categoryField(List<String> categoryField) {
      if (categoryField == null) {
        throw new NullPointerException("Null categoryField");
      }
      this.categoryField = categoryField;
      return this;
    }
    @Override
    public DetectorDefinition.Builder detectorIntervalMinutes(int detectorIntervalMinutes) {
      this.detectorIntervalMinutes = detectorIntervalMinutes;
      return this;
    }
    @Override
    public DetectorDefinition.Builder windowDelayMinutes(int windowDelayMinutes) {
      this.windowDelayMinutes = windowDelayMinutes;
      return this;
    }
    @Override
    public DetectorDefinition.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      return this;
    }
    /**
     * Optional like remediationSteps; if it is never set, it stays null in the built value.
     */
    @Override
    public DetectorDefinition.Builder eventDefinitionId(String eventDefinitionId) {
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public DetectorDefinition.Builder eventDefinitionEnabled(boolean eventDefinitionEnabled) {
      this.eventDefinitionEnabled = eventDefinitionEnabled;
      return this;
    }
    @Override
    public DetectorDefinition build() {
      // Collects the name of every unset required property, each with a leading space, before
      // failing, so one exception reports all of them. Example: with name and shingleSize never
      // set, the message is "Missing required properties: name shingleSize".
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
      if (this.timeField == null) {
        missing += " timeField";
      }
      if (this.indices == null) {
        missing += " indices";
      }
      if (this.featureFields == null) {
        missing += " featureFields";
      }
      if (this.categoryField == null) {
        missing += " categoryField";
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
      // This builder gives eventDefinitionEnabled no default, so it must be set explicitly or
      // build() fails.
      if (this.eventDefinitionEnabled == null) {
        missing += " eventDefinitionEnabled";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed Integer and Boolean values unbox here; the checks above guarantee that none of
      // them is null.
      return new AutoValue_DetectorDefinition(
          this.name,
          this.title,
          this.description,
          this.remediationSteps,
          this.timeField,
          this.indices,
          this.featureFields,
          this.categoryField,
          this.detectorIntervalMinutes,
          this.windowDelayMinutes,
          this.shingleSize,
          this.eventDefinitionId,
          this.eventDefinitionEnabled);
    }
  }

}
