/*
 * Holds optional node metrics: a list of disks, a CPU idle value and a load value, under the JSON
 * keys disks_75, cpu_idle and load_1. Every field may be null, so the constructor does no checks.
 * Both equals and hashCode treat null as a value of its own.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_CollectorMetrics extends CollectorMetrics {

  private final List<String> disks75;

  /**
   * This is a boxed Float, so a missing reading is null rather than 0.
   */
  private final Float cpuIdle;

  private final Float load1;

  AutoValue_CollectorMetrics(
      @Nullable List<String> disks75,
      @Nullable Float cpuIdle,
      @Nullable Float load1) {
    this.disks75 = disks75;
    this.cpuIdle = cpuIdle;
    this.load1 = load1;
  }

  @JsonProperty(value="disks_75")
  @Nullable
  @Override public List<String> disks75() {
    return disks75;
  }

  @JsonProperty(value="cpu_idle")
  @Nullable
  @Override public Float cpuIdle() {
    return cpuIdle;
  }

  @JsonProperty(value="load_1")
  @Nullable
  @Override public Float load1() {
    return load1;
  }

  @Override
  public String toString() {
    return "CollectorMetrics{"
        + "disks75=" + disks75 + ", "
        + "cpuIdle=" + cpuIdle + ", "
        + "load1=" + load1
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorMetrics) {
      CollectorMetrics that = (CollectorMetrics) o;
      // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ, unlike
      // with ==.
      return ((this.disks75 == null) ? (that.disks75() == null) : this.disks75.equals(that.disks75()))
           && ((this.cpuIdle == null) ? (that.cpuIdle() == null) : this.cpuIdle.equals(that.cpuIdle()))
           && ((this.load1 == null) ? (that.load1() == null) : this.load1.equals(that.load1()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With all three fields null, the hash is ((1 * 1000003) * 1000003) * 1000003, wrapped to int.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (disks75 == null) ? 0 : disks75.hashCode();
    h$ *= 1000003;
    h$ ^= (cpuIdle == null) ? 0 : cpuIdle.hashCode();
    h$ *= 1000003;
    h$ ^= (load1 == null) ? 0 : load1.hashCode();
    return h$;
  }

}
