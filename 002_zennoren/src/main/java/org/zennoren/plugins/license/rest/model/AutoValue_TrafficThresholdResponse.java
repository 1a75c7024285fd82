/*
 * Wraps the traffic threshold state returned over REST in an immutable value whose single "state"
 * property may be null.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdState;

final class AutoValue_TrafficThresholdResponse extends TrafficThresholdResponse {

  private final @Nullable TrafficThresholdState state;

  /**
   * Null is accepted, for example when no threshold state exists.
   */
  AutoValue_TrafficThresholdResponse(
      @Nullable TrafficThresholdState state) {
    this.state = state;
  }

  @JsonProperty("state")
  @javax.annotation.Nullable
  @Override
  public TrafficThresholdState state() {
    return state;
  }

  @Override
  public String toString() {
    return "TrafficThresholdResponse{"
        + "state=" + state
        + "}";
  }

  /**
   * Two responses without a state are equal; otherwise the comparison uses the state's equals.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrafficThresholdResponse) {
      TrafficThresholdResponse that = (TrafficThresholdResponse) o;
      return (this.state == null ? that.state() == null : this.state.equals(that.state()));
    }
    return false;
  }

  /**
   * Uses 0 for a null state, keeping the hash consistent with equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (state == null) ? 0 : state.hashCode();
    return h$;
  }

}
