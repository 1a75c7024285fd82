/*
 * Holds the immutable values of a risk score threshold check: a type, a numeric threshold,
 * optional category and priority sets, and two flags for skipping the first run and for creating
 * an investigation automatically. Values are made only through the nested Builder, which tracks
 * the three required primitives in a bitmask and the type by null. `toBuilder()` copies every
 * property, and `equals` and `hashCode` cover all six properties.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

@SuppressWarnings("Nullness")
final class AutoValue_RiskScoreThresholdConfig extends RiskScoreThresholdConfig {

  private final String type;

  private final double threshold;

  /**
   * `categories` and `priorities` are optional and may be null. Equality treats a null set and an
   * empty set as different.
   */
  @Nullable
  private final Set<String> categories;

  @Nullable
  private final Set<Integer> priorities;

  private final boolean skipFirstRun;

  private final boolean autoCreateInvestigation;

  /**
   * This constructor stores the sets exactly as the builder holds them. No copy is made here.
   */
  private AutoValue_RiskScoreThresholdConfig(
      String type,
      double threshold,
      @Nullable Set<String> categories,
      @Nullable Set<Integer> priorities,
      boolean skipFirstRun,
      boolean autoCreateInvestigation) {
    this.type = type;
    this.threshold = threshold;
    this.categories = categories;
    this.priorities = priorities;
    this.skipFirstRun = skipFirstRun;
    this.autoCreateInvestigation = autoCreateInvestigation;
  }

  @JsonProperty(value = "type") @Override public String type() { return type; }

  @JsonProperty(value = "threshold") @Override public double threshold() { return threshold; }

  @JsonProperty(value = "categories") @Override public @Nullable Set<String> categories() { return categories; }

  @JsonProperty(value = "priorities") @Override public @Nullable Set<Integer> priorities() { return priorities; }

  @JsonProperty(value = "skip_first_run") @Override public boolean skipFirstRun() { return skipFirstRun; }

  @JsonProperty(value = "auto_create_investigation") @Override public boolean autoCreateInvestigation() { return autoCreateInvestigation; }

  @Override
  public String toString() {
    return "RiskScoreThresholdConfig{"
        + "type=" + type + ", "
        + "threshold=" + threshold + ", "
        + "categories=" + categories + ", "
        + "priorities=" + priorities + ", "
        + "skipFirstRun=" + skipFirstRun + ", "
        + "autoCreateInvestigation=" + autoCreateInvestigation
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RiskScoreThresholdConfig) {
      RiskScoreThresholdConfig that = (RiskScoreThresholdConfig) o;
      // The threshold is compared by its bit pattern, so NaN equals NaN, but 0.0 and -0.0 are not
      // equal.
      return this.type.equals(that.type())
           && Double.doubleToLongBits(this.threshold) == Double.doubleToLongBits(that.threshold())
           && (this.categories == null ? that.categories() == null : this.categories.equals(that.categories()))
           && (this.priorities == null ? that.priorities() == null : this.priorities.equals(that.priorities()))
           && this.skipFirstRun == that.skipFirstRun()
           && this.autoCreateInvestigation == that.autoCreateInvestigation();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // The double is hashed through its bit pattern, with the high 32 bits XORed into the low 32
    // bits, which matches the bitwise equality above.
    h$ ^= (int) ((Double.doubleToLongBits(threshold) >>> 32) ^ Double.doubleToLongBits(threshold));
    h$ *= 1000003;
    h$ ^= (categories == null) ? 0 : categories.hashCode();
    h$ *= 1000003;
    h$ ^= (priorities == null) ? 0 : priorities.hashCode();
    h$ *= 1000003;
    h$ ^= skipFirstRun ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= autoCreateInvestigation ? 1231 : 1237;
    return h$;
  }

  @Override
  public RiskScoreThresholdConfig.Builder toBuilder() {
    return new AutoValue_RiskScoreThresholdConfig.Builder(this);
  }

  static final class Builder extends RiskScoreThresholdConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private double threshold;
    private Set<String> categories;
    private Set<Integer> priorities;
    private boolean skipFirstRun;
    private boolean autoCreateInvestigation;
    /**
     * `set$0` bits: 1 marks `threshold`, 2 marks `skipFirstRun` and 4 marks
     * `autoCreateInvestigation`. A threshold of 0.0 is valid only because this bit, and not the
     * value, shows that it was set.
     */
    private byte set$0;
    Builder() {
    }
    Builder(RiskScoreThresholdConfig source) {
      this.type = source.type();
      this.threshold = source.threshold();
      this.categories = source.categories();
      this.priorities = source.priorities();
      this.skipFirstRun = source.skipFirstRun();
      this.autoCreateInvestigation = source.autoCreateInvestigation();
      // The source is a built config, so all three required primitives are marked set (7).
      set$0 = (byte) 7;
    }
    @Override
    public RiskScoreThresholdConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public RiskScoreThresholdConfig.Builder threshold(double threshold) {
      this.threshold = threshold;
      set$0 |= (byte) 1;
      return this;
    }
    /**
     * The set is stored as given. Null is allowed and leaves no bit set, since the property is
     * optional.
     */
    @Override
    public RiskScoreThresholdConfig.Builder categories(Set<String> categories) {
      this.categories = categories;
      return this;
    }
    @Override
    public RiskScoreThresholdConfig.Builder priorities(Set<Integer> priorities) {
      this.priorities = priorities;
      return this;
    }
    @Override
    public RiskScoreThresholdConfig.Builder skipFirstRun(boolean skipFirstRun) {
      this.skipFirstRun = skipFirstRun;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public RiskScoreThresholdConfig.Builder autoCreateInvestigation(boolean autoCreateInvestigation) {
      this.autoCreateInvestigation = autoCreateInvestigation;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public RiskScoreThresholdConfig build() {
      // For example, a builder with only `type` and `threshold` set throws "Missing required
      // properties: skipFirstRun autoCreateInvestigation".
      if (this.type == null || (set$0 & 1) == 0 || (set$0 & 2) == 0 || (set$0 & 4) == 0) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" threshold");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" skipFirstRun");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" autoCreateInvestigation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RiskScoreThresholdConfig(
          this.type,
          this.threshold,
          this.categories,
          this.priorities,
          this.skipFirstRun,
          this.autoCreateInvestigation);
    }
  }

}
