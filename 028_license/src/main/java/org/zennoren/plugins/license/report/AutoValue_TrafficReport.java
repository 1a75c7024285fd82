/*
 * Immutable single-field value that wraps a traffic string, rejects null in the constructor and
 * exposes the string to Jackson as "traffic".
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_TrafficReport extends TrafficReport {

  private final String traffic;

  AutoValue_TrafficReport(
      String traffic) {
    if (traffic == null) {
      throw new NullPointerException("Null traffic");
    }
    this.traffic = traffic;
  }

  @JsonProperty
  @Override
  public String traffic() {
    return traffic;
  }

  @Override
  public String toString() {
    return "TrafficReport{"
         + "traffic=" + traffic
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrafficReport) {
      TrafficReport that = (TrafficReport) o;
      return this.traffic.equals(that.traffic());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same 1000003 mix as the other value types, giving (1 * 1000003) ^
    // traffic.hashCode(). Equality likewise depends only on the traffic string.
    int h = 1;
    h *= 1000003;
    h ^= traffic.hashCode();
    return h;
  }

}
