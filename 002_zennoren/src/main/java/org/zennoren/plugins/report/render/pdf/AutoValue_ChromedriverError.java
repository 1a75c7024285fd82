/*
 * Immutable AutoValue implementation of ChromedriverError that holds one non-null message. equals
 * and hashCode depend on that message alone.
 */
package org.zennoren.plugins.report.render.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ChromedriverError extends ChromedriverError {

  private final String message;

  AutoValue_ChromedriverError(
      String message) {
    // Rejecting null here lets equals and hashCode call the message without checks.
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
  }

  @JsonProperty("message")
  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "ChromedriverError{"
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ChromedriverError) {
      ChromedriverError that = (ChromedriverError) o;
      // Compares against any ChromedriverError through its accessor, not only against this class.
      return this.message.equals(that.message());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    return h$;
  }
}
