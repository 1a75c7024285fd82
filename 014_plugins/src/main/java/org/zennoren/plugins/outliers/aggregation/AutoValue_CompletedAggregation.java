/*
 * Immutable value holding a completed aggregation's state, command and results, with accessors
 * bound to the JSON property names and equality based on those three values.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

final class AutoValue_CompletedAggregation extends CompletedAggregation {

  private final State state;

  private final CreateAggregationCommand command;

  private final Results results;

  AutoValue_CompletedAggregation(
      State state,
      CreateAggregationCommand command,
      Results results) {
    // Fields are checked in declaration order, so when several are null the message names the
    // first of state, command and results.
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
    if (command == null) {
      throw new NullPointerException("Null command");
    }
    this.command = command;
    if (results == null) {
      throw new NullPointerException("Null results");
    }
    this.results = results;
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

  @JsonProperty(value = "results")
  @Override
  public Results results() {
    return results;
  }

  @Override
  public String toString() {
    return "CompletedAggregation{"
        + "state=" + state + ", "
        + "command=" + command + ", "
        + "results=" + results
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any CompletedAggregation can compare equal, because the other object is read through its
    // accessors rather than its fields.
    if (o instanceof CompletedAggregation) {
      CompletedAggregation that = (CompletedAggregation) o;
      return this.state.equals(that.state())
          && this.command.equals(that.command())
          && this.results.equals(that.results());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the three field hashes in the same order equals compares them, multiplying before each
    // XOR so that the order of the fields affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.state.hashCode();
    h$ *= 1000003;
    h$ ^= this.command.hashCode();
    h$ *= 1000003;
    h$ ^= this.results.hashCode();
    return h$;
  }

}
