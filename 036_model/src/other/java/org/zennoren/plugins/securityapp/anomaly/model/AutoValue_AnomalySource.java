/*
 * Concrete immutable implementation of AnomalySource together with its builder. The builder holds
 * each property in a nullable field, boxing the primitives so that an unset value can be told
 * apart from zero. Setters for required reference properties reject null at once. build() collects
 * the name of every unset required property into a single IllegalStateException before calling the
 * private constructor. equals and hashCode both cover all thirteen properties in the same order,
 * and toString lists them all.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * All fields are final, but the Set and the JsonNode are stored exactly as passed in, so a caller
 * that later changes those objects also changes this instance.
 */
final class AutoValue_AnomalySource extends AnomalySource {

  private final String detectorId;

  private final double confidence;

  /**
   * The only field that may hold null; every other reference field is checked non-null by the
   * builder.
   */
  private final String taskId;

  private final String modelId;

  private final int schemaVersion;

  private final double anomalyScore;

  private final DateTime executionStartTime;

  private final DateTime executionEndTime;

  private final DateTime dataStartTime;

  private final DateTime dataEndTime;

  private final JsonNode featureData;

  private final double anomalyGrade;

  private final Set<AnomalySource.Entity> entity;

  /**
   * Private and reached only from Builder.build(), which has already checked every required value,
   * so the constructor only assigns.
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
      JsonNode featureData,
      double anomalyGrade,
      Set<AnomalySource.Entity> entity) {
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
    this.featureData = featureData;
    this.anomalyGrade = anomalyGrade;
    this.entity = entity;
  }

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

  @JsonProperty("feature_data")
  @Override
  public JsonNode featureData() {
    return featureData;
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

  @Override
  public String toString() {
    // The text includes featureData's and entity's own toString output, so it can be long for
    // large feature trees.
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
        + "featureData=" + featureData + ", "
        + "anomalyGrade=" + anomalyGrade + ", "
        + "entity=" + entity
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AnomalySource, not only this class, and reads the other object through its
    // accessors.
    if (o instanceof AnomalySource) {
      AnomalySource that = (AnomalySource) o;
      // Only taskId needs a null check here, because build() guarantees that every other reference
      // field is non-null.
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
          && this.featureData.equals(that.featureData())
          && Double.doubleToLongBits(this.anomalyGrade) == Double.doubleToLongBits(that.anomalyGrade())
          && this.entity.equals(that.entity());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each property is folded in with multiply-by-1000003 then XOR, in the same order as equals,
    // so objects that are equal always get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.detectorId.hashCode();
    h$ *= 1000003;
    // The 64-bit pattern is folded to 32 bits as high half XOR low half. For 1.0 the bits are
    // 0x3FF0000000000000, so the contribution is 0x3FF00000 XOR 0, which is 0x3FF00000.
    h$ ^= (Double.doubleToLongBits(this.confidence) >>> 32) ^ Double.doubleToLongBits(this.confidence);
    h$ *= 1000003;
    // A null taskId contributes 0, keeping the hash consistent with equals' null handling.
    h$ ^= (taskId == null) ? 0 : this.taskId.hashCode();
    h$ *= 1000003;
    h$ ^= this.modelId.hashCode();
    h$ *= 1000003;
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
    h$ ^= this.featureData.hashCode();
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(this.anomalyGrade) >>> 32) ^ Double.doubleToLongBits(this.anomalyGrade);
    h$ *= 1000003;
    h$ ^= this.entity.hashCode();
    return h$;
  }

  /**
   * Each setter returns this for chaining, and calling a setter again overwrites the earlier
   * value.
   */
  static final class Builder extends AnomalySource.Builder {
    private String detectorId;
    /**
     * Boxed so that null means "never set". A plain double would default to 0.0, and a missing
     * confidence would then pass build() unnoticed.
     */
    private Double confidence;
    private String taskId;
    private String modelId;
    private Integer schemaVersion;
    private Double anomalyScore;
    private DateTime executionStartTime;
    private DateTime executionEndTime;
    private DateTime dataStartTime;
    private DateTime dataEndTime;
    private JsonNode featureData;
    private Double anomalyGrade;
    private Set<AnomalySource.Entity> entity;
    @Override
    public AnomalySource.Builder detectorId(String detectorId) {
      // Rejecting null here makes a JSON null for detector_id fail at that key during
      // deserialization, not later in build().
      if (detectorId == null) {
        throw new NullPointerException("Null detectorId");
      }
      this.detectorId = detectorId;
      return this;
    }
    @Override
    public AnomalySource.Builder confidence(double confidence) {
      this.confidence = confidence;
      return this;
    }
    @Override
    public AnomalySource.Builder taskId(String taskId) {
      // No null check: null is allowed, and setting it clears an earlier task id.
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
    @Override
    public AnomalySource.Builder featureData(JsonNode featureData) {
      if (featureData == null) {
        throw new NullPointerException("Null featureData");
      }
      this.featureData = featureData;
      return this;
    }
    @Override
    public AnomalySource.Builder anomalyGrade(double anomalyGrade) {
      this.anomalyGrade = anomalyGrade;
      return this;
    }
    @Override
    public AnomalySource.Builder entity(Set<AnomalySource.Entity> entity) {
      if (entity == null) {
        throw new NullPointerException("Null entity");
      }
      this.entity = entity;
      return this;
    }
    @Override
    public AnomalySource build() {
      // Each missing name is added with a leading space. For example, if only confidence and
      // entity are unset, the message is "Missing required properties: confidence entity".
      String missing = "";
      // taskId is deliberately absent from these checks because it is optional.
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
      if (this.featureData == null) {
        missing += " featureData";
      }
      if (this.anomalyGrade == null) {
        missing += " anomalyGrade";
      }
      if (this.entity == null) {
        missing += " entity";
      }
      // All missing properties are reported together in one exception, not just the first one
      // found.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed confidence, schemaVersion, anomalyScore and anomalyGrade are unboxed here; this
      // cannot hit null because each was checked above.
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
          this.featureData,
          this.anomalyGrade,
          this.entity);
    }
  }

}
