/*
 * Holds one immutable set of impossible-travel settings, created through the nested Builder, which
 * checks every required property before it calls the private constructor. Values enter through
 * Builder setters, or are copied from an existing instance by toBuilder, and are read back through
 * accessors that Jackson serializes under the snake_case keys on their annotations. Equality and
 * hashing cover all seven properties field by field, so any ImpossibleTravelConfig holding the
 * same values counts as equal. Only query may be null; a null type, userField or distanceUnit is
 * rejected as soon as it is passed to the builder.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * Instances come only from Builder.build because the constructor is private, so the non-null
 * fields and the three primitives always hold values the builder accepted.
 */
final class AutoValue_ImpossibleTravelConfig extends ImpossibleTravelConfig {

  private final String type;

  private final String userField;

  /**
   * This is the only field that may be null; equals treats two nulls as equal, and hashCode counts
   * null as 0.
   */
  private final @Nullable String query;

  private final double distanceThreshold;

  private final DistanceUnit distanceUnit;

  private final long timeThresholdMs;

  private final long lookbackMs;

  /**
   * Stores its arguments without checking them, because Builder.build has already rejected a
   * missing type, userField or distanceUnit and any primitive that was never set.
   */
  private AutoValue_ImpossibleTravelConfig(
      String type,
      String userField,
      @Nullable String query,
      double distanceThreshold,
      DistanceUnit distanceUnit,
      long timeThresholdMs,
      long lookbackMs) {
    this.type = type;
    this.userField = userField;
    this.query = query;
    this.distanceThreshold = distanceThreshold;
    this.distanceUnit = distanceUnit;
    this.timeThresholdMs = timeThresholdMs;
    this.lookbackMs = lookbackMs;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("user_field")
  @Override
  public String userField() {
    return userField;
  }

  @JsonProperty("query")
  @Override
  public @Nullable String query() {
    return query;
  }

  @JsonProperty("distance_threshold")
  @Override
  public double distanceThreshold() {
    return distanceThreshold;
  }

  @JsonProperty("distance_unit")
  @Override
  public DistanceUnit distanceUnit() {
    return distanceUnit;
  }

  @JsonProperty("time_threshold_ms")
  @Override
  public long timeThresholdMs() {
    return timeThresholdMs;
  }

  @JsonProperty("lookback_ms")
  @Override
  public long lookbackMs() {
    return lookbackMs;
  }

  @Override
  public String toString() {
    return "ImpossibleTravelConfig{"
        + "type=" + type + ", "
        + "userField=" + userField + ", "
        + "query=" + query + ", "
        + "distanceThreshold=" + distanceThreshold + ", "
        + "distanceUnit=" + distanceUnit + ", "
        + "timeThresholdMs=" + timeThresholdMs + ", "
        + "lookbackMs=" + lookbackMs
        + "}";
  }

  /**
   * Accepts any ImpossibleTravelConfig, not only this class, and reads the other side through its
   * accessors. The double is compared by its bit pattern, so NaN equals NaN while 0.0 and -0.0
   * differ, which keeps equals consistent with hashCode.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ImpossibleTravelConfig) {
      ImpossibleTravelConfig that = (ImpossibleTravelConfig) o;
      return this.type.equals(that.type())
          && this.userField.equals(that.userField())
          && (this.query == null ? that.query() == null : this.query.equals(that.query()))
          && Double.doubleToLongBits(this.distanceThreshold) == Double.doubleToLongBits(that.distanceThreshold())
          && this.distanceUnit.equals(that.distanceUnit())
          && this.timeThresholdMs == that.timeThresholdMs()
          && this.lookbackMs == that.lookbackMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each property in declaration order: multiply by 1000003, then XOR in that
    // property's hash, so changing the order changes every hash. Longs and double bits are reduced
    // to an int by XOR-ing the high 32 bits into the low 32; for example, a timeThresholdMs of
    // 0x100000002 contributes 1 ^ 2 = 3.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.userField.hashCode();
    h$ *= 1000003;
    h$ ^= (this.query == null) ? 0 : this.query.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.distanceThreshold) >>> 32) ^ Double.doubleToLongBits(this.distanceThreshold));
    h$ *= 1000003;
    h$ ^= this.distanceUnit.hashCode();
    h$ *= 1000003;
    h$ ^= (int) (this.timeThresholdMs >>> 32 ^ this.timeThresholdMs);
    h$ *= 1000003;
    h$ ^= (int) (this.lookbackMs >>> 32 ^ this.lookbackMs);
    return h$;
  }

  /**
   * Returns a builder already filled with every value, so a caller can change one property and
   * call build to get a modified copy without setting the rest again.
   */
  @Override
  public ImpossibleTravelConfig.Builder toBuilder() {
    return new AutoValue_ImpossibleTravelConfig.Builder(this);
  }

  /**
   * Reference properties count as unset while they are null, and primitives are tracked in set$0,
   * because a primitive left at its default of 0 looks the same as one set to 0.
   */
  static final class Builder extends ImpossibleTravelConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String userField;
    private String query;
    private double distanceThreshold;
    private @org.jspecify.annotations.Nullable DistanceUnit distanceUnit;
    private long timeThresholdMs;
    private long lookbackMs;
    // one bit per primitive property that has been set
    private byte set$0;
    Builder() {
    }
    Builder(ImpossibleTravelConfig source) {
      this.type = source.type();
      this.userField = source.userField();
      this.query = source.query();
      this.distanceThreshold = source.distanceThreshold();
      this.distanceUnit = source.distanceUnit();
      this.timeThresholdMs = source.timeThresholdMs();
      this.lookbackMs = source.lookbackMs();
      // All three bits are marked because the source already holds a value for every primitive.
      set$0 = (byte) 7;
    }
    @Override
    public ImpossibleTravelConfig.Builder type(String type) {
      // Null fails here, when the setter is called, rather than later at build, so the stack trace
      // points at the caller that passed it.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder userField(String userField) {
      if (userField == null) {
        throw new NullPointerException("Null userField");
      }
      this.userField = userField;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder query(@Nullable String query) {
      // Null is accepted, and a builder that never calls this also leaves query null.
      this.query = query;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder distanceThreshold(double distanceThreshold) {
      this.distanceThreshold = distanceThreshold;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder distanceUnit(DistanceUnit distanceUnit) {
      if (distanceUnit == null) {
        throw new NullPointerException("Null distanceUnit");
      }
      this.distanceUnit = distanceUnit;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder timeThresholdMs(long timeThresholdMs) {
      this.timeThresholdMs = timeThresholdMs;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ImpossibleTravelConfig.Builder lookbackMs(long lookbackMs) {
      this.lookbackMs = lookbackMs;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public ImpossibleTravelConfig build() {
      // Runs one combined check first, and builds the message only if that check fails. For
      // example, if type and lookbackMs were never set, set$0 is 3 and the exception reads
      // "Missing required properties: type lookbackMs".
      if (set$0 != 7
          || this.type == null
          || this.userField == null
          || this.distanceUnit == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.userField == null) {
          missing.append(" userField");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" distanceThreshold");
        }
        if (this.distanceUnit == null) {
          missing.append(" distanceUnit");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" timeThresholdMs");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" lookbackMs");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ImpossibleTravelConfig(
          this.type,
          this.userField,
          this.query,
          this.distanceThreshold,
          this.distanceUnit,
          this.timeThresholdMs,
          this.lookbackMs);
    }
  }

}
