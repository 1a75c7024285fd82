/*
 * Immutable value for an aggregation still being created, holding its state and command with null
 * checks, accessors bound to the JSON properties, and equality based on those two values.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

final class AutoValue_CreatingAggregation extends CreatingAggregation {

  private final State state;

  private final CreateAggregationCommand command;

  AutoValue_CreatingAggregation(
      State state,
      CreateAggregationCommand command) {
    // State is rejected before command is examined, so a call with both null reports the state.
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
    if (command == null) {
      throw new NullPointerException("Null command");
    }
    this.command = command;
  }

  @JsonProperty(value = "state")
  @Override
  public State state() {
    return state;
  }

  @JsonProperty(value = "command")
  @Override
  public CreateAggregationCommand command() {
    return command;
  }

  @Override
  public String toString() {
    return "CreatingAggregation{"
        + "state=" + state + ", "
        + "command=" + command
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compared through the other object's accessors, so equality holds across any
    // CreatingAggregation with the same state and command.
    if (o instanceof CreatingAggregation) {
      CreatingAggregation that = (CreatingAggregation) o;
      return this.state.equals(that.state())
          && this.command.equals(that.command());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields, in the same order, that equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.state.hashCode();
    h$ *= 1000003;
    h$ ^= this.command.hashCode();
    return h$;
  }

}
