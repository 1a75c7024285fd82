/*
 * Immutable value behind CheckResult.create. It stores the two fields, exposes them under the JSON
 * names healthy and message, and compares by value against any CheckResult.
 */
package org.zennoren.forwarder.rest.models.healthcheck;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_CheckResult extends CheckResult {
  private final boolean healthy;

  private final @Nullable String message;

  AutoValue_CheckResult(
      boolean healthy,
      @Nullable String message) {
    this.healthy = healthy;
    this.message = message;
  }

  @JsonProperty("healthy")
  @Override public boolean healthy() {
    return healthy;
  }

  @JsonProperty("message")
  @Override public @Nullable String message() {
    return message;
  }

  @Override
  public String toString() {
    return "CheckResult{"
        + "healthy=" + healthy + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CheckResult) {
      CheckResult that = (CheckResult) o;
      // message may be null, so it is compared null-safely: two results are equal when their
      // health matches and their messages are both null or equal.
      return this.healthy == that.healthy()
          && (this.message == null ? that.message() == null : this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= healthy ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    return h$;
  }

}
