/*
 * Holds one immutable set of log-volume settings, namely the historical period, the statistic, the
 * threshold direction, the percentage and the minimum data ratio, plus an optional query. A nested
 * Builder collects the values, checks that each required one is present, and only then calls the
 * private constructor; toBuilder starts a builder from an existing instance so a copy can be
 * changed. Accessors carry the snake_case keys that Jackson uses when serializing. equals and
 * hashCode cover all seven properties, so two configs with the same values are interchangeable as
 * map keys or set entries.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * The constructor is private, so every instance passes through Builder.build, and its reference
 * fields other than query are never null.
 */
final class AutoValue_LogVolumeConfig extends LogVolumeConfig {

  private final String type;

  /**
   * This is the only field that may be null; it hashes as 0 and equals only another null.
   */
  private final @Nullable String query;

  private final long historicalTimePeriodMs;

  private final HistoricalStatistic historicalStatistic;

  private final ThresholdDirection direction;

  private final double thresholdPercent;

  private final double minimumDataRatio;

  /**
   * Performs no validation of its own; it relies on build having rejected missing values first.
   */
  private AutoValue_LogVolumeConfig(
      String type,
      @Nullable String query,
      long historicalTimePeriodMs,
      HistoricalStatistic historicalStatistic,
      ThresholdDirection direction,
      double thresholdPercent,
      double minimumDataRatio) {
    this.type = type;
    this.query = query;
    this.historicalTimePeriodMs = historicalTimePeriodMs;
    this.historicalStatistic = historicalStatistic;
    this.direction = direction;
    this.thresholdPercent = thresholdPercent;
    this.minimumDataRatio = minimumDataRatio;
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

  @JsonProperty("historical_time_period_ms")
  @Override
  public long historicalTimePeriodMs() {
    return historicalTimePeriodMs;
  }

  @JsonProperty("historical_statistic")
  @Override
  public HistoricalStatistic historicalStatistic() {
    return historicalStatistic;
  }

  @JsonProperty("direction")
  @Override
  public ThresholdDirection direction() {
    return direction;
  }

  @JsonProperty("threshold_percent")
  @Override
  public double thresholdPercent() {
    return thresholdPercent;
  }

  @JsonProperty("minimum_data_ratio")
  @Override
  public double minimumDataRatio() {
    return minimumDataRatio;
  }

  @Override
  public String toString() {
    return "LogVolumeConfig{"
        + "type=" + type + ", "
        + "query=" + query + ", "
        + "historicalTimePeriodMs=" + historicalTimePeriodMs + ", "
        + "historicalStatistic=" + historicalStatistic + ", "
        + "direction=" + direction + ", "
        + "thresholdPercent=" + thresholdPercent + ", "
        + "minimumDataRatio=" + minimumDataRatio
        + "}";
  }

  /**
   * Compares against any LogVolumeConfig through that object's accessors, so another
   * implementation with matching values is equal. thresholdPercent and minimumDataRatio are
   * compared by their raw bits, so NaN matches NaN but 0.0 does not match -0.0, which agrees with
   * how hashCode folds the same bits.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LogVolumeConfig) {
      LogVolumeConfig that = (LogVolumeConfig) o;
      return this.type.equals(that.type())
          && (this.query == null ? that.query() == null : this.query.equals(that.query()))
          && this.historicalTimePeriodMs == that.historicalTimePeriodMs()
          && this.historicalStatistic.equals(that.historicalStatistic())
          && this.direction.equals(that.direction())
          && Double.doubleToLongBits(this.thresholdPercent) == Double.doubleToLongBits(that.thresholdPercent())
          && Double.doubleToLongBits(this.minimumDataRatio) == Double.doubleToLongBits(that.minimumDataRatio());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // the property's hash. historicalTimePeriodMs and the two doubles are reduced to an int by
    // XOR-ing their upper 32 bits into their lower 32; for example, a period of 0x300000005
    // contributes 3 ^ 5 = 6.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (this.query == null) ? 0 : this.query.hashCode();
    h$ *= 1000003;
    h$ ^= (int) (this.historicalTimePeriodMs >>> 32 ^ this.historicalTimePeriodMs);
    h$ *= 1000003;
    h$ ^= this.historicalStatistic.hashCode();
    h$ *= 1000003;
    h$ ^= this.direction.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.thresholdPercent) >>> 32) ^ Double.doubleToLongBits(this.thresholdPercent));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.minimumDataRatio) >>> 32) ^ Double.doubleToLongBits(this.minimumDataRatio));
    return h$;
  }

  /**
   * Copies every current value into a new builder, so callers can adjust a single setting and
   * rebuild without repeating the rest.
   */
  @Override
  public LogVolumeConfig.Builder toBuilder() {
    return new AutoValue_LogVolumeConfig.Builder(this);
  }

  /**
   * A required reference property is missing while its field is null. Primitives cannot show this,
   * because 0 is a legitimate value, so each one marks a bit in set$0 when its setter runs.
   */
  static final class Builder extends LogVolumeConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private String query;
    private long historicalTimePeriodMs;
    private @org.jspecify.annotations.Nullable HistoricalStatistic historicalStatistic;
    private @org.jspecify.annotations.Nullable ThresholdDirection direction;
    private double thresholdPercent;
    private double minimumDataRatio;
    // one bit per primitive property that has been set
    private byte set$0;
    Builder() {
    }
    Builder(LogVolumeConfig source) {
      this.type = source.type();
      this.query = source.query();
      this.historicalTimePeriodMs = source.historicalTimePeriodMs();
      this.historicalStatistic = source.historicalStatistic();
      this.direction = source.direction();
      this.thresholdPercent = source.thresholdPercent();
      this.minimumDataRatio = source.minimumDataRatio();
      // The three primitive bits are set at once because a built source always has all three
      // values.
      set$0 = (byte) 7;
    }
    @Override
    public LogVolumeConfig.Builder type(String type) {
      // Rejecting null here means a bad value fails at the call that supplied it, not later inside
      // build.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder query(@Nullable String query) {
      // Null is allowed, and a builder that never calls this also leaves query null.
      this.query = query;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder historicalTimePeriodMs(long historicalTimePeriodMs) {
      this.historicalTimePeriodMs = historicalTimePeriodMs;
      // Setting the bit records that the value was supplied, so an explicit 0 still passes build.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder historicalStatistic(HistoricalStatistic historicalStatistic) {
      if (historicalStatistic == null) {
        throw new NullPointerException("Null historicalStatistic");
      }
      this.historicalStatistic = historicalStatistic;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder direction(ThresholdDirection direction) {
      if (direction == null) {
        throw new NullPointerException("Null direction");
      }
      this.direction = direction;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder thresholdPercent(double thresholdPercent) {
      this.thresholdPercent = thresholdPercent;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LogVolumeConfig.Builder minimumDataRatio(double minimumDataRatio) {
      this.minimumDataRatio = minimumDataRatio;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public LogVolumeConfig build() {
      // A single combined check covers the normal path; the message is assembled only when it
      // fails. For example, if only type, historicalStatistic, direction and thresholdPercent were
      // set, set$0 is 2 and the exception reads "Missing required properties:
      // historicalTimePeriodMs minimumDataRatio".
      if (set$0 != 7
          || this.type == null
          || this.historicalStatistic == null
          || this.direction == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" historicalTimePeriodMs");
        }
        if (this.historicalStatistic == null) {
          missing.append(" historicalStatistic");
        }
        if (this.direction == null) {
          missing.append(" direction");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" thresholdPercent");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" minimumDataRatio");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LogVolumeConfig(
          this.type,
          this.query,
          this.historicalTimePeriodMs,
          this.historicalStatistic,
          this.direction,
          this.thresholdPercent,
          this.minimumDataRatio);
    }
  }

}
