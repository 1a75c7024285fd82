/*
 * Generated value class behind InputListModel. It holds the list of inputs, serializes it as
 * "inputs", and compares, hashes and prints by that list alone.
 */
package org.zennoren.forwarder.rest.models.inputs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_InputListModel extends InputListModel {
  private final List<InputModel> inputs;

  AutoValue_InputListModel(
      List<InputModel> inputs) {
    // A null list fails here, so inputs() never returns null. The list is stored as passed, and
    // later changes to it show through.
    if (inputs == null) {
      throw new NullPointerException("Null inputs");
    }
    this.inputs = inputs;
  }

  @JsonProperty("inputs")
  @Override public List<InputModel> inputs() {
    return inputs;
  }

  @Override
  public String toString() {
    return "InputListModel{"
        + "inputs=" + inputs
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any InputListModel can be equal to this one, not only this class. List.equals is
    // order-sensitive, so the same inputs in another order are not equal.
    if (o instanceof InputListModel) {
      InputListModel that = (InputListModel) o;
      return this.inputs.equals(that.inputs());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, multiplies by 1000003 and XORs in the list's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputs.hashCode();
    return h$;
  }

}
