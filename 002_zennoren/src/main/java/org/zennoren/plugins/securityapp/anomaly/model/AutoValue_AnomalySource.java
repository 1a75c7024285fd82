/*
 * Concrete AnomalySource built by the builder that AnomalySource.builder() returns, with final
 * fields filled once by a private constructor. It implements equals, hashCode and toString over
 * all fourteen properties. Its Builder rejects null for required references as soon as they are
 * set, and it records the primitive setters in a bitmask. build() checks both before constructing
 * the value. equals and hashCode use the same fields and the same double handling, so they stay
 * consistent for hash sets and maps.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_AnomalySource extends AnomalySource {

  /**
   * Required fields are never null once built; taskId and approximateAnomalyStartTime are the only
   * fields that may be.
   */
  private final String detectorId;

  private final double confidence;

  @Nullable
  private final String taskId;

  private final String modelId;

  private final int schemaVersion;

  private final double anomalyScore;

  private final DateTime executionStartTime;

  private final DateTime executionEndTime;

  private final DateTime dataStartTime;

  private final DateTime dataEndTime;

  @Nullable
  private final DateTime approximateAnomalyStartTime;

  private final double anomalyGrade;

  private final Set<AnomalySource.Entity> entity;

  private final Set<FeatureData> featureData;

  /**
   * The constructor is private, so only code in this class, here Builder.build(), can call it. It
   * does no checks and relies on build() having rejected null required values, which lets equals
   * and hashCode dereference those values directly.
   */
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
      Set<AnomalySource.Entity> entity,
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
    // The set reference handed to the builder is stored here and later returned as is.
    this.entity = entity;
    this.featureData = featureData;
  }

  /**
   * Accessors return the stored fields unchanged, under the same JSON keys as the abstract
   * declarations.
   */
  @JsonProperty("detector_id")
  @Override
  public String detectorId() {
    return detectorId;
  }

  @JsonProperty("confidence")
  @Override
  public double confidence() {
    return confidence;
  }

  @JsonProperty("task_id")
  @Nullable
  @Override
  public String taskId() {
    return taskId;
  }

  @JsonProperty("model_id")
  @Override
  public String modelId() {
    return modelId;
  }

  @JsonProperty("schema_version")
  @Override
  public int schemaVersion() {
    return schemaVersion;
  }

  @JsonProperty("anomaly_score")
  @Override
  public double anomalyScore() {
    return anomalyScore;
  }

  @JsonProperty("execution_start_time")
  @Override
  public DateTime executionStartTime() {
    return executionStartTime;
  }

  @JsonProperty("execution_end_time")
  @Override
  public DateTime executionEndTime() {
    return executionEndTime;
  }

  @JsonProperty("data_start_time")
  @Override
  public DateTime dataStartTime() {
    return dataStartTime;
  }

  @JsonProperty("data_end_time")
  @Override
  public DateTime dataEndTime() {
    return dataEndTime;
  }

  @JsonProperty("approx_anomaly_start_time")
  @Nullable
  @Override
  public DateTime approximateAnomalyStartTime() {
    return approximateAnomalyStartTime;
  }

  @JsonProperty("anomaly_grade")
  @Override
  public double anomalyGrade() {
    return anomalyGrade;
  }

  @JsonProperty("entity")
  @Override
  public Set<AnomalySource.Entity> entity() {
    return entity;
  }

  @JsonProperty("feature_data")
  @Override
  public Set<FeatureData> featureData() {
    return featureData;
  }

  /**
   * Prints every field in declaration order, with null fields shown as "null".
   */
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

  /**
   * Accepts any AnomalySource and reads the other side through its accessors, so instances of
   * other subclasses compare by value too.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalySource) {
      AnomalySource that = (AnomalySource) o;
      // Doubles are compared by their bit patterns, so NaN equals NaN while 0.0 and -0.0 differ,
      // matching hashCode. The two nullable fields are compared null-safely, and the rest
      // directly.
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
    // null and objects that are not AnomalySource are never equal.
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and XORing the field's hash, so field order
    // matters, and int overflow simply wraps. The first step gives 1 * 1000003 = 1000003, which is
    // then XORed with detectorId.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= detectorId.hashCode();
    h$ *= 1000003;
    // Folds the 64 bits of the double into an int by XORing the high half onto the low half, the
    // same value Double.hashCode gives. For 1.0 the bits are 0x3FF0000000000000, which gives
    // 0x3FF00000.
    h$ ^= (int) ((Double.doubleToLongBits(confidence) >>> 32) ^ Double.doubleToLongBits(confidence));
    h$ *= 1000003;
    h$ ^= (taskId == null) ? 0 : taskId.hashCode();
    h$ *= 1000003;
    h$ ^= modelId.hashCode();
    h$ *= 1000003;
    h$ ^= schemaVersion;
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(anomalyScore) >>> 32) ^ Double.doubleToLongBits(anomalyScore));
    h$ *= 1000003;
    h$ ^= executionStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= executionEndTime.hashCode();
    h$ *= 1000003;
    h$ ^= dataStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= dataEndTime.hashCode();
    h$ *= 1000003;
    // Nullable fields contribute 0 when null, matching equals, which treats two nulls as equal.
    h$ ^= (approximateAnomalyStartTime == null) ? 0 : approximateAnomalyStartTime.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(anomalyGrade) >>> 32) ^ Double.doubleToLongBits(anomalyGrade));
    h$ *= 1000003;
    h$ ^= entity.hashCode();
    h$ *= 1000003;
    h$ ^= featureData.hashCode();
    return h$;
  }

  /**
   * Mutable collector for one AnomalySource. Reference fields use null to mean not set, and the
   * four primitives, which cannot be null, are tracked in set$0 instead.
   */
  static final class Builder extends AnomalySource.Builder {
    private @Nullable String detectorId;
    private double confidence;
    private String taskId;
    private @Nullable String modelId;
    private int schemaVersion;
    private double anomalyScore;
    private @Nullable DateTime executionStartTime;
    private @Nullable DateTime executionEndTime;
    private @Nullable DateTime dataStartTime;
    private @Nullable DateTime dataEndTime;
    private DateTime approximateAnomalyStartTime;
    private double anomalyGrade;
    private @Nullable Set<AnomalySource.Entity> entity;
    private @Nullable Set<FeatureData> featureData;
    /**
     * Bit flags for the primitives are 1 for confidence, 2 for schemaVersion, 4 for anomalyScore
     * and 8 for anomalyGrade, so all four set gives 15.
     */
    private byte set$0;
    @Override
    public AnomalySource.Builder detectorId(String detectorId) {
      // Required references fail fast on null, so a null is rejected at the moment it is set
      // rather than at build().
      if (detectorId == null) {
        throw new NullPointerException("Null detectorId");
      }
      this.detectorId = detectorId;
      return this;
    }
    @Override
    public AnomalySource.Builder confidence(double confidence) {
      this.confidence = confidence;
      // Marks confidence as set. Setting it again keeps the bit, and an explicit 0.0 counts as
      // set, which the flag makes distinguishable from never set.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public AnomalySource.Builder taskId(String taskId) {
      // No null check, because taskId is optional.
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
      // Any int is accepted, including 0 or a negative value; only the flag records that one was
      // given.
      this.schemaVersion = schemaVersion;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public AnomalySource.Builder anomalyScore(double anomalyScore) {
      this.anomalyScore = anomalyScore;
      set$0 |= (byte) 4;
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
    @Override
    public AnomalySource.Builder approximateAnomalyStartTime(DateTime approximateAnomalyStartTime) {
      // Also optional, so null is stored without complaint.
      this.approximateAnomalyStartTime = approximateAnomalyStartTime;
      return this;
    }
    @Override
    public AnomalySource.Builder anomalyGrade(double anomalyGrade) {
      this.anomalyGrade = anomalyGrade;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public AnomalySource.Builder entity(Set<AnomalySource.Entity> entity) {
      // Only null is rejected; an empty set is accepted and satisfies build().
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
      // Passes only when all four flag bits are set and every required reference is non-null. For
      // example, after only confidence and schemaVersion have been set, set$0 is 1 | 2 = 3, which
      // is not 15, so the error branch runs.
      if (set$0 != 15
          || this.detectorId == null
          || this.modelId == null
          || this.executionStartTime == null
          || this.executionEndTime == null
          || this.dataStartTime == null
          || this.dataEndTime == null
          || this.entity == null
          || this.featureData == null) {
        // Lists every missing property, not just the first, each after a space and in declaration
        // order. The result reads, for example, "Missing required properties: anomalyScore
        // anomalyGrade".
        StringBuilder missing = new StringBuilder();
        if (this.detectorId == null) {
          missing.append(" detectorId");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" confidence");
        }
        if (this.modelId == null) {
          missing.append(" modelId");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" schemaVersion");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" anomalyScore");
        }
        if (this.executionStartTime == null) {
          missing.append(" executionStartTime");
        }
        if (this.executionEndTime == null) {
          missing.append(" executionEndTime");
        }
        if (this.dataStartTime == null) {
          missing.append(" dataStartTime");
        }
        if (this.dataEndTime == null) {
          missing.append(" dataEndTime");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" anomalyGrade");
        }
        if (this.entity == null) {
          missing.append(" entity");
        }
        if (this.featureData == null) {
          missing.append(" featureData");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values afterwards, so calling build() again yields an equal value.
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
