/*
 * Holds the immutable pair of a ForwarderDto and a context map built by ForwarderResponse.create,
 * and exposes them under the JSON keys forwarder and context. The constructor rejects null for
 * both values, so equals, hashCode and toString use them without null guards.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.jspecify.annotations.Nullable;

final class AutoValue_ForwarderResponse extends ForwarderResponse {
  private final ForwarderDto forwarder;

  private final Map<String, Object> context;

  AutoValue_ForwarderResponse(
      ForwarderDto forwarder,
      Map<String, Object> context) {
    // A null argument throws a NullPointerException that names the property; the context map is
    // stored as given, not copied.
    if (forwarder == null) {
      throw new NullPointerException("Null forwarder");
    }
    this.forwarder = forwarder;
    if (context == null) {
      throw new NullPointerException("Null context");
    }
    this.context = context;
  }

  @JsonProperty("forwarder")
  @Override public ForwarderDto forwarder() {
    return forwarder;
  }

  @JsonProperty("context")
  @Override public Map<String, Object> context() {
    return context;
  }

  @Override
  public String toString() {
    return "ForwarderResponse{"
        + "forwarder=" + forwarder + ", "
        + "context=" + context
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderResponse) {
      ForwarderResponse that = (ForwarderResponse) o;
      return this.forwarder.equals(that.forwarder())
          && this.context.equals(that.context());
    }
    return false;
  }

  /**
   * Multiplies by 1000003 and XORs in each field's hash, forwarder first and then context, with
   * int overflow wrapping.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.forwarder.hashCode();
    h$ *= 1000003;
    h$ ^= this.context.hashCode();
    return h$;
  }

}
