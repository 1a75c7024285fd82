/*
 * Holds one immutable set of thresholded-RCF settings: the feature field and function, the model
 * sizes, the grade and score thresholds, the non-anomaly event flag, and an optional query and
 * category field. A nested Builder gathers the eleven values, checks that all nine required ones
 * are present, and only then calls the private constructor; toBuilder reverses this by loading an
 * existing instance into a fresh builder. Accessors carry the snake_case keys that Jackson uses
 * for serialization. equals and hashCode read every property, so configs built with identical
 * values compare equal and hash alike.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.rcf.processor.FeatureFunction;

/**
 * Reachable only through Builder.build since the constructor is private, so type, featureField and
 * featureFunction are never null here.
 */
final class AutoValue_ThresholdedRcfConfig extends ThresholdedRcfConfig {

  private final String type;

  /**
   * May be null, like categoryField; these are the two properties equals and hashCode guard with a
   * null check.
   */
  private final @Nullable String query;

  private final String featureField;

  private final FeatureFunction featureFunction;

  private final int shingleSize;

  private final int numberOfTrees;

  private final int sampleSize;

  private final @Nullable String categoryField;

  private final double gradeThreshold;

  private final double scoreThreshold;

  private final boolean createNonAnomalyEvents;

  /**
   * Stores the values exactly as given; validation happened in build, and this constructor repeats
   * none of it.
   */
  private AutoValue_ThresholdedRcfConfig(
      String type,
      @Nullable String query,
      String featureField,
      FeatureFunction featureFunction,
      int shingleSize,
      int numberOfTrees,
      int sampleSize,
      @Nullable String categoryField,
      double gradeThreshold,
      double scoreThreshold,
      boolean createNonAnomalyEvents) {
    this.type = type;
    this.query = query;
    this.featureField = featureField;
    this.featureFunction = featureFunction;
    this.shingleSize = shingleSize;
    this.numberOfTrees = numberOfTrees;
    this.sampleSize = sampleSize;
    this.categoryField = categoryField;
    this.gradeThreshold = gradeThreshold;
    this.scoreThreshold = scoreThreshold;
    this.createNonAnomalyEvents = createNonAnomalyEvents;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("query")
  @Override
  public @Nullable String query() {
    return query;
  }

  @JsonProperty("feature_field")
  @Override
  public String featureField() {
    return featureField;
  }

  @JsonProperty("feature_function")
  @Override
  public FeatureFunction featureFunction() {
    return featureFunction;
  }

  @JsonProperty("shingle_size")
  @Override
  public int shingleSize() {
    return shingleSize;
  }

  @JsonProperty("number_of_trees")
  @Override
  public int numberOfTrees() {
    return numberOfTrees;
  }

  @JsonProperty("sample_size")
  @Override
  public int sampleSize() {
    return sampleSize;
  }

  @JsonProperty("category_field")
  @Override
  public @Nullable String categoryField() {
    return categoryField;
  }

  @JsonProperty("grade_threshold")
  @Override
  public double gradeThreshold() {
    return gradeThreshold;
  }

  @JsonProperty("score_threshold")
  @Override
  public double scoreThreshold() {
    return scoreThreshold;
  }

  @JsonProperty("create_non_anomaly_events")
  @Override
  public boolean createNonAnomalyEvents() {
    return createNonAnomalyEvents;
  }

  @Override
  public String toString() {
    return "ThresholdedRcfConfig{"
        + "type=" + type + ", "
        + "query=" + query + ", "
        + "featureField=" + featureField + ", "
        + "featureFunction=" + featureFunction + ", "
        + "shingleSize=" + shingleSize + ", "
        + "numberOfTrees=" + numberOfTrees + ", "
        + "sampleSize=" + sampleSize + ", "
        + "categoryField=" + categoryField + ", "
        + "gradeThreshold=" + gradeThreshold + ", "
        + "scoreThreshold=" + scoreThreshold + ", "
        + "createNonAnomalyEvents=" + createNonAnomalyEvents
        + "}";
  }

  /**
   * Matches any ThresholdedRcfConfig, reading the other object through its accessors. The two
   * thresholds are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 are different, in
   * line with hashCode. The int and boolean fields use plain ==.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ThresholdedRcfConfig) {
      ThresholdedRcfConfig that = (ThresholdedRcfConfig) o;
      return this.type.equals(that.type())
          && (this.query == null ? that.query() == null : this.query.equals(that.query()))
          && this.featureField.equals(that.featureField())
          && this.featureFunction.equals(that.featureFunction())
          && this.shingleSize == that.shingleSize()
          && this.numberOfTrees == that.numberOfTrees()
          && this.sampleSize == that.sampleSize()
          && (this.categoryField == null ? that.categoryField() == null : this.categoryField.equals(that.categoryField()))
          && Double.doubleToLongBits(this.gradeThreshold) == Double.doubleToLongBits(that.gradeThreshold())
          && Double.doubleToLongBits(this.scoreThreshold) == Double.doubleToLongBits(that.scoreThreshold())
          && this.createNonAnomalyEvents == that.createNonAnomalyEvents();
    }
    return false;
  }

  /**
   * Combines the eleven properties in declaration order: each step multiplies by 1000003 and then
   * XORs in the next hash, so reordering properties alters the result. The int fields are XOR-ed
   * in directly, the doubles fold their high 32 bits into their low 32, and the boolean adds 1231
   * for true or 1237 for false, the same values Boolean.hashCode uses.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (this.query == null) ? 0 : this.query.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureField.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureFunction.hashCode();
    h$ *= 1000003;
    h$ ^= this.shingleSize;
    h$ *= 1000003;
    h$ ^= this.numberOfTrees;
    h$ *= 1000003;
    h$ ^= this.sampleSize;
    h$ *= 1000003;
    h$ ^= (this.categoryField == null) ? 0 : this.categoryField.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.gradeThreshold) >>> 32) ^ Double.doubleToLongBits(this.gradeThreshold));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.scoreThreshold) >>> 32) ^ Double.doubleToLongBits(this.scoreThreshold));
    h$ *= 1000003;
    h$ ^= this.createNonAnomalyEvents ? 1231 : 1237;
    return h$;
  }

  /**
   * Gives a builder that already holds every value of this instance, so one setting can be changed
   * and rebuilt without restating the other ten.
   */
  @Override
  public ThresholdedRcfConfig.Builder toBuilder() {
    return new AutoValue_ThresholdedRcfConfig.Builder(this);
  }

  /**
   * Required references are tracked by null and primitives by set$0, because an int of 0 or a
   * false flag left at its default cannot be told apart from one set on purpose. This is why
   * createNonAnomalyEvents must be called even when the wanted value is false.
   */
  static final class Builder extends ThresholdedRcfConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private String query;
    private @org.jspecify.annotations.Nullable String featureField;
    private @org.jspecify.annotations.Nullable FeatureFunction featureFunction;
    private int shingleSize;
    private int numberOfTrees;
    private int sampleSize;
    private String categoryField;
    private double gradeThreshold;
    private double scoreThreshold;
    private boolean createNonAnomalyEvents;
    // one bit per primitive property that has been set
    private byte set$0;
    Builder() {
    }
    Builder(ThresholdedRcfConfig source) {
      this.type = source.type();
      this.query = source.query();
      this.featureField = source.featureField();
      this.featureFunction = source.featureFunction();
      this.shingleSize = source.shingleSize();
      this.numberOfTrees = source.numberOfTrees();
      this.sampleSize = source.sampleSize();
      this.categoryField = source.categoryField();
      this.gradeThreshold = source.gradeThreshold();
      this.scoreThreshold = source.scoreThreshold();
      this.createNonAnomalyEvents = source.createNonAnomalyEvents();
      // 63 marks all six primitives as set, since a built source carries a value for each.
      set$0 = (byte) 63;
    }
    @Override
    public ThresholdedRcfConfig.Builder type(String type) {
      // A null type fails here, at the setter call, so the error is tied to the caller that passed
      // it.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder query(String query) {
      // No null check here; query may stay null, and it stays null if this is never called.
      this.query = query;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder featureField(String featureField) {
      if (featureField == null) {
        throw new NullPointerException("Null featureField");
      }
      this.featureField = featureField;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder featureFunction(FeatureFunction featureFunction) {
      if (featureFunction == null) {
        throw new NullPointerException("Null featureFunction");
      }
      this.featureFunction = featureFunction;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder shingleSize(int shingleSize) {
      this.shingleSize = shingleSize;
      // The bit is what lets build accept an explicit 0 while still rejecting a shingleSize that
      // was never set.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder numberOfTrees(int numberOfTrees) {
      this.numberOfTrees = numberOfTrees;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder sampleSize(int sampleSize) {
      this.sampleSize = sampleSize;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder categoryField(@Nullable String categoryField) {
      // Accepts null, and a builder that never calls this also leaves categoryField null.
      this.categoryField = categoryField;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder gradeThreshold(double gradeThreshold) {
      this.gradeThreshold = gradeThreshold;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder scoreThreshold(double scoreThreshold) {
      this.scoreThreshold = scoreThreshold;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    public ThresholdedRcfConfig.Builder createNonAnomalyEvents(boolean createNonAnomalyEvents) {
      this.createNonAnomalyEvents = createNonAnomalyEvents;
      // Marks the flag as supplied, so an explicit false counts as set while an untouched default
      // does not.
      set$0 |= (byte) 32;
      return this;
    }
    @Override
    public ThresholdedRcfConfig build() {
      // The fast check passes only when all six bits are set and the three required references are
      // non-null; if it fails, every missing name is listed. For example, if only shingleSize and
      // scoreThreshold were set, set$0 is 17, and the message names type, featureField and
      // featureFunction, then numberOfTrees, sampleSize, gradeThreshold and
      // createNonAnomalyEvents.
      if (set$0 != 63
          || this.type == null
          || this.featureField == null
          || this.featureFunction == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.featureField == null) {
          missing.append(" featureField");
        }
        if (this.featureFunction == null) {
          missing.append(" featureFunction");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" shingleSize");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" numberOfTrees");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" sampleSize");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" gradeThreshold");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" scoreThreshold");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" createNonAnomalyEvents");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ThresholdedRcfConfig(
          this.type,
          this.query,
          this.featureField,
          this.featureFunction,
          this.shingleSize,
          this.numberOfTrees,
          this.sampleSize,
          this.categoryField,
          this.gradeThreshold,
          this.scoreThreshold,
          this.createNonAnomalyEvents);
    }
  }

}
