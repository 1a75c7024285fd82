/*
 * Declares an immutable configuration with twelve properties and binds it to JSON keys through
 * Jackson. When reading, @JsonDeserialize sends Jackson to Builder. Jackson gets an empty builder
 * from create(), calls the setter matching each JSON key, and finishes with build(). When writing,
 * the @JsonProperty names on the accessors supply the keys. AutoValue_CynomalyConfiguration
 * supplies the concrete class and builder behind these abstract methods.
 */
package org.zennoren.plugins.securityapp.anomaly.config.cynomaly;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.securityapp.anomaly.config.TimeRange;

/**
 * Jackson builds instances through Builder, not through a constructor, so the builder's null and
 * completeness checks also apply to every deserialized document.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = CynomalyConfiguration.Builder.class)
public abstract class CynomalyConfiguration {
  /**
   * These constants are the JSON keys shared by the accessors and the builder setters, so changing
   * one changes both reading and writing. For example, aggregationType is read and written as
   * "agg_type".
   */
  public static final String FIELD_FULL_NAME = "fullname";
  public static final String FIELD_CATEGORY = "category";
  public static final String FIELD_AGGREGATION_TYPE = "agg_type";
  public static final String FIELD_QUERY = "query";
  public static final String FIELD_STREAMS = "streams";
  public static final String FIELD_DISABLED = "disabled";
  public static final String FIELD_METRIC_FIELD = "metric_field";
  public static final String FIELD_ENTITY_FIELD = "entity_field";
  public static final String FIELD_FIELD_GROUP_BY = "field_groupby";
  public static final String FIELD_AGGREGATION_FLAGS = "aggregation_flags";
  public static final String FIELD_BASELINE_TIME_RANGE = "baseline_timerange";
  public static final String FIELD_INFERENCE_TIME_RANGE = "inference_timerange";

  @JsonProperty(FIELD_FULL_NAME)
  public abstract String fullName();

  @JsonProperty(FIELD_CATEGORY)
  public abstract String category();

  @JsonProperty(FIELD_AGGREGATION_TYPE)
  public abstract String aggregationType();

  @JsonProperty(FIELD_QUERY)
  public abstract String query();

  /**
   * Allows a single JSON string where a list is expected. The matching builder setter has the same
   * annotation, so input like this is accepted when read.
   */
  @JsonProperty(FIELD_STREAMS)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  public abstract List<String> streams();

  /**
   * A primitive int with no default, so a JSON document that omits "disabled" fails in build()
   * like any other missing key.
   */
  @JsonProperty(FIELD_DISABLED)
  public abstract int disabled();

  @JsonProperty(FIELD_METRIC_FIELD)
  public abstract String metricField();

  @JsonProperty(FIELD_ENTITY_FIELD)
  public abstract String entityField();

  @JsonProperty(FIELD_FIELD_GROUP_BY)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  public abstract List<String> fieldGroupBy();

  @JsonProperty(FIELD_AGGREGATION_FLAGS)
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  public abstract List<String> aggregationFlags();

  @JsonProperty(FIELD_BASELINE_TIME_RANGE)
  public abstract TimeRange baselineTimeRange();

  @JsonProperty(FIELD_INFERENCE_TIME_RANGE)
  public abstract TimeRange inferenceTimeRange();

  /**
   * Every property is required and none has a default. Input missing any of the twelve keys ends
   * in the IllegalStateException from build().
   */
  @AutoValue.Builder
  public abstract static class Builder {

    @JsonProperty(FIELD_FULL_NAME)
    public abstract Builder fullName(String fullName);

    @JsonProperty(FIELD_CATEGORY)
    public abstract Builder category(String category);

    @JsonProperty(FIELD_AGGREGATION_TYPE)
    public abstract Builder aggregationType(String aggregationType);

    @JsonProperty(FIELD_QUERY)
    public abstract Builder query(String query);

    /**
     * Must keep the same format annotation as the accessor so that deserialization also accepts a
     * single value here.
     */
    @JsonProperty(FIELD_STREAMS)
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Builder streams(List<String> streams);

    @JsonProperty(FIELD_DISABLED)
    public abstract Builder disabled(int disabled);

    @JsonProperty(FIELD_METRIC_FIELD)
    public abstract Builder metricField(String metricField);

    @JsonProperty(FIELD_ENTITY_FIELD)
    public abstract Builder entityField(String entityField);

    @JsonProperty(FIELD_FIELD_GROUP_BY)
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Builder fieldGroupBy(List<String> fieldGroupBy);

    @JsonProperty(FIELD_AGGREGATION_FLAGS)
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Builder aggregationFlags(List<String> aggregationFlags);

    @JsonProperty(FIELD_BASELINE_TIME_RANGE)
    public abstract Builder baselineTimeRange(TimeRange baselineTimeRange);

    @JsonProperty(FIELD_INFERENCE_TIME_RANGE)
    public abstract Builder inferenceTimeRange(TimeRange inferenceTimeRange);

    /**
     * Jackson's builder-based deserialization calls a method named build by default once all keys
     * have been applied.
     */
    public abstract CynomalyConfiguration build();

    @JsonCreator
    public static Builder create() {
      return new AutoValue_CynomalyConfiguration.Builder();
    }
  }
}
