/*
 * Immutable IlluminateSimulationRequest holding a required message map and an optional input id.
 * Jackson reads and writes them as message and input_id, and equality covers both.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

final class AutoValue_IlluminateSimulationRequest extends IlluminateSimulationRequest {

  private final Map<String, Object> message;

  @Nullable
  private final String inputId;

  AutoValue_IlluminateSimulationRequest(
      Map<String, Object> message,
      @Nullable String inputId) {
    // The message is required, so a null one fails here at construction.
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
    this.inputId = inputId;
  }

  @JsonProperty("message")
  @Override
  public Map<String, Object> message() {
    return message;
  }

  @Nullable
  @JsonProperty("input_id")
  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String toString() {
    return "IlluminateSimulationRequest{"
        + "message=" + message + ", "
        + "inputId=" + inputId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IlluminateSimulationRequest) {
      IlluminateSimulationRequest that = (IlluminateSimulationRequest) o;
      // Any IlluminateSimulationRequest implementation can be equal, compared through its
      // accessors; the input id is compared with null allowed on either side.
      return this.message.equals(that.message())
          && (this.inputId == null ? that.inputId() == null : this.inputId.equals(that.inputId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and xors in its hash. A null input
    // id adds 0, so equal requests hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= (inputId == null) ? 0 : inputId.hashCode();
    return h$;
  }

}
