package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DetectorPeriod_Value extends DetectorPeriod.Value {

  private final int interval;
  private final String unit;

  private AutoValue_DetectorPeriod_Value(
      int interval,
      String unit) {
    this.interval = interval;
    this.unit = unit;
  }

  @JsonProperty("interval")
  @Override
  public int interval() {
    return interval;
  }

  @JsonProperty("unit")
  @Override
  public String unit() {
    return unit;
  }

  @Override
  public String toString() {
    return "Value{"
        + "interval=" + interval + ", "
        + "unit=" + unit
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorPeriod.Value) {
      DetectorPeriod.Value that = (DetectorPeriod.Value) o;
      return this.interval == that.interval()
          && this.unit.equals(that.unit());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.interval;
    h$ *= 1000003;
    h$ ^= this.unit.hashCode();
    return h$;
  }

  static final class Builder extends DetectorPeriod.Value.Builder {
    private Integer interval;
    private String unit;
    Builder() {
    }
    @Override
    public DetectorPeriod.Value.Builder interval(int interval) {
      this.interval = interval;
      return this;
    }
    @Override
    public DetectorPeriod.Value.Builder unit(String unit) {
      if (unit == null) {
        throw new NullPointerException("Null unit");
      }
      this.unit = unit;
      return this;
    }
    @Override
    public DetectorPeriod.Value build() {
      String missing = "";
      if (this.interval == null) {
        missing += " interval";
      }
      if (this.unit == null) {
        missing += " unit";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DetectorPeriod_Value(
          this.interval,
          this.unit);
    }
  }

}
