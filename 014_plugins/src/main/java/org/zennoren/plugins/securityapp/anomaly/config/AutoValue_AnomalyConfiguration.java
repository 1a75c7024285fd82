/*
 * Holds one anomaly configuration as fourteen final fields, mapped to JSON and Mongo keys by the
 * annotations on its accessors. Instances are created only through the nested Builder, whose
 * build() requires id and enabled and passes every field to the private constructor. toBuilder()
 * copies an existing value back into a Builder, so a change is made by copying, setting and
 * building a new object. equals and hashCode cover the same fourteen fields, treat two nulls as
 * equal, and accept any AnomalyConfiguration as the other side.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;

final class AutoValue_AnomalyConfiguration extends AnomalyConfiguration {

  /**
   * Never null once built: Builder.id rejects null and build() refuses an unset id, which is why
   * equals and hashCode call id methods without a null check.
   */
  private final String id;
  private final String fullName;
  private final String description;
  private final String category;
  private final String aggregationType;
  private final String query;
  /**
   * Lists are stored as the reference passed in, not copied, so later changes to the caller's list
   * show through this object and change its equals and hashCode results.
   */
  private final List<String> streams;
  /**
   * Primitive here, while the Builder holds it boxed so that an unset value can be detected before
   * it reaches this field.
   */
  private final boolean enabled;
  private final String metricField;
  private final String entityField;
  private final List<String> fieldGroupBy;
  private final List<String> aggregationFlags;
  private final TimeRange baselineTimeRange;
  private final TimeRange inferenceTimeRange;

  /**
   * Private, so it is reached only from Builder.build(), which has already checked that id and
   * enabled were set; the constructor itself checks nothing.
   */
  private AutoValue_AnomalyConfiguration(
      String id,
      @Nullable String fullName,
      @Nullable String description,
      @Nullable String category,
      @Nullable String aggregationType,
      @Nullable String query,
      @Nullable List<String> streams,
      boolean enabled,
      @Nullable String metricField,
      @Nullable String entityField,
      @Nullable List<String> fieldGroupBy,
      @Nullable List<String> aggregationFlags,
      @Nullable TimeRange baselineTimeRange,
      @Nullable TimeRange inferenceTimeRange) {
    this.id = id;
    this.fullName = fullName;
    this.description = description;
    this.category = category;
    this.aggregationType = aggregationType;
    this.query = query;
    this.streams = streams;
    this.enabled = enabled;
    this.metricField = metricField;
    this.entityField = entityField;
    this.fieldGroupBy = fieldGroupBy;
    this.aggregationFlags = aggregationFlags;
    this.baselineTimeRange = baselineTimeRange;
    this.inferenceTimeRange = inferenceTimeRange;
  }

  /**
   * The id is written under the Mongo key "_id" and marked as the document id, so it is the field
   * that identifies a stored configuration.
   */
  @Id
  @JsonProperty("_id")
  @Override
  public String id() {
    return id;
  }

  @Nullable
  @JsonProperty("fullname")
  @Override
  public String fullName() {
    return fullName;
  }

  @Nullable
  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @Nullable
  @JsonProperty("category")
  @Override
  public String category() {
    return category;
  }

  @Nullable
  @JsonProperty("agg_type")
  @Override
  public String aggregationType() {
    return aggregationType;
  }

  @Nullable
  @JsonProperty("query")
  @Override
  public String query() {
    return query;
  }

  /**
   * The feature lets Jackson take a single JSON value where this list is expected, so "s1" is read
   * as the one-element list ["s1"].
   */
  @Nullable
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @JsonProperty("streams")
  @Override
  public List<String> streams() {
    return streams;
  }

  /**
   * Not nullable, because a primitive boolean always has a value after build().
   */
  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @Nullable
  @JsonProperty("metric_field")
  @Override
  public String metricField() {
    return metricField;
  }

  @Nullable
  @JsonProperty("entity_field")
  @Override
  public String entityField() {
    return entityField;
  }

  @Nullable
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @JsonProperty("field_groupby")
  @Override
  public List<String> fieldGroupBy() {
    return fieldGroupBy;
  }

  @Nullable
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @JsonProperty("aggregation_flags")
  @Override
  public List<String> aggregationFlags() {
    return aggregationFlags;
  }

  @Nullable
  @JsonProperty("baseline_timerange")
  @Override
  public TimeRange baselineTimeRange() {
    return baselineTimeRange;
  }

  @Nullable
  @JsonProperty("inference_timerange")
  @Override
  public TimeRange inferenceTimeRange() {
    return inferenceTimeRange;
  }

  /**
   * Uses the abstract type's name and prints null fields as "null", so an unset category appears
   * as "category=null".
   */
  @Override
  public String toString() {
    return "AnomalyConfiguration{"
        + "id=" + id + ", "
        + "fullName=" + fullName + ", "
        + "description=" + description + ", "
        + "category=" + category + ", "
        + "aggregationType=" + aggregationType + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "enabled=" + enabled + ", "
        + "metricField=" + metricField + ", "
        + "entityField=" + entityField + ", "
        + "fieldGroupBy=" + fieldGroupBy + ", "
        + "aggregationFlags=" + aggregationFlags + ", "
        + "baselineTimeRange=" + baselineTimeRange + ", "
        + "inferenceTimeRange=" + inferenceTimeRange
        + "}";
  }

  /**
   * The other object is read through its accessors, so any AnomalyConfiguration subclass with
   * equal values compares equal. List fields use List.equals, so order matters: ["a","b"] differs
   * from ["b","a"].
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalyConfiguration) {
      AnomalyConfiguration that = (AnomalyConfiguration) o;
      return (this.id.equals(that.id()))
           && ((this.fullName == null) ? (that.fullName() == null) : this.fullName.equals(that.fullName()))
           && ((this.description == null) ? (that.description() == null) : this.description.equals(that.description()))
           && ((this.category == null) ? (that.category() == null) : this.category.equals(that.category()))
           && ((this.aggregationType == null) ? (that.aggregationType() == null) : this.aggregationType.equals(that.aggregationType()))
           && ((this.query == null) ? (that.query() == null) : this.query.equals(that.query()))
           && ((this.streams == null) ? (that.streams() == null) : this.streams.equals(that.streams()))
           && (this.enabled == that.enabled())
           && ((this.metricField == null) ? (that.metricField() == null) : this.metricField.equals(that.metricField()))
           && ((this.entityField == null) ? (that.entityField() == null) : this.entityField.equals(that.entityField()))
           && ((this.fieldGroupBy == null) ? (that.fieldGroupBy() == null) : this.fieldGroupBy.equals(that.fieldGroupBy()))
           && ((this.aggregationFlags == null) ? (that.aggregationFlags() == null) : this.aggregationFlags.equals(that.aggregationFlags()))
           && ((this.baselineTimeRange == null) ? (that.baselineTimeRange() == null) : this.baselineTimeRange.equals(that.baselineTimeRange()))
           && ((this.inferenceTimeRange == null) ? (that.inferenceTimeRange() == null) : this.inferenceTimeRange.equals(that.inferenceTimeRange()));
    }
    return false;
  }

  /**
   * For each field in declaration order, the running value is multiplied by 1000003 and then XORed
   * with that field's hash, with null counting as 0. Because the same fields as equals are used,
   * equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= (fullName == null) ? 0 : fullName.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= (category == null) ? 0 : category.hashCode();
    h$ *= 1000003;
    h$ ^= (aggregationType == null) ? 0 : aggregationType.hashCode();
    h$ *= 1000003;
    h$ ^= (query == null) ? 0 : query.hashCode();
    h$ *= 1000003;
    h$ ^= (streams == null) ? 0 : streams.hashCode();
    h$ *= 1000003;
    // true adds 1231 and false adds 1237, the same values Boolean.hashCode gives.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (metricField == null) ? 0 : metricField.hashCode();
    h$ *= 1000003;
    h$ ^= (entityField == null) ? 0 : entityField.hashCode();
    h$ *= 1000003;
    h$ ^= (fieldGroupBy == null) ? 0 : fieldGroupBy.hashCode();
    h$ *= 1000003;
    h$ ^= (aggregationFlags == null) ? 0 : aggregationFlags.hashCode();
    h$ *= 1000003;
    h$ ^= (baselineTimeRange == null) ? 0 : baselineTimeRange.hashCode();
    h$ *= 1000003;
    h$ ^= (inferenceTimeRange == null) ? 0 : inferenceTimeRange.hashCode();
    return h$;
  }

  /**
   * Copies every field into a new Builder; lists and time ranges are shared, not copied, so
   * replacing a value in the builder leaves this object unchanged, but mutating a shared list
   * affects both.
   */
  @Override
  public AnomalyConfiguration.Builder toBuilder() {
    return new AutoValue_AnomalyConfiguration.Builder(this);
  }

  /**
   * Mutable accumulator whose fields stay null until set; each setter returns this so calls can be
   * chained before build().
   */
  static final class Builder extends AnomalyConfiguration.Builder {
    private String id;
    private String fullName;
    private String description;
    private String category;
    private String aggregationType;
    private String query;
    private List<String> streams;
    /**
     * Boxed so that null means "never set", letting build() report a missing enabled; a primitive
     * would default to false and hide the omission.
     */
    private Boolean enabled;
    private String metricField;
    private String entityField;
    private List<String> fieldGroupBy;
    private List<String> aggregationFlags;
    private TimeRange baselineTimeRange;
    private TimeRange inferenceTimeRange;
    Builder() {
    }
    /**
     * Used only by toBuilder(); since the source already passed build(), id and enabled are
     * non-null here and the copy can be built again without calling any setter.
     */
    private Builder(AnomalyConfiguration source) {
      this.id = source.id();
      this.fullName = source.fullName();
      this.description = source.description();
      this.category = source.category();
      this.aggregationType = source.aggregationType();
      this.query = source.query();
      this.streams = source.streams();
      this.enabled = source.enabled();
      this.metricField = source.metricField();
      this.entityField = source.entityField();
      this.fieldGroupBy = source.fieldGroupBy();
      this.aggregationFlags = source.aggregationFlags();
      this.baselineTimeRange = source.baselineTimeRange();
      this.inferenceTimeRange = source.inferenceTimeRange();
    }
    /**
     * Only id is rejected at once with a NullPointerException; the other setters accept null
     * because those properties are nullable.
     */
    @Override
    public AnomalyConfiguration.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder fullName(String fullName) {
      this.fullName = fullName;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder category(String category) {
      this.category = category;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder aggregationType(String aggregationType) {
      this.aggregationType = aggregationType;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder query(String query) {
      this.query = query;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder streams(List<String> streams) {
      this.streams = streams;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder metricField(String metricField) {
      this.metricField = metricField;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder entityField(String entityField) {
      this.entityField = entityField;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder fieldGroupBy(List<String> fieldGroupBy) {
      this.fieldGroupBy = fieldGroupBy;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder aggregationFlags(List<String> aggregationFlags) {
      this.aggregationFlags = aggregationFlags;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder baselineTimeRange(TimeRange baselineTimeRange) {
      this.baselineTimeRange = baselineTimeRange;
      return this;
    }
    @Override
    public AnomalyConfiguration.Builder inferenceTimeRange(TimeRange inferenceTimeRange) {
      this.inferenceTimeRange = inferenceTimeRange;
      return this;
    }
    /**
     * All required properties are checked before throwing, so one message lists every gap: with
     * neither id nor enabled set it reads "Missing required properties: id enabled". The builder
     * can be built more than once, and each result shares the builder's list references.
     */
    @Override
    public AnomalyConfiguration build() {
      // Each missing name is appended with a leading space, so an empty string after both checks
      // means nothing is missing.
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyConfiguration(
          this.id,
          this.fullName,
          this.description,
          this.category,
          this.aggregationType,
          this.query,
          this.streams,
          this.enabled,
          this.metricField,
          this.entityField,
          this.fieldGroupBy,
          this.aggregationFlags,
          this.baselineTimeRange,
          this.inferenceTimeRange);
    }
  }

}
