/*
 * Immutable value for host load averages plus optional memory and swap figures, with each accessor
 * exposed as a Jackson JSON property. loadAvg must be non-null, while memory and swap may be null.
 * loadAvg() returns a copy of the array. equals accepts any HostStats, comparing loadAvg by
 * content and the nullable fields null-safely, and hashCode hashes the same fields in the same
 * order so the two agree.
 */
package org.zennoren.plugins.usagestatistics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import javax.annotation.Nullable;

final class AutoValue_HostStats extends HostStats {

  private final double[] loadAvg;

  private final HostStats.Memory memory;

  private final HostStats.Memory swap;

  AutoValue_HostStats(
      double[] loadAvg,
      @Nullable HostStats.Memory memory,
      @Nullable HostStats.Memory swap) {
    if (loadAvg == null) {
      throw new NullPointerException("Null loadAvg");
    }
    this.loadAvg = loadAvg;
    // memory and swap are stored as given, null included; toString, equals and hashCode each
    // handle the null case.
    this.memory = memory;
    this.swap = swap;
  }

  @JsonProperty
  @Override
  public double[] loadAvg() {
    return loadAvg.clone();
  }

  @JsonProperty
  @Nullable
  @Override
  public HostStats.Memory memory() {
    return memory;
  }

  @JsonProperty
  @Nullable
  @Override
  public HostStats.Memory swap() {
    return swap;
  }

  @Override
  public String toString() {
    return "HostStats{"
        + "loadAvg=" + Arrays.toString(loadAvg) + ", "
        + "memory=" + memory + ", "
        + "swap=" + swap
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HostStats) {
      HostStats that = (HostStats) o;
      return Arrays.equals(this.loadAvg, (that instanceof AutoValue_HostStats) ? ((AutoValue_HostStats) that).loadAvg : that.loadAvg())
          && (this.memory == null ? that.memory() == null : this.memory.equals(that.memory()))
          && (this.swap == null ? that.swap() == null : this.swap.equals(that.swap()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(loadAvg);
    h$ *= 1000003;
    // A null field contributes 0, so two instances that both lack memory hash alike.
    h$ ^= (memory == null) ? 0 : memory.hashCode();
    h$ *= 1000003;
    h$ ^= (swap == null) ? 0 : swap.hashCode();
    return h$;
  }

}
