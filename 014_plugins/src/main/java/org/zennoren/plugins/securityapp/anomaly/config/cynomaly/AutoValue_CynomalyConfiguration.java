/*
 * Holds one immutable set of twelve configuration values and the builder that creates it. Callers
 * fill a Builder through its setters. The object-typed setters reject null when called, and
 * build() then checks that every property was set before calling the private constructor. Each
 * accessor carries a Jackson property name taken from the constants on CynomalyConfiguration, so
 * instances are written to JSON under the same keys the builder reads. equals and hashCode visit
 * the properties in the same order, so equal instances always get equal hashes.
 */
package org.zennoren.plugins.securityapp.anomaly.config.cynomaly;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.anomaly.config.TimeRange;

/**
 * Only Builder.build() can create instances, because the constructor is private. Every
 * object-typed field is non-null, since each setter rejects null and build() rejects any property
 * left unset.
 */
final class AutoValue_CynomalyConfiguration extends CynomalyConfiguration {

  private final String fullName;

  private final String category;

  private final String aggregationType;

  private final String query;

  private final List<String> streams;

  /**
   * Kept as a primitive int, so it needs no null check and is compared by value in equals and
   * hashCode.
   */
  private final int disabled;

  private final String metricField;

  private final String entityField;

  private final List<String> fieldGroupBy;

  private final List<String> aggregationFlags;

  private final TimeRange baselineTimeRange;

  private final TimeRange inferenceTimeRange;

  /**
   * Does no validation of its own; it depends on Builder.build() having already checked that no
   * argument is null.
   */
  private AutoValue_CynomalyConfiguration(
      String fullName,
      String category,
      String aggregationType,
      String query,
      List<String> streams,
      int disabled,
      String metricField,
      String entityField,
      List<String> fieldGroupBy,
      List<String> aggregationFlags,
      TimeRange baselineTimeRange,
      TimeRange inferenceTimeRange) {
    this.fullName = fullName;
    this.category = category;
    this.aggregationType = aggregationType;
    this.query = query;
    this.streams = streams;
    this.disabled = disabled;
    this.metricField = metricField;
    this.entityField = entityField;
    this.fieldGroupBy = fieldGroupBy;
    this.aggregationFlags = aggregationFlags;
    this.baselineTimeRange = baselineTimeRange;
    this.inferenceTimeRange = inferenceTimeRange;
  }

  @JsonProperty(FIELD_FULL_NAME)
  @Override
  public String fullName() {
    return fullName;
  }

  @JsonProperty(FIELD_CATEGORY)
  @Override
  public String category() {
    return category;
  }

  @JsonProperty(FIELD_AGGREGATION_TYPE)
  @Override
  public String aggregationType() {
    return aggregationType;
  }

  @JsonProperty(FIELD_QUERY)
  @Override
  public String query() {
    return query;
  }

  /**
   * ACCEPT_SINGLE_VALUE_AS_ARRAY lets Jackson read a lone JSON string such as "a" as the
   * one-element list ["a"], as well as a normal array.
   */
  @JsonProperty(FIELD_STREAMS)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @Override
  public List<String> streams() {
    return streams;
  }

  @JsonProperty(FIELD_DISABLED)
  @Override
  public int disabled() {
    return disabled;
  }

  @JsonProperty(FIELD_METRIC_FIELD)
  @Override
  public String metricField() {
    return metricField;
  }

  @JsonProperty(FIELD_ENTITY_FIELD)
  @Override
  public String entityField() {
    return entityField;
  }

  @JsonProperty(FIELD_FIELD_GROUP_BY)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @Override
  public List<String> fieldGroupBy() {
    return fieldGroupBy;
  }

  @JsonProperty(FIELD_AGGREGATION_FLAGS)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  @Override
  public List<String> aggregationFlags() {
    return aggregationFlags;
  }

  @JsonProperty(FIELD_BASELINE_TIME_RANGE)
  @Override
  public TimeRange baselineTimeRange() {
    return baselineTimeRange;
  }

  @JsonProperty(FIELD_INFERENCE_TIME_RANGE)
  @Override
  public TimeRange inferenceTimeRange() {
    return inferenceTimeRange;
  }

  @Override
  public String toString() {
    // Uses the raw fields directly; lists print through List.toString and time ranges through
    // TimeRange.toString.
    return "CynomalyConfiguration{"
        + "fullName=" + fullName + ", "
        + "category=" + category + ", "
        + "aggregationType=" + aggregationType + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "disabled=" + disabled + ", "
        + "metricField=" + metricField + ", "
        + "entityField=" + entityField + ", "
        + "fieldGroupBy=" + fieldGroupBy + ", "
        + "aggregationFlags=" + aggregationFlags + ", "
        + "baselineTimeRange=" + baselineTimeRange + ", "
        + "inferenceTimeRange=" + inferenceTimeRange
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Returns early when both references point to the same object, which skips the comparison of
    // all twelve properties.
    if (o == this) {
      return true;
    }
    // Matches any CynomalyConfiguration, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof CynomalyConfiguration) {
      CynomalyConfiguration that = (CynomalyConfiguration) o;
      // Calls equals on the fields without null checks, which relies on the non-null rule enforced
      // by the Builder; disabled is compared with == because it is an int.
      return this.fullName.equals(that.fullName())
          && this.category.equals(that.category())
          && this.aggregationType.equals(that.aggregationType())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && this.disabled == that.disabled()
          && this.metricField.equals(that.metricField())
          && this.entityField.equals(that.entityField())
          && this.fieldGroupBy.equals(that.fieldGroupBy())
          && this.aggregationFlags.equals(that.aggregationFlags())
          && this.baselineTimeRange.equals(that.baselineTimeRange())
          && this.inferenceTimeRange.equals(that.inferenceTimeRange());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash,
    // in the same order that equals uses. The multiply wraps silently on int overflow. For
    // example, if fullName hashed to 0, h$ would stay 1000003, and the next multiply would wrap
    // 1000006000009 to -721379959.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fullName.hashCode();
    h$ *= 1000003;
    h$ ^= category.hashCode();
    h$ *= 1000003;
    h$ ^= aggregationType.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    // The int is XORed in as its own value, which is the same as Integer.hashCode(disabled).
    h$ ^= disabled;
    h$ *= 1000003;
    h$ ^= metricField.hashCode();
    h$ *= 1000003;
    h$ ^= entityField.hashCode();
    h$ *= 1000003;
    h$ ^= fieldGroupBy.hashCode();
    h$ *= 1000003;
    h$ ^= aggregationFlags.hashCode();
    h$ *= 1000003;
    h$ ^= baselineTimeRange.hashCode();
    h$ *= 1000003;
    h$ ^= inferenceTimeRange.hashCode();
    return h$;
  }

  /**
   * A mutable holder for the twelve properties until build() is called. Setters return this so
   * calls can be chained, and calling a setter again overwrites the earlier value. A null argument
   * fails at once with NullPointerException("Null <name>"), not later in build().
   */
  static final class Builder extends CynomalyConfiguration.Builder {
    private String fullName;
    private String category;
    private String aggregationType;
    private String query;
    private List<String> streams;
    /**
     * Boxed as Integer so that null can mean "never set". This lets build() report a missing
     * disabled even though 0 is a valid value.
     */
    private Integer disabled;
    private String metricField;
    private String entityField;
    private List<String> fieldGroupBy;
    private List<String> aggregationFlags;
    private TimeRange baselineTimeRange;
    private TimeRange inferenceTimeRange;
    /**
     * Package-private; code outside this package gets a builder through
     * CynomalyConfiguration.Builder.create().
     */
    Builder() {
    }
    @Override
    public CynomalyConfiguration.Builder fullName(String fullName) {
      if (fullName == null) {
        throw new NullPointerException("Null fullName");
      }
      this.fullName = fullName;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder category(String category) {
      if (category == null) {
        throw new NullPointerException("Null category");
      }
      this.category = category;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder aggregationType(String aggregationType) {
      if (aggregationType == null) {
        throw new NullPointerException("Null aggregationType");
      }
      this.aggregationType = aggregationType;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder streams(List<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder disabled(int disabled) {
      // Takes a primitive int, which is boxed on assignment, so there is no null case to check.
      this.disabled = disabled;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder metricField(String metricField) {
      if (metricField == null) {
        throw new NullPointerException("Null metricField");
      }
      this.metricField = metricField;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder entityField(String entityField) {
      if (entityField == null) {
        throw new NullPointerException("Null entityField");
      }
      this.entityField = entityField;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder fieldGroupBy(List<String> fieldGroupBy) {
      if (fieldGroupBy == null) {
        throw new NullPointerException("Null fieldGroupBy");
      }
      this.fieldGroupBy = fieldGroupBy;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder aggregationFlags(List<String> aggregationFlags) {
      if (aggregationFlags == null) {
        throw new NullPointerException("Null aggregationFlags");
      }
      this.aggregationFlags = aggregationFlags;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder baselineTimeRange(TimeRange baselineTimeRange) {
      if (baselineTimeRange == null) {
        throw new NullPointerException("Null baselineTimeRange");
      }
      this.baselineTimeRange = baselineTimeRange;
      return this;
    }
    @Override
    public CynomalyConfiguration.Builder inferenceTimeRange(TimeRange inferenceTimeRange) {
      if (inferenceTimeRange == null) {
        throw new NullPointerException("Null inferenceTimeRange");
      }
      this.inferenceTimeRange = inferenceTimeRange;
      return this;
    }
    @Override
    public CynomalyConfiguration build() {
      // Gathers the names of all unset properties, each with a leading space, so one exception
      // reports every gap at once. For example, if only query and streams were never set, the
      // message is "Missing required properties: query streams".
      String missing = "";
      if (this.fullName == null) {
        missing += " fullName";
      }
      if (this.category == null) {
        missing += " category";
      }
      if (this.aggregationType == null) {
        missing += " aggregationType";
      }
      if (this.query == null) {
        missing += " query";
      }
      if (this.streams == null) {
        missing += " streams";
      }
      if (this.disabled == null) {
        missing += " disabled";
      }
      if (this.metricField == null) {
        missing += " metricField";
      }
      if (this.entityField == null) {
        missing += " entityField";
      }
      if (this.fieldGroupBy == null) {
        missing += " fieldGroupBy";
      }
      if (this.aggregationFlags == null) {
        missing += " aggregationFlags";
      }
      if (this.baselineTimeRange == null) {
        missing += " baselineTimeRange";
      }
      if (this.inferenceTimeRange == null) {
        missing += " inferenceTimeRange";
      }
      // The object is only constructed when no name was appended, meaning all twelve properties
      // were set.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing this.disabled cannot fail here, because the check above has already rejected a
      // null value.
      return new AutoValue_CynomalyConfiguration(
          this.fullName,
          this.category,
          this.aggregationType,
          this.query,
          this.streams,
          this.disabled,
          this.metricField,
          this.entityField,
          this.fieldGroupBy,
          this.aggregationFlags,
          this.baselineTimeRange,
          this.inferenceTimeRange);
    }
  }

}
