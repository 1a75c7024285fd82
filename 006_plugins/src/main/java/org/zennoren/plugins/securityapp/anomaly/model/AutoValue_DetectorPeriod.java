package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_DetectorPeriod extends DetectorPeriod {

  private final DetectorPeriod.Value period;

  private AutoValue_DetectorPeriod(
      DetectorPeriod.Value period) {
    this.period = period;
  }

  @JsonProperty("period")
  @Override
  public DetectorPeriod.Value period() {
    return period;
  }

  @Override
  public String toString() {
    return "DetectorPeriod{"
        + "period=" + period
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetectorPeriod) {
      DetectorPeriod that = (DetectorPeriod) o;
      return this.period.equals(that.period());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.period.hashCode();
    return h$;
  }

  static final class Builder extends DetectorPeriod.Builder {
    private DetectorPeriod.Value period;
    Builder() {
    }
    @Override
    public DetectorPeriod.Builder period(DetectorPeriod.Value period) {
      if (period == null) {
        throw new NullPointerException("Null period");
      }
      this.period = period;
      return this;
    }
    @Override
    public DetectorPeriod build() {
      String missing = "";
      if (this.period == null) {
        missing += " period";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DetectorPeriod(
          this.period);
    }
  }

}
