/*
 * Immutable record of one anomaly result: detector and model ids, an optional task id, a schema
 * version, confidence, anomaly score and grade, four required timestamps plus an optional
 * approximate start time, and sets of Entity and FeatureData. The nested Builder keeps numbers in
 * boxed fields so it can tell an unset number from zero. build() lists every required property
 * never set and only then unboxes the numbers into primitive fields. Only taskId and
 * approximateAnomalyStartTime may be null. equals and hashCode cover all fourteen properties.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_AnomalySource extends AnomalySource {

  private final String detectorId;

  /**
   * Primitive, so an instance always holds a number here; whether the number was supplied is
   * tracked only by the builder's boxed field.
   */
  private final double confidence;

  private final String taskId;

  private final String modelId;

  private final int schemaVersion;

  private final double anomalyScore;

  /**
   * Joda DateTime values. equals uses DateTime.equals, which compares chronology and time zone as
   * well as the instant, so the same moment in two zones does not compare equal.
   */
  private final DateTime executionStartTime;

  private final DateTime executionEndTime;

  private final DateTime dataStartTime;

  private final DateTime dataEndTime;

  /**
   * The only timestamp that may be null; it is null when the builder never received a value.
   */
  private final DateTime approximateAnomalyStartTime;

  private final double anomalyGrade;

  private final Set<Entity> entity;

  private final Set<FeatureData> featureData;

  private AutoValue_AnomalySource(
      String detectorId,
      double confidence,
      @Nullable String taskId,
      String modelId,
      int schemaVersion,
      double anomalyScore,
      DateTime executionStartTime,
      DateTime executionEndTime,
      DateTime dataStartTime,
      DateTime dataEndTime,
      @Nullable DateTime approximateAnomalyStartTime,
      double anomalyGrade,
      Set<Entity> entity,
      Set<FeatureData> featureData) {
    this.detectorId = detectorId;
    this.confidence = confidence;
    this.taskId = taskId;
    this.modelId = modelId;
    this.schemaVersion = schemaVersion;
    this.anomalyScore = anomalyScore;
    this.executionStartTime = executionStartTime;
    this.executionEndTime = executionEndTime;
    this.dataStartTime = dataStartTime;
    this.dataEndTime = dataEndTime;
    this.approximateAnomalyStartTime = approximateAnomalyStartTime;
    this.anomalyGrade = anomalyGrade;
    this.entity = entity;
    this.featureData = featureData;
  }

  /**
   * Jackson writes each property under the name in its annotation, which can differ from the Java
   * name. For example, approximateAnomalyStartTime is written as "approx_anomaly_start_time".
   */
  @JsonProperty(value = "detector_id")
  @Override
  public String detectorId() {
    return detectorId;
  }

  @JsonProperty(value = "confidence")
  @Override
  public double confidence() {
    return confidence;
  }

  @Nullable
  @JsonProperty(value = "task_id")
  @Override
  public String taskId() {
    return taskId;
  }

  @JsonProperty(value = "model_id")
  @Override
  public String modelId() {
    return modelId;
  }

  @JsonProperty(value = "schema_version")
  @Override
  public int schemaVersion() {
    return schemaVersion;
  }

  @JsonProperty(value = "anomaly_score")
  @Override
  public double anomalyScore() {
    return anomalyScore;
  }

  @JsonProperty(value = "execution_start_time")
  @Override
  public DateTime executionStartTime() {
    return executionStartTime;
  }

  @JsonProperty(value = "execution_end_time")
  @Override
  public DateTime executionEndTime() {
    return executionEndTime;
  }

  @JsonProperty(value = "data_start_time")
  @Override
  public DateTime dataStartTime() {
    return dataStartTime;
  }

  @JsonProperty(value = "data_end_time")
  @Override
  public DateTime dataEndTime() {
    return dataEndTime;
  }

  @JsonProperty(value = "approx_anomaly_start_time")
  @Nullable
  @Override
  public DateTime approximateAnomalyStartTime() {
    return approximateAnomalyStartTime;
  }

  @JsonProperty(value = "anomaly_grade")
  @Override
  public double anomalyGrade() {
    return anomalyGrade;
  }

  @JsonProperty(value = "entity")
  @Override
  public Set<Entity> entity() {
    return entity;
  }

  @JsonProperty(value = "feature_data")
  @Override
  public Set<FeatureData> featureData() {
    return featureData;
  }

  @Override
  public String toString() {
    return "AnomalySource{"
        + "detectorId=" + detectorId + ", "
        + "confidence=" + confidence + ", "
        + "taskId=" + taskId + ", "
        + "modelId=" + modelId + ", "
        + "schemaVersion=" + schemaVersion + ", "
        + "anomalyScore=" + anomalyScore + ", "
        + "executionStartTime=" + executionStartTime + ", "
        + "executionEndTime=" + executionEndTime + ", "
        + "dataStartTime=" + dataStartTime + ", "
        + "dataEndTime=" + dataEndTime + ", "
        + "approximateAnomalyStartTime=" + approximateAnomalyStartTime + ", "
        + "anomalyGrade=" + anomalyGrade + ", "
        + "entity=" + entity + ", "
        + "featureData=" + featureData
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Doubles are compared by their bit patterns from doubleToLongBits rather than with ==, so NaN
    // equals NaN and 0.0 differs from -0.0. This keeps equals consistent with hashCode, which
    // hashes the same bits.
    if (o instanceof AnomalySource) {
      AnomalySource that = (AnomalySource) o;
      // Required reference fields are dereferenced without null checks because build() guarantees
      // them; the two optional ones use null-aware comparisons.
      return this.detectorId.equals(that.detectorId())
          && Double.doubleToLongBits(this.confidence) == Double.doubleToLongBits(that.confidence())
          && (this.taskId == null ? that.taskId() == null : this.taskId.equals(that.taskId()))
          && this.modelId.equals(that.modelId())
          && this.schemaVersion == that.schemaVersion()
          && Double.doubleToLongBits(this.anomalyScore) == Double.doubleToLongBits(that.anomalyScore())
          && this.executionStartTime.equals(that.executionStartTime())
          && this.executionEndTime.equals(that.executionEndTime())
          && this.dataStartTime.equals(that.dataStartTime())
          && this.dataEndTime.equals(that.dataEndTime())
          && (this.approximateAnomalyStartTime == null ? that.approximateAnomalyStartTime() == null : this.approximateAnomalyStartTime.equals(that.approximateAnomalyStartTime()))
          && Double.doubleToLongBits(this.anomalyGrade) == Double.doubleToLongBits(that.anomalyGrade())
          && this.entity.equals(that.entity())
          && this.featureData.equals(that.featureData());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.detectorId.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit pattern by XORing its high half into its low half, and the compound
    // assignment keeps only the low 32 bits. For 1.0 the bits are 0x3FF0000000000000, which fold
    // to 0x3FF00000.
    h$ ^= (Double.doubleToLongBits(this.confidence) >>> 32) ^ Double.doubleToLongBits(this.confidence);
    h$ *= 1000003;
    h$ ^= (this.taskId == null) ? 0 : this.taskId.hashCode();
    h$ *= 1000003;
    h$ ^= this.modelId.hashCode();
    h$ *= 1000003;
    // An int needs no folding and is XORed in as is.
    h$ ^= this.schemaVersion;
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(this.anomalyScore) >>> 32) ^ Double.doubleToLongBits(this.anomalyScore);
    h$ *= 1000003;
    h$ ^= this.executionStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= this.executionEndTime.hashCode();
    h$ *= 1000003;
    h$ ^= this.dataStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= this.dataEndTime.hashCode();
    h$ *= 1000003;
    // A missing approximate start time adds 0, which matches equals treating two nulls as equal.
    h$ ^= (this.approximateAnomalyStartTime == null) ? 0 : this.approximateAnomalyStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(this.anomalyGrade) >>> 32) ^ Double.doubleToLongBits(this.anomalyGrade);
    h$ *= 1000003;
    h$ ^= this.entity.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureData.hashCode();
    return h$;
  }

  /**
   * Every field starts null, meaning never set; the boxed Double and Integer fields let build()
   * detect numbers that were never supplied, which primitives defaulting to zero could not show.
   */
  static final class Builder extends AnomalySource.Builder {
    private String detectorId;
    private Double confidence;
    private String taskId;
    private String modelId;
    private Integer schemaVersion;
    private Double anomalyScore;
    private DateTime executionStartTime;
    private DateTime executionEndTime;
    private DateTime dataStartTime;
    private DateTime dataEndTime;
    private DateTime approximateAnomalyStartTime;
    private Double anomalyGrade;
    private Set<Entity> entity;
    private Set<FeatureData> featureData;
    Builder() {
    }
    @Override
    public AnomalySource.Builder detectorId(String detectorId) {
      if (detectorId == null) {
        throw new NullPointerException("Null detectorId");
      }
      this.detectorId = detectorId;
      return this;
    }
    /**
     * The primitive parameter cannot be null, so no check is needed; any call, even with 0.0,
     * marks confidence as set.
     */
    @Override
    public AnomalySource.Builder confidence(double confidence) {
      this.confidence = confidence;
      return this;
    }
    /**
     * No null check: taskId is optional, and passing null clears a value set earlier.
     */
    @Override
    public AnomalySource.Builder taskId(String taskId) {
      this.taskId = taskId;
      return this;
    }
    @Override
    public AnomalySource.Builder modelId(String modelId) {
      if (modelId == null) {
        throw new NullPointerException("Null modelId");
      }
      this.modelId = modelId;
      return this;
    }
    @Override
    public AnomalySource.Builder schemaVersion(int schemaVersion) {
      this.schemaVersion = schemaVersion;
      return this;
    }
    @Override
    public AnomalySource.Builder anomalyScore(double anomalyScore) {
      this.anomalyScore = anomalyScore;
      return this;
    }
    @Override
    public AnomalySource.Builder executionStartTime(DateTime executionStartTime) {
      if (executionStartTime == null) {
        throw new NullPointerException("Null executionStartTime");
      }
      this.executionStartTime = executionStartTime;
      return this;
    }
    @Override
    public AnomalySource.Builder executionEndTime(DateTime executionEndTime) {
      if (executionEndTime == null) {
        throw new NullPointerException("Null executionEndTime");
      }
      this.executionEndTime = executionEndTime;
      return this;
    }
    @Override
    public AnomalySource.Builder dataStartTime(DateTime dataStartTime) {
      if (dataStartTime == null) {
        throw new NullPointerException("Null dataStartTime");
      }
      this.dataStartTime = dataStartTime;
      return this;
    }
    @Override
    public AnomalySource.Builder dataEndTime(DateTime dataEndTime) {
      if (dataEndTime == null) {
        throw new NullPointerException("Null dataEndTime");
      }
      this.dataEndTime = dataEndTime;
      return this;
    }
    /**
     * Optional like taskId, so null is accepted and stored.
     */
    @Override
    public AnomalySource.Builder approximateAnomalyStartTime(DateTime approximateAnomalyStartTime) {
      this.approximateAnomalyStartTime = approximateAnomalyStartTime;
      return this;
    }
    @Override
    public AnomalySource.Builder anomalyGrade(double anomalyGrade) {
      this.anomalyGrade = anomalyGrade;
      return this;
    }
    @Override
    public AnomalySource.Builder entity(Set<Entity> entity) {
      if (entity == null) {
        throw new NullPointerException("Null entity");
      }
      this.entity = entity;
      return this;
    }
    @Override
    public AnomalySource.Builder featureData(Set<FeatureData> featureData) {
      if (featureData == null) {
        throw new NullPointerException("Null featureData");
      }
      this.featureData = featureData;
      return this;
    }
    @Override
    public AnomalySource build() {
      // Checks the twelve required properties in declaration order. If only confidence and entity
      // were never set, the message reads "Missing required properties: confidence entity".
      String missing = "";
      if (this.detectorId == null) {
        missing += " detectorId";
      }
      if (this.confidence == null) {
        missing += " confidence";
      }
      if (this.modelId == null) {
        missing += " modelId";
      }
      if (this.schemaVersion == null) {
        missing += " schemaVersion";
      }
      if (this.anomalyScore == null) {
        missing += " anomalyScore";
      }
      if (this.executionStartTime == null) {
        missing += " executionStartTime";
      }
      if (this.executionEndTime == null) {
        missing += " executionEndTime";
      }
      if (this.dataStartTime == null) {
        missing += " dataStartTime";
      }
      if (this.dataEndTime == null) {
        missing += " dataEndTime";
      }
      if (this.anomalyGrade == null) {
        missing += " anomalyGrade";
      }
      if (this.entity == null) {
        missing += " entity";
      }
      if (this.featureData == null) {
        missing += " featureData";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Every required field is known to be non-null at this point, so auto-unboxing the Double
      // and Integer fields into the constructor's primitive parameters cannot throw.
      return new AutoValue_AnomalySource(
          this.detectorId,
          this.confidence,
          this.taskId,
          this.modelId,
          this.schemaVersion,
          this.anomalyScore,
          this.executionStartTime,
          this.executionEndTime,
          this.dataStartTime,
          this.dataEndTime,
          this.approximateAnomalyStartTime,
          this.anomalyGrade,
          this.entity,
          this.featureData);
    }
  }

}
