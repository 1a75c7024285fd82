/*
 * Holds one immutable risk score threshold state: an optional id, a type, an event definition id,
 * a threshold and a map of asset risk scores, with Jackson names on each accessor and the id
 * mapped as a MongoDB ObjectId. Instances come only from the nested Builder, whose build() rejects
 * missing required values; toBuilder() loads an instance back into a builder so one value can
 * change. equals compares through the accessors, so any RiskScoreThresholdState with the same
 * values is equal, and hashCode mixes the same five fields.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_RiskScoreThresholdState extends RiskScoreThresholdState {

  /**
   * Null until the state has an id; equals and hashCode treat null as an ordinary value.
   */
  private final @Nullable String id;

  private final String type;

  private final String eventDefinitionId;

  private final double threshold;

  private final Map<String, Double> assetRiskScores;

  /**
   * Only Builder.build() calls this, after checking that type, eventDefinitionId and
   * assetRiskScores are non-null and that threshold was set. The map is kept as passed, with no
   * copy made here.
   */
  private AutoValue_RiskScoreThresholdState(
      @Nullable String id,
      String type,
      String eventDefinitionId,
      double threshold,
      Map<String, Double> assetRiskScores) {
    this.id = id;
    this.type = type;
    this.eventDefinitionId = eventDefinitionId;
    this.threshold = threshold;
    this.assetRiskScores = assetRiskScores;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty("threshold")
  @Override
  public double threshold() {
    return threshold;
  }

  @JsonProperty("asset_risk_scores")
  @Override
  public Map<String, Double> assetRiskScores() {
    return assetRiskScores;
  }

  @Override
  public String toString() {
    return "RiskScoreThresholdState{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "threshold=" + threshold + ", "
        + "assetRiskScores=" + assetRiskScores
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RiskScoreThresholdState) {
      RiskScoreThresholdState that = (RiskScoreThresholdState) o;
      // The threshold is compared by bit pattern, so NaN equals NaN but 0.0 and -0.0 differ, which
      // keeps equals consistent with hashCode.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.type.equals(that.type())
          && this.eventDefinitionId.equals(that.eventDefinitionId())
          && Double.doubleToLongBits(this.threshold) == Double.doubleToLongBits(that.threshold())
          && this.assetRiskScores.equals(that.assetRiskScores());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash; a null id adds 0. Reordering these steps changes every hash value.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionId.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit pattern into 32 bits by XORing its high half into its low half, which is
    // the same value as Double.hashCode(threshold).
    h$ ^= (int) ((Double.doubleToLongBits(threshold) >>> 32) ^ Double.doubleToLongBits(threshold));
    h$ *= 1000003;
    h$ ^= assetRiskScores.hashCode();
    return h$;
  }

  @Override
  public RiskScoreThresholdState.Builder toBuilder() {
    return new AutoValue_RiskScoreThresholdState.Builder(this);
  }

  /**
   * Reference fields use null to mean not set, but threshold is a primitive, so bit 0 of set$0
   * records whether it was given.
   */
  static final class Builder extends RiskScoreThresholdState.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String eventDefinitionId;
    private double threshold;
    private @org.jspecify.annotations.Nullable Map<String, Double> assetRiskScores;
    private byte set$0;
    Builder() {
    }
    /**
     * Every field is copied from a built source, so the threshold bit is set at once and build()
     * succeeds with no further calls.
     */
    Builder(RiskScoreThresholdState source) {
      this.id = source.id();
      this.type = source.type();
      this.eventDefinitionId = source.eventDefinitionId();
      this.threshold = source.threshold();
      this.assetRiskScores = source.assetRiskScores();
      set$0 = (byte) 1;
    }
    @Override
    public RiskScoreThresholdState.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public RiskScoreThresholdState.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public RiskScoreThresholdState.Builder eventDefinitionId(String eventDefinitionId) {
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public RiskScoreThresholdState.Builder threshold(double threshold) {
      this.threshold = threshold;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public RiskScoreThresholdState.Builder assetRiskScores(Map<String, Double> assetRiskScores) {
      if (assetRiskScores == null) {
        throw new NullPointerException("Null assetRiskScores");
      }
      this.assetRiskScores = assetRiskScores;
      return this;
    }
    @Override
    public RiskScoreThresholdState build() {
      // Lists every missing property in field order. Example: a builder given only type and
      // threshold fails with "Missing required properties: eventDefinitionId assetRiskScores".
      if (set$0 != 1
          || this.type == null
          || this.eventDefinitionId == null
          || this.assetRiskScores == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.eventDefinitionId == null) {
          missing.append(" eventDefinitionId");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" threshold");
        }
        if (this.assetRiskScores == null) {
          missing.append(" assetRiskScores");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RiskScoreThresholdState(
          this.id,
          this.type,
          this.eventDefinitionId,
          this.threshold,
          this.assetRiskScores);
    }
  }

}
