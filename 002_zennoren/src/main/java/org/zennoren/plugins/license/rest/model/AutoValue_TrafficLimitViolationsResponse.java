/*
 * Wraps the traffic limit violation state returned over REST in an immutable value whose single
 * "state" property may be null.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.zennoren.plugins.license.violations.TrafficLimitViolationState;

final class AutoValue_TrafficLimitViolationsResponse extends TrafficLimitViolationsResponse {

  private final @Nullable TrafficLimitViolationState state;

  /**
   * Accepts null, for example when no violation state is stored.
   */
  AutoValue_TrafficLimitViolationsResponse(
      @Nullable TrafficLimitViolationState state) {
    this.state = state;
  }

  @JsonProperty("state")
  @javax.annotation.Nullable
  @Override
  public TrafficLimitViolationState state() {
    return state;
  }

  @Override
  public String toString() {
    return "TrafficLimitViolationsResponse{"
        + "state=" + state
        + "}";
  }

  /**
   * Null-safe: two responses without a state are equal, and a null state never equals a present
   * one.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrafficLimitViolationsResponse) {
      TrafficLimitViolationsResponse that = (TrafficLimitViolationsResponse) o;
      return (this.state == null ? that.state() == null : this.state.equals(that.state()));
    }
    return false;
  }

  /**
   * A null state contributes 0, so every empty response has the same hash.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (state == null) ? 0 : state.hashCode();
    return h$;
  }

}
