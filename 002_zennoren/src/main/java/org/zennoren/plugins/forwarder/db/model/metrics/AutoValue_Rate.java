/*
 * The immutable Rate that Rate.create returns, holding the three averages as primitive doubles, so
 * none can be null and the constructor needs no checks.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_Rate extends Rate {
  private final double oneMinute;

  private final double fiveMinute;

  private final double fifteenMinute;

  AutoValue_Rate(
      double oneMinute,
      double fiveMinute,
      double fifteenMinute) {
    this.oneMinute = oneMinute;
    this.fiveMinute = fiveMinute;
    this.fifteenMinute = fifteenMinute;
  }

  @JsonProperty("one_minute")
  @Override public double oneMinute() {
    return oneMinute;
  }

  @JsonProperty("five_minute")
  @Override public double fiveMinute() {
    return fiveMinute;
  }

  @JsonProperty("fifteen_minute")
  @Override public double fifteenMinute() {
    return fifteenMinute;
  }

  @Override
  public String toString() {
    return "Rate{"
        + "oneMinute=" + oneMinute + ", "
        + "fiveMinute=" + fiveMinute + ", "
        + "fifteenMinute=" + fifteenMinute
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Rate) {
      Rate that = (Rate) o;
      // Compares bit patterns rather than using ==, so NaN equals NaN and 0.0 differs from -0.0,
      // which keeps equals consistent with hashCode.
      return Double.doubleToLongBits(this.oneMinute) == Double.doubleToLongBits(that.oneMinute())
          && Double.doubleToLongBits(this.fiveMinute) == Double.doubleToLongBits(that.fiveMinute())
          && Double.doubleToLongBits(this.fifteenMinute) == Double.doubleToLongBits(that.fifteenMinute());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds each double's 64 bits into an int by XOR of the high and low halves, as
    // Double.hashCode does; the running value is multiplied by 1000003 before each field is XORed
    // in, so order matters and rates (1, 2, 3) and (3, 2, 1) usually hash differently.
    h$ ^= (int) ((Double.doubleToLongBits(oneMinute) >>> 32) ^ Double.doubleToLongBits(oneMinute));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(fiveMinute) >>> 32) ^ Double.doubleToLongBits(fiveMinute));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(fifteenMinute) >>> 32) ^ Double.doubleToLongBits(fifteenMinute));
    return h$;
  }

}
